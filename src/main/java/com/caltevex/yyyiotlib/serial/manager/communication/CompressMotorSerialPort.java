/*
 * Opens a serial port at 19200 baud and runs ICReceiveThread, which polls the input stream into a
 * 512-byte buffer and cuts out fixed 21-byte frames that begin with 0x01, passing each to
 * handlerMotorCallBack. Outgoing bytes go straight to the port's output stream through
 * sendCmdToPort. close interrupts the reader and closes the port. The reader stops on interruption
 * or a null port, and calls close itself if it stopped without being interrupted.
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
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

/**
 * 压缩电机串口管理类
 */
public class CompressMotorSerialPort implements ISerialPort {
    public static final String TAG = "CompressMotorSerialPort";
    Gson gson;

    ControlCallBack controlCallBack;
    Context context;

    private SerialPort mSerialPortCrusher;
    private Thread mIcReceiverThread;

    int motorStatusResult = -1;

    public CompressMotorSerialPort(Context context) {
        this.context = context;
    }

    public boolean openCrusher(String port, int baudRate) {
        try {
            // On failure false is returned before any reader thread starts.
            mSerialPortCrusher = new SerialPort(new File(port), baudRate, 0, 8, 1, 0);
        } catch (IOException | SecurityException e) {
            Logger.i(" communication port of compress cannot have opened\n");
            e.printStackTrace();
            return false;
        }

        Logger.i(" communication port of compress have opened\n");
        startReceiveIcThread();

        return mSerialPortCrusher != null;
    }

    private void startReceiveIcThread() {
        // A previous reader is interrupted before a new one starts; its loop checks isInterrupted
        // and exits.
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
            mIcReceiverThread = null;
        }
        mIcReceiverThread = new ICReceiveThread();
        mIcReceiverThread.start();
    }


    private void handlerMotorCallBack(byte[] readBuffer) {
    }


    private void saleDataCallback(CmdResultEntity data) {
        if (controlCallBack != null) {
            // Results go to onSaleResult as JSON, using a new Gson when open has not run or close
            // cleared it.
            Gson gson = this.gson == null ? new Gson() : this.gson;
            controlCallBack.onSaleResult(gson.toJson(data));
        }
    }


    @Override
    public boolean open(String path) {
        gson = new Gson();
        // Opens an empty device path at 19200 baud, whatever path is passed.
        return openCrusher("", 19200);
    }

    @Override
    public void sendCmdToPort(String cmd) {

    }

    @Override
    public void sendCmdToPort(byte[] cmd) {
        // Bytes are written only while the port is open, otherwise nothing happens; write errors
        // are only printed.
        if (mSerialPortCrusher != null) {
            try {
                mSerialPortCrusher.getOutputStream().write(cmd);
                Logger.i("[compress] send: " + DataConvertUtil.byte2HexStr(cmd, true));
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
    public boolean close() {
        // The interrupt makes the reader's loop exit without calling close a second time.
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
        }
        gson = null;
        if (mSerialPortCrusher != null) {
            mSerialPortCrusher.closeSerial();
        }
        mSerialPortCrusher = null;
        mIcReceiverThread = null;
        return true;
    }

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {

    }

    @Override
    public void setWebSocket(WebSocket socket) {

    }

    @Override
    public void updateFirmware(String path) {

    }

    @Override
    public boolean detectSerialIsNormal() {
        return false;
    }


    private class ICReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            byte[] readBytes = new byte[512];
            int readBytesCount = 0;
            InputStream inputStream = mSerialPortCrusher.getInputStream();
            while (true) {
                if (isInterrupted() || mSerialPortCrusher == null || inputStream == null) {
                    break;
                }
                synchronized (this) {
                    try {

                        int available = inputStream.available();
                        if (available > 0) {
                            // Clamped to the free space left in the 512-byte buffer.
                            if (available > (readBytes.length - readBytesCount)) {
                                available = (readBytes.length - readBytesCount);
                            }
                            inputStream.read(readBytes, readBytesCount, available);
                            readBytesCount += available;
                            // Logs the whole 512-byte buffer, including bytes past readBytesCount.
                            Logger.i("[compress] received data: " + DataConvertUtil.byte2HexStr(readBytes, true));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int position = 0;
                    int dataSize = 0;
                    int size = 7;
                    int len = 0;
                    // Frames start with 0x01 and are taken as a fixed 21 bytes; scanning begins
                    // once 7 bytes are buffered, and a partial frame waits for more input.
                    while (readBytesCount >= size) {
                        if (readBytes[position] == 0x01) {
                            //粗略判断是否匹配
                            dataSize = 21;
                            len = dataSize;
                            //不够一帧，继续读取
                            if (readBytesCount < len) {
                                break;
                            }
                            byte[] data = new byte[len];
                            System.arraycopy(readBytes, position, data, 0, len);
                            handlerMotorCallBack(data);
                            readBytesCount -= len;
                            position += len;
                        } else {
                            // Any other byte is dropped, one at a time, until a 0x01 appears.
                            readBytesCount = readBytesCount - 1;
                            position = position + 1;
                        }
                    }

                    // Leftover bytes move to the buffer start so the next read appends after them.
                    if (readBytesCount > 0 && position >= 0) {
                        System.arraycopy(readBytes, position, readBytes, 0, readBytesCount);
                    }
                }
                SystemClock.sleep(50);
            }
            // If the loop ended because the port or stream was null rather than by interrupt,
            // close still releases the port and clears the thread field.
            if (!isInterrupted()) close();
        }
    }

}
