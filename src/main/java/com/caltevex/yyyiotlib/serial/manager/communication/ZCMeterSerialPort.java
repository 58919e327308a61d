/*
 * Reads fixed 21-byte meter frames from a serial line and reports them as JSON through the
 * registered callback. open creates a Gson and opens /dev/ttyS4 at 9600 baud, which starts a
 * receiver thread. That thread polls the input stream every 50 ms, cuts out frames that begin with
 * 0x06, and hands each one to handlerMotorCallBack for CRC checking and decoding. close interrupts
 * the receiver and releases the port and the Gson, so decoded frames reach the callback only
 * between open and close.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.util.Crc16Utils;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

/**
 * @description: 中创水表电表测试类
 */
public class ZCMeterSerialPort implements ISerialPort {
    public static final String TAG = ZCMeterSerialPort.class.getSimpleName();
    /**
     * Port handle shared with the receiver thread; it is null before openCrusher succeeds and
     * after close.
     */
    private SerialPort mSerialPortCrusher;
    ControlCallBack controlCallBack;
    /**
     * Starts at -1 and changes in this class only through setMotorStatusResult; the receiver
     * thread never writes it.
     */
    int motorStatusResult = -1;

    /**
     * Non-null only between open and close; handlerMotorCallBack drops decoded results while it is
     * null.
     */
    Gson gson;

    Context context;

    public ZCMeterSerialPort(Context context) {
        this.context = context;
    }

    /**
     * Opens the given device path at the given baud rate and then starts a fresh receiver. On an
     * IOException or SecurityException it logs, returns false and starts no thread.
     */
    public boolean openCrusher(String devName, int baudRate) {
        try {
            mSerialPortCrusher = new SerialPort(
                    new File(devName),
                    baudRate,
                    0,
                    8,
                    1,
                    0
            );
        } catch (IOException | SecurityException e) {
            Logger.i(" communication port of meter cannot have opened\n");
            e.printStackTrace();
            return false;
        }

        Logger.i(" communication port of meter have opened\n");

        startReceiveIcThread();

        return mSerialPortCrusher != null ? true : false;
    }

    /**
     * Open IC card reader reception thread
     */
    private void startReceiveIcThread() {
        // A previous receiver is interrupted here, which ends its loop before the new one starts
        // reading.
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
            mIcReceiverThread = null;
        }
        mIcReceiverThread = new ICReceiveThread();
        mIcReceiverThread.start();
    }

    private Thread mIcReceiverThread;

    /**
     * IC卡接收串口数据监听线
     */
    private class ICReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The stream is fetched once; the loop ends when the thread is interrupted or the port
            // field becomes null.
            InputStream inputStream = mSerialPortCrusher.getInputStream();
            // Bytes pile up here across polls until a whole frame is present; size counts the
            // unread bytes, which always start at index 0.
            byte[] buffer = new byte[512];
            int size = 0;
            while (!isInterrupted() && mSerialPortCrusher != null && inputStream != null) {
                synchronized (this) {
                    try {
                        int available = inputStream.available();
                        if (available > 0) {
                            // Each read is capped at the free space, so the buffer never holds
                            // more than 512 bytes; when it is full, nothing more is read until
                            // frames are consumed.
                            int maxSize = buffer.length - size;
                            if (available > maxSize) available = maxSize;
                            inputStream.read(buffer, size, available);
                            size += available;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Frames are found by scanning for the 0x06 start byte. For example, with 25
                    // buffered bytes and 0x06 at index 2, two bytes are skipped, bytes 2 to 22
                    // form a frame, and the 2 bytes left over are moved to the front.
                    int start = 0;
                    while (size >= 21) {
                        if (buffer[start] != 0x06) {
                            start += 1;
                            size -= 1;
                            continue;
                        }

                        byte[] cmdResult = new byte[21];    //最小发送数据的字节数
                        System.arraycopy(buffer, start, cmdResult, 0, cmdResult.length);

                        // Every cut frame is passed on; the CRC is checked there, so a frame that
                        // fails the check is still consumed from the buffer.
                        handlerMotorCallBack(cmdResult);

                        size -= cmdResult.length;
                        start += cmdResult.length;
                    }
                    // Unconsumed tail bytes are moved to index 0 so the next read appends after
                    // them.
                    if (size > 0 && start >= 0) {
                        System.arraycopy(buffer, start, buffer, 0, size);
                    }
                }

                // The stream is polled rather than read in blocking mode, so a frame may wait up
                // to about 50 ms before it is decoded.
                SystemClock.sleep(50);
            }
            // If the loop ended without an interrupt, for example because the port field became
            // null, close is called from this thread.
            if (!isInterrupted()) close();
        }

    }

    /**
     * Parses a meter frame: water meter, electricity meter (BCD),
     * environment temperature and cabin temperature.
     */
    private void handlerMotorCallBack(byte[] values) {

        // The two trailing bytes must equal the CRC16 from Crc16Utils, low byte first, then high
        // byte. On a mismatch the frame is logged as hex and dropped.
        int crcSum = Crc16Utils.getCrcCode(values, 0, 2);
        int lowSum = crcSum & 0x00ff;
        int highSum = (crcSum & 0xff00) >> 8;
        if ((values[values.length - 2] != (byte) lowSum) || (values[values.length - 1] != (byte) highSum)) {
            Logger.i("[ZC meter] received data checksum failed: " + DataConvertUtil.byte2HexStr(values, true));
            return;
        }

        // The first reported field comes from _bytesToIntBig starting at index 3; the BCD field
        // that follows starts at index 7.
        int ml = DataConvertUtil._bytesToIntBig(values, 3, 4);

        byte[] dianDataBytes = new byte[4];
        System.arraycopy(values, 7, dianDataBytes, 0, dianDataBytes.length);
        // The BCD digit string is parsed as a decimal int, so a string of "00012345" becomes
        // 12345.
        String dianBDCStr = DataConvertUtil.bcdToDecimalString(dianDataBytes);
        int hundredfoldoflight = Integer.parseInt(dianBDCStr);

        // Bytes 11 and 12, then bytes 13 and 14, are each combined by convertToSignInt into a
        // signed environment temperature and a signed cabin temperature.
        int environmentTemperature = DataConvertUtil.convertToSignInt(values[11], values[12]);

        int cabinTemperature = DataConvertUtil.convertToSignInt(values[13], values[14]);


        // The field is read once into a local, so a close that nulls it between the check and the
        // use cannot break the call.
        Gson gson = this.gson;
        if (null != controlCallBack && null != gson) {
            CmdResultEntity cmdResultEntity = new CmdResultEntity();

            // The value is the four numbers joined by "|", for example "1500|12345|25|-3".
            // func_code 2024070901 tags this frame type.
            cmdResultEntity.setValue(ml + "|" + hundredfoldoflight + "|" + environmentTemperature + "|" + cabinTemperature);
            cmdResultEntity.setRaw_data(DataConvertUtil.byte2HexStr(values, true));
            cmdResultEntity.setFunc_code(2024070901);
            cmdResultEntity.setDesc("中创水表/电表/环境温度/舱内温度");

            controlCallBack.onResult(gson.toJson(cmdResultEntity));
        }


    }

    public int getMotorStatusResult() {
        return motorStatusResult;
    }

    public void setMotorStatusResult(int motorStatusResult) {
        this.motorStatusResult = motorStatusResult;
    }

    /**
     * Unlike frame results, this falls back to a new Gson when the field is null, and it reports
     * through onSaleResult.
     */
    private void saleDataCallback(CmdResultEntity callback) {
        if (controlCallBack != null) {
            Gson gson = this.gson == null ? new Gson() : this.gson;
            controlCallBack.onSaleResult(gson.toJson(callback));
        }
    }

    @Override
    public boolean open(String addr) {
        // gson is only created here, so sale callbacks before open or after close fail on a null gson.
        gson = new Gson();
        // The addr argument is ignored; the device path and baud rate are fixed.
        String cmdAddr = "/dev/ttyS4";
        return openCrusher(cmdAddr, 9600);
    }

    @Override
    public void sendCmdToPort(String cmdStr) {
        //no`t use
    }

    /**
     * Writes only while the port is open; calls made while it is closed do nothing, and write
     * errors are only printed.
     */
    @Override
    public void sendCmdToPort(byte[] value) {
        if (mSerialPortCrusher != null) {
            try {
                mSerialPortCrusher.getOutputStream().write(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setReceiveCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {

    }

    @Override
    public void updateFirmware(String name) {

    }

    @Override
    public boolean close() {
        // Interrupting stops the receiver, whose loop checks the interrupt flag and the port field.
        if (mIcReceiverThread != null) mIcReceiverThread.interrupt();
        // Clearing the field also ends the receiver loop on its next check.
        if (mSerialPortCrusher != null) {
            mSerialPortCrusher.closeSerial();
            mSerialPortCrusher = null;
        }
        gson = null;
        mIcReceiverThread = null;
        return true;
    }

    @Override
    public void setWebSocket(WebSocket webSocket) {

    }

    @Override
    public boolean detectSerialIsNormal() {
        return false;
    }


}
