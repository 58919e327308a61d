/*
 * Drives a crusher motor controller over a serial port. open closes any earlier port, creates the
 * Gson instance and opens the device at 9600 baud, which starts a receiver thread. That thread
 * polls the input every 50 ms, gathers bytes in a 512-byte buffer and cuts them into 7-byte frames
 * that begin with 0x01. Each frame whose CRC matches overwrites motorStatusResult.
 * getCrusherStatusStatus resets that value to -1, sends its request and waits until the receiver
 * changes it or the timeout runs out. Writes are only made while the port is open, so open must
 * come before any command or query.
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
 * describe: 粉碎机电机驱动串口
 */
public class CrusherMotorSerialPort implements ISerialPort {

    public static final String TAG = "CrusherMotorSerialPort";

    Context context;

    private Thread mIcReceiverThread;

    private SerialPort mSerialPortCrusher ;

    ControlCallBack controlCallBack;

    Gson gson;

    public CrusherMotorSerialPort(Context context){
        this.context = context;
    }

    /**
     * Passes the fixed arguments 0, 8, 1, 0 along with the path and baud rate to SerialPort.
     * Returns false when that constructor throws IOException or SecurityException; otherwise it
     * starts the receiver before returning.
     */
    public boolean openCrusher(String deviceFile, int bandRate){
        try {
            mSerialPortCrusher = new SerialPort(new File(deviceFile), bandRate, 0, 8, 1, 0);
        } catch (IOException | SecurityException e) {
            Logger.i(" communication port of crusher cannot have opened\n");
            e.printStackTrace();
            return false;
        }
        Logger.i(" communication port of crusher have opened\n");
        // The thread has to start after mSerialPortCrusher is assigned, because run() fetches its
        // input stream straight away.
        startReceiveIcThread();
        return mSerialPortCrusher != null;
    }

    /**
     * 启动接受线程
     */
    private void startReceiveIcThread() {
        // Interrupting only sets the old thread's flag. It leaves its loop at the next
        // isInterrupted check, which comes after its current 50 ms sleep.
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
            mIcReceiverThread = null;
        }
        mIcReceiverThread = new ICReceiveThread();
        mIcReceiverThread.start();
    }


    /**
     * Each pass appends whatever bytes are available, limited to the buffer's free space. It then
     * takes out every complete frame, shifts the leftover bytes to the front and sleeps 50 ms.
     */
    private class ICReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            byte[] buffer = new byte[512];
            // The stream is fetched once, so a port opened later needs a new thread to be read.
            InputStream inputStream = mSerialPortCrusher.getInputStream();
            int len = 0;
            int nextLen = 0;
            // The loop also ends when close has set the port reference to null.
            while (!isInterrupted() && mSerialPortCrusher != null && inputStream != null) {
                synchronized (this) {
                    try {
                        int size = inputStream.available();
                        if (size > 0) {
                            // len is the smaller of the free space and the available count. For
                            // example, with 500 bytes held and 20 available, len is 12 and the
                            // other 8 bytes wait for the next pass.
                            len = 512 - nextLen < size ? 512 - nextLen : size;
                            inputStream.read(buffer, nextLen, len);
                            nextLen += len;
                            Logger.i("[crusher] received data: " + DataConvertUtil.byte2HexStr(buffer, true));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int start = 0;

                    // 检查数据: 7字节帧, 以0x01开头
                    while (nextLen >= 7) {
                        // check start type
                        if (buffer[start] != 0x01) {
                            // A byte that is not a 0x01 header is dropped one at a time, so
                            // nextLen keeps counting only the bytes from start onward.
                            start += 1;
                            nextLen--;
                            continue;
                        }

                        // A header with at least six bytes behind it becomes one frame. For
                        // example, 0xAA followed by eight more bytes skips 0xAA and then copies
                        // the next seven bytes.
                        byte[] destLen = new byte[7];
                        System.arraycopy(buffer, start, destLen, 0, destLen.length);

                        handlerMotorCallBack(destLen);

                        start += destLen.length;
                        nextLen -= destLen.length;
                    }
                    // The remaining partial frame, fewer than 7 bytes, moves to index 0 so the
                    // next read appends after it.
                    if ((nextLen > 0) && (start >= 0)) {
                        System.arraycopy(buffer, start, buffer, 0, nextLen);
                    }
                }
                SystemClock.sleep(50);
            }
            // When the loop stopped because the port or stream was gone rather than by an
            // interrupt, the thread closes the port itself.
            if (!isInterrupted()) {
                close();
            }
        }
    }

    /**
     * Computes Crc16Utils.getCrcCode over the frame with the arguments 0 and 2. It compares the
     * low byte with index 5 and the high byte with index 6, and ignores the frame on any mismatch.
     * A matching frame sets the status from DataConvertUtil.bytesToInt, called with byte 4 before
     * byte 3.
     */
    private void handlerMotorCallBack(byte[] destLen){
        // checkSum
        int checkSum = Crc16Utils.getCrcCode(destLen, 0, 2);

        if ((destLen[5] != (byte) (checkSum & 0x00FF)) || (destLen[6] != (byte) ((checkSum & 0xFF00) >> 8))) return;

        motorStatusResult = DataConvertUtil.bytesToInt(destLen[4], destLen[3]);
    }

    /**
     * -1 means no valid frame has arrived since the last reset. The receiver thread writes this
     * field and getCrusherStatusStatus reads it from the caller's thread.
     */
    int motorStatusResult = -1;

    public int getMotorStatusResult() {
        return motorStatusResult;
    }

    public void setMotorStatusResult(int motorStatusResult) {
        this.motorStatusResult = motorStatusResult;
    }

    /**
     * @param entity 结果
     */
    private void saleDataCallback(CmdResultEntity entity) {
        // Uses the Gson created in open, so it depends on open having run first.
        if (this.controlCallBack != null) {
            this.controlCallBack.onSaleResult(gson.toJson(entity));
        }
    }

    @Override
    public boolean open(String devicePath) {

        // Closing first keeps a second open from leaving an earlier port and receiver thread
        // running.
        close();

        gson = new Gson();

        if (devicePath.contains("")) {
            return openCrusher("", 9600);
        } else if (devicePath.contains("")) {
            return openCrusher("", 9600);
        } else {
            return openCrusher("", 9600);
        }
    }

    @Override
    public void sendCmdToPort(byte[] cmd) {
        // Commands are silently dropped while no port is open, and write failures are only
        // printed.
        if (mSerialPortCrusher != null) {
            try {
                mSerialPortCrusher.getOutputStream().write(cmd);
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

        // Shuts down in this order: interrupt the receiver, close the input and output streams,
        // then close the port. An IOException is logged and the method still returns true.
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
        }

        mIcReceiverThread = null;

        if (mSerialPortCrusher != null) {
            try {
                mSerialPortCrusher.getInputStream().close();
                mSerialPortCrusher.getOutputStream().close();
                mSerialPortCrusher.closeSerial();
            } catch (IOException e) {
                Logger.e("close serial port stream failed", e);
            }
        }

        // The reference is cleared even if closing failed, which also ends a receiver loop that is
        // still running.
        mSerialPortCrusher = null;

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

    /**
     * 启动电机
     *
     * @param isOn
     */
    public void startCrusherMotor(boolean isOn) {
        byte[] cmd = new byte[]{};
        sendCmdToPort(isOn ? cmd : new byte[]{});
    }

    /**
     * 停止电机转动
     */
    public void stopCrusherMotor(int rollerIndex) {

        // A rollerIndex other than 0 or 1 sends nothing.
        if (rollerIndex == 0) {
            byte[] cmd = new byte[]{};
            sendCmdToPort(cmd);
        }

        if (rollerIndex == 1) {
            byte[] cmd = new byte[]{};
            sendCmdToPort(cmd);
        }
    }

    /**
     * 设置电机转速
     *
     * @param speed 转速
     */
    public void setCrusherMotorSpeed(int speed) {

        byte[] cmd = new byte[]{};

        // Only positive speeds enter this branch; zero or a negative speed sends the initial cmd
        // as it is.
        if (speed > 0) {
            cmd = new byte[]{};
            // The speed is stored high byte first at index 4 and low byte at index 5. For example,
            // 1500 (0x05DC) gives 0x05 then 0xDC.
            cmd[4] = (byte) ((speed >> 8) & 0xFF);
            cmd[5] = (byte) (speed & 0xFF);
            // The CRC is stored low byte at index 6 and high byte at index 7, the same order the
            // receiver checks in incoming frames.
            int crc = Crc16Utils.getCrcCode(cmd, 0, 2);
            cmd[6] = (byte) (crc & 0xFF);
            cmd[7] = (byte) ((crc & 0xFF00) >> 8);
        }

        sendCmdToPort(cmd);
    }

    /**
     * 获取电机状态
     *
     * @param millis 超时时间
     * @return 电机状态, 超时返回-1
     */
    public int getCrusherStatusStatus(long millis) {

        // Resetting before sending keeps an older frame from satisfying this wait.
        setMotorStatusResult(-1);

        long startTime = System.currentTimeMillis();

        byte[] cmd = new byte[]{};

        // 发送
        sendCmdToPort(cmd);

        // Polls every 5 ms. With millis at zero or below, the loop breaks on its first check
        // unless a frame has already arrived, and the method returns -1 on timeout.
        while (getMotorStatusResult() == -1) {
            if (System.currentTimeMillis() - startTime < millis) {
                SystemClock.sleep(5);
            } else {
                break;
            }
        }

        return getMotorStatusResult();
    }
}
