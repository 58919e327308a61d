/*
 * Opens a serial port chosen from a product mode and starts a background thread that polls it
 * every 50 ms into a 512-byte buffer. The thread splits the buffered text into frames that start
 * with 'm' and end at a CR or LF. Each frame goes as a string to the registered ControlCallBack
 * under LED_RETURN_RESULT. open must run before sendCmdToPort can write anything, because the port
 * field stays null until then. close interrupts the reader and closes the port, and the reader
 * calls close itself if its loop ends without an interrupt.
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

public class LEDSerialPort implements ISerialPort {
    public static final String TAG = "LEDSerialPort";
    /**
     * Receives the parsed frames; it is set through setReceiveCallBack and may stay null, in which
     * case frames are only logged.
     */
    ControlCallBack controlCallBack;
    Gson gson;
    private Thread mIcReceiverThread;
    private SerialPort mSerialPortLed;
    Context context;

    public LEDSerialPort(Context context) {
        this.context = context;
    }

    /**
     * Returns false, and starts no reader, if the SerialPort constructor throws IOException or
     * SecurityException; otherwise it starts a reader on the new port and returns true.
     */
    public boolean openIC(String portName, int BaudRate) {
        try {
            mSerialPortLed = new SerialPort(new File(portName), BaudRate, 0, 8
                    , 1
                    , 0);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
        /**
         * 接收反馈的线程
         */
        startReceiveIcThread();
        return mSerialPortLed != null;
    }

    /**
     * 接收返回数据的线程
     */
    private void startReceiveIcThread() {
        // An earlier reader thread is interrupted here so that it stops and does not run next to
        // the new one.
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
            // The stream is fetched once; when close sets the port field to null, the loop
            // condition ends the loop.
            InputStream inputStream = mSerialPortLed.getInputStream();
            //接收缓存512byte
            byte[] buffer = new byte[512];
            //已接收的数据长度
            int size = 0;
            // Polls available() every 50 ms instead of blocking on read, so the loop ends when the
            // thread is interrupted or the port or inputStream is null.
            while (!isInterrupted() && mSerialPortLed != null && inputStream != null) {
                synchronized (this) {
                    try {
                        int available = inputStream.available();
                        if (available > 0) {
                            // The read is capped at the free space so the buffer never overflows;
                            // e.g. with 500 bytes held and 40 available, only 12 are read and the
                            // rest wait in the port for the next pass.
                            if (available > 512 - size) {
                                //装满就行
                                available = 512 - size;
                            }
                            inputStream.read(buffer, size, available);
                            size += available;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //拆包
                    int sendSpot = 0;
                    // Frames are cut only while at least 50 bytes are buffered, so a shorter
                    // remainder waits for more input even if it holds a whole frame.
                    while (size >= 50) {
                        //循环判包头
                        if (buffer[sendSpot] != 'm') {
                            // Bytes before an 'm' are discarded one at a time by moving sendSpot
                            // forward and shrinking size.
                            size--;
                            sendSpot++;
                            continue;
                        }

                        //找包尾,包的长度
                        int packetSize = 0;
                        // The scan starts at sendSpot and stops at the first CR or the first LF
                        // that follows. packetSize counts the offset of the terminator plus two
                        // bytes. For example, a CR at offset 20 gives 22 bytes. If no terminator
                        // is buffered yet, parsing waits for more data.
                        boolean found = false;
                        for (; packetSize + 1 < size; packetSize++) {
                            if (buffer[sendSpot + packetSize] == '\r' || buffer[sendSpot + packetSize + 1] == '\n') {
                                packetSize += 2;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            break;
                        }
                        byte[] oneBytes = new byte[packetSize];
                        //从数据总包中复制数据到新的子包
                        System.arraycopy(buffer, sendSpot, oneBytes, 0, packetSize);
                        handlerIcCardCallBack(oneBytes);

                        // size counts the bytes left from sendSpot onward, so both move by the
                        // frame length together.
                        size = size - packetSize;
                        sendSpot = sendSpot + packetSize;
                    }
                    //将数据挪到前面
                    if (size > 0 && sendSpot >= 0)
                        System.arraycopy(buffer, sendSpot, buffer, 0, size);
                }
                // The 50 ms pause sets the polling rate and is taken outside the synchronized
                // block.
                SystemClock.sleep(50);
            }
            // If the loop ended because the port or stream became null rather than by interrupt,
            // the thread closes the port itself.
            if (!isInterrupted()) {
                close();
            }
        }
    }

    //LED数据返回
    private void handlerIcCardCallBack(byte[] bytes) {
        // Bytes are decoded with the platform default charset, with the CR/LF kept in the string.
        String result = (new String(bytes));
        Logger.i("[LED] result: " + result);
        if (null != controlCallBack) {
            controlCallBack.onDeviceStatusResult(CmdConstants.CommonDataId.LED_RETURN_RESULT, result);
        }
    }

    @Override
    public boolean open(String productMode) {
        gson = new Gson();
        // ZC-328 uses /dev/ttyS4, rk3588_s uses /dev/ttyS7, and any other mode, null included,
        // uses /dev/ttyS3, all at 115200 baud.
        if ("ZC-328".equals(productMode)) {
            return openIC("/dev/ttyS4", 115200);
        } else if ("rk3588_s".equals(productMode)) {
            return openIC("/dev/ttyS7", 115200);
        } else {
            return openIC("/dev/ttyS3", 115200);
        }

    }

    @Override
    public void sendCmdToPort(String data) {

    }

    @Override
    public void sendCmdToPort(byte[] data) {
        // Before open or after close the port is null and the write is skipped; an IOException is
        // printed and not rethrown.
        if (mSerialPortLed != null) {
            try {
                java.io.OutputStream mOutputStream = mSerialPortLed.getOutputStream();
                mOutputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setFilterMap(Map<String, Integer> list) {

    }

    @Override
    public void setReceiveCallBack(ControlCallBack callBack) {
        controlCallBack = callBack;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    /**
     * Interrupts the reader thread and closes the SerialPort.
     */
    @Override
    public boolean close() {
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
            mIcReceiverThread = null;
        }
        gson = null;
        if (mSerialPortLed != null) {
            try {
                mSerialPortLed.closeSerial();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSerialPortLed = null;
        }
        mIcReceiverThread = null;
        Logger.i("LED comm port closed");
        return true;
    }

    @Override
    public boolean detectSerialIsNormal() {
        // Returns false without checking the port.
        return false;
    }

    @Override
    public void updateFirmware(String fileUri) {

    }


    @Override
    public void setWebSocket(WebSocket webSocket) {

    }
}
