/*
 * Talks to an LED-2 device over a serial port at 115200 baud on the path given to open. A receiver
 * thread appends available bytes to a 512-byte buffer every 50 ms. Once at least 50 bytes are
 * held, it cuts out text frames that start with 'm' and end at a line break. Each frame is decoded
 * to a String and passed to the callback as LED_RETURN_RESULT. sendCmdToPort(byte[]) writes raw
 * bytes only while the port is open, and close interrupts the thread and releases the port.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

/**
 * describe: LED-2 串口
 */
public class LED2SerialPort implements ISerialPort {

    public static final String TAG = "LED2SerialPort";

    Context context;

    private Thread mIcReceiverThread;

    private SerialPort mSerialPortLed;

    ControlCallBack controlCallBack;

    Gson gson;

    public LED2SerialPort(Context context){
        this.context = context;
    }

    /**
     * Returns false if opening throws IOException or SecurityException; otherwise it starts the
     * receiver, which reads mSerialPortLed as soon as it runs.
     */
    public boolean openIC(String icDeviceFile, int icBandRate){
        try {
            mSerialPortLed = new SerialPort(new File(icDeviceFile), icBandRate, 0, 8, 1, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
        startReceiveIcThread();
        return mSerialPortLed != null;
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
            InputStream inputStream = mSerialPortLed.getInputStream();
            int len = 0;
            int nextLen = 0;
            while (!isInterrupted() && mSerialPortLed != null && inputStream != null) {
                synchronized (this) {
                    try {
                        int size = inputStream.available();
                        if (size > 0) {
                            // Reads at most the buffer's free space. For example, with 510 bytes
                            // held and 10 available, only 2 are read this pass.
                            len = 512 - nextLen < size ? 512 - nextLen : size;
                            inputStream.read(buffer, nextLen, len);
                            nextLen += len;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Frames are only examined while at least 50 bytes are held, so a shorter
                    // reply waits in the buffer until more bytes arrive.
                    int start = 0;

                    // 检查数据: 以'm'开头, 以\r\n结尾, 至少50字节
                    while (nextLen >= 50) {
                        // check start type
                        if (buffer[start] != (char) 'm') {
                            // Bytes before an 'm' are discarded one at a time.
                            start += 1;
                            nextLen--;
                            continue;
                        }
                        // 计算数据长度
                        int denLen = 0;
                        // 遍历数组 找到\r或\n的位置
                        for (int i = start; i + 1 < start + nextLen; i++) {
                            // Stops at the first index whose byte is 0x0d or whose next byte is
                            // 0x0a. denLen counts through the byte after that index; for example,
                            // a 0x0d 48 bytes past start gives denLen 50, which includes the 0x0d
                            // and the byte after it.
                            if (buffer[i] == 0x0d || buffer[i + 1] == 0x0a) {
                                denLen = i - start + 2;
                                break;
                            }
                        }
                        // Without a line end among the held bytes, the data stays buffered for the
                        // next pass.
                        if (denLen == 0) {
                            break;
                        }
                        byte[] destLen = new byte[denLen];
                        System.arraycopy(buffer, start, destLen, 0, destLen.length);
                        handlerIcCardCallBack(destLen);
                        start += destLen.length;
                        nextLen -= destLen.length;
                    }
                    // The unconsumed tail moves to index 0 so later reads append after it.
                    if ((nextLen > 0) && (start >= 0)) {
                        System.arraycopy(buffer, start, buffer, 0, nextLen);
                    }
                }
                SystemClock.sleep(50);
            }
            // If the loop ended because the port or stream was gone rather than by an interrupt,
            // the thread closes the port itself.
            if (!isInterrupted()) {
                close();
            }
        }
    }
    
    /**
     * Decodes the frame with the platform default charset, logs it and passes it to the callback
     * with its line-end bytes still included; it is dropped when no callback is set.
     */
    private void handlerIcCardCallBack(byte[] destLen){
        // 转换成string
        String result = new String(destLen);
        Logger.i("[LED-2] result: "+result);

        if (this.controlCallBack != null){
            this.controlCallBack.onDeviceStatusResult(CmdConstants.CommonDataId.LED_RETURN_RESULT, result);
        }
    }

    @Override
    public boolean open(String devicePath) {

        gson = new Gson();

        // The given path is opened as is, at a fixed 115200 baud.
        return openIC(devicePath, 115200);
    }

    @Override
    public void sendCmdToPort(byte[] cmd) {
        // Commands are dropped while no port is open, and write errors are only printed.
        if (mSerialPortLed != null) {
            try {
                mSerialPortLed.getOutputStream().write(cmd);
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

        if (mSerialPortLed != null) {
            mSerialPortLed.closeSerial();
        }
        mSerialPortLed = null;

        mIcReceiverThread = null;
        Logger.i("LED-2 comm port closed");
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
