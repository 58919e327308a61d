/*
 * Reads an IC card reader on a serial port. open creates the Gson instance and opens the device at
 * 9600 baud, which starts a thread that appends available bytes to a 512-byte buffer every 50 ms.
 * That thread cuts out frames that run from a 0x02 header to a 0x03 byte while at least 9 bytes
 * are held. Each accepted frame's bytes 3 to 6 become a number, which is zero-padded to ten digits
 * and reported to the callback as an IC_CARD status result. Frames that arrive while no callback
 * is set are dropped, so setReceiveCallBack should come before cards are presented.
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
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

/**
 * describe: IC刷卡器
 */
public class ICSerialPort implements ISerialPort {

    public static final String TAG = "ICSerialPort";

    Context context;

    private Thread mIcReceiverThread;

    private SerialPort mSerialPortIC;

    ControlCallBack controlCallBack;

    Gson gson;

    public ICSerialPort(Context context){
        this.context = context;
    }

    /**
     * Returns false if the SerialPort constructor throws IOException or SecurityException;
     * otherwise it starts the receiver thread, which needs mSerialPortIC already assigned.
     */
    public boolean openIC(String icDeviceFile, int icBandRate){
        try {
            mSerialPortIC = new SerialPort(new File(icDeviceFile), icBandRate, 0, 8, 1, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
        startReceiveIcThread();
        return mSerialPortIC != null;
    }

    /**
     * 启动接受线程
     */
    private void startReceiveIcThread() {
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
            mIcReceiverThread = null;
        }
        mIcReceiverThread = new ICReceiveThread();
        mIcReceiverThread.start();
    }


    private class ICReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            byte[] buffer = new byte[512];
            InputStream inputStream = mSerialPortIC.getInputStream();
            int len = 0;
            int nextLen = 0;
            while (!isInterrupted() && mSerialPortIC != null && inputStream != null) {
                synchronized (this) {
                    try {
                        int size = inputStream.available();
                        if (size > 0) {
                            // len is capped at the free space. For example, with 505 bytes held
                            // and 30 available, only 7 are read and the rest stay in the stream.
                            len = 512 - nextLen < size ? 512 - nextLen : size;
                            inputStream.read(buffer, nextLen, len);
                            nextLen += len;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int start = 0;

                    // 检查数据: 以0x02开头, 以0x03结尾, 至少9字节
                    while (nextLen >= 9) {
                        // check start type
                        if (buffer[start] != 0x02) {
                            // Bytes before a 0x02 header are discarded one at a time.
                            start += 1;
                            nextLen--;
                            continue;
                        }
                        // 计算数据长度
                        int denLen = 0;
                        // Scans every held byte from start and keeps the position of the last 0x03
                        // it sees, so the frame runs to the final terminator in the buffer. For
                        // example, a header at start with the last 0x03 eight bytes later gives
                        // denLen 9.
                        for (int i = start; i < start + nextLen; i++) {
                            if (buffer[i] == (byte) 0x03) {
                                denLen = i - start + 1;
                            }
                        }
                        // With no terminator yet, the bytes are kept and the thread waits for more
                        // data.
                        if (denLen == 0) {
                            break;
                        }
                        byte[] destLen = new byte[denLen];
                        System.arraycopy(buffer, start, destLen, 0, destLen.length);
                        handlerIcCardCallBack(destLen);
                        start += destLen.length;
                        nextLen -= destLen.length;
                    }
                    // The unconsumed tail moves to index 0 so the next read appends after it.
                    if ((nextLen > 0) && (start >= 0)) {
                        System.arraycopy(buffer, start, buffer, 0, nextLen);
                    }
                }
                SystemClock.sleep(50);
            }
            // A loop that ended without an interrupt, because the port or stream was gone, closes
            // the port itself.
            if (!isInterrupted()) {
                close();
            }
        }
    }

    /**
     * 处理IC卡反馈数据
     * @param destLen
     */
    private void handlerIcCardCallBack(byte[] destLen){

        // Shorter frames can still get here, because the last 0x03 may lie fewer than 9 bytes past
        // the header; they are ignored.
        if (destLen.length <9)return;

        byte data1 = destLen[3];     // 4位数据
        byte data2 = destLen[4];
        byte data3 = destLen[5];
        byte data4 = destLen[6];

        byte[] data = new byte[4];

        data[0] = data1;
        data[1] = data2;
        data[2] = data3;
        data[3] = data4;

        // The four bytes at indices 3 to 6 are combined by DataConvertUtil.bytesToLong in that
        // order.
        long id = DataConvertUtil.bytesToLong(data);

        String idStr;

        idStr =  "" + id;

        // Left-pads to ten digits; for example, 12345 becomes 0000012345. Values with ten or more
        // digits pass unchanged.
        if (idStr.length() < 10){

            for (int i = idStr.length(); i < 10; i++) {
                idStr = "0" + idStr;
            }
        }

        if (this.controlCallBack != null){
            this.controlCallBack.onDeviceStatusResult(CmdConstants.CommonDataId.IC_CARD, idStr);
        }
    }

    /**
     * @param entity 结果
     */
    private void saleDataCallback(CmdResultEntity entity) {
        if (this.controlCallBack != null) {
            // Falls back to a new Gson because close sets the field to null.
            Gson gson = this.gson == null ? new Gson() : this.gson;
            this.controlCallBack.onSaleResult(gson.toJson(entity));
        }
    }

    @Override
    public boolean open(String devicePath) {

        gson = new Gson();

        if ("".equals(devicePath)) {
            return openIC("", 9600);
        } else if ("".equals(devicePath)) {
            return openIC("", 9600);
        } else {
            return openIC("", 9600);
        }
    }

    @Override
    public void sendCmdToPort(byte[] cmd) {
        if (mSerialPortIC != null) {
            try {
                mSerialPortIC.getOutputStream().write(cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendCmdToPort(String cmd) {

    }

    @Override
    public void setWebSocket(WebSocket webSocket) {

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
    public boolean close() {

        // Interrupts the receiver, drops the Gson instance, closes the port and clears the
        // reference. It always returns true.
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
            mIcReceiverThread = null;
        }

        gson = null;

        if (mSerialPortIC != null) {
            mSerialPortIC.closeSerial();
        }
        mSerialPortIC = null;

        mIcReceiverThread = null;
        Logger.i("IC card comm port closed");
        return true;
    }

    @Override
    public boolean detectSerialIsNormal() {
        return false;
    }

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {

    }

    @Override
    public void updateFirmware(String firmwarePath) {

    }
}
