/*
 * Talks to a sensor board over a serial port. open() opens a fixed device, and a polling thread
 * collects incoming bytes into a buffer. The thread splits those bytes into frames that start with
 * 0x01 and keeps the status byte of each frame whose checksum matches in motorStatusResult, which
 * callers read through the getter. Commands are written raw with sendCmdToPort(byte[]), and
 * close() stops the thread and releases the port.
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

public class Sensor2SerialPort implements ISerialPort {
    public static final String TAG = "Sensor2SerialPort";
    Gson gson;

    private Thread mIcReceiverThread;                      //读线程
    /**
     * Volatile so the reader thread sees the null that close() stores here.
     */
    private volatile SerialPort mSerialPortLed;
    Context context;
    ControlCallBack controlCallBack;

    public Sensor2SerialPort(Context context) {
        this.context = context;
    }

    /**
     * 打开ic卡串口
     *
     * @param path     串口地址
     * @param baudrate 波特率
     * @return 是否打开成功
     */
    public boolean openIC(String path, int baudrate) {
        try {
            mSerialPortLed = new SerialPort(new File(path), baudrate, 0, 8, 1, 0);
        } catch (IOException | SecurityException e) {
            Logger.i(" communication port of 2Sensor cannot have opened\n");
            e.printStackTrace();
            return false;
        }
        Logger.i(" communication port of 2Sensor have opened\n");
        // The thread is started only after the port exists, because it takes the port's input
        // stream as soon as it runs.
        startReceiveIcThread();
        if (mSerialPortLed != null) {
            return true;
        }
        return false;
    }

    /**
     * 开启接收线程
     */
    private void startReceiveIcThread() {
        // Any earlier reader is interrupted before it is replaced, so repeated opens leave only
        // the new thread appending to a buffer.
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
            mIcReceiverThread = null;
        }
        mIcReceiverThread = new ICReceiveThread();
        mIcReceiverThread.start();
    }

    /**
     * ic卡读取线程
     */
    private class ICReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The stream is fetched once, so this thread keeps reading it until it sees its
            // interrupt.
            InputStream inputStream = mSerialPortLed.getInputStream();
            byte[] buffer = new byte[512];
            int size = 0;
            while (!isInterrupted()) {
                // Once close() has cleared the port, the thread calls close() itself and ends.
                if (mSerialPortLed == null || inputStream == null) {
                    close();
                    return;
                }
                synchronized (this) {
                    try {
                        int available = inputStream.available();
                        if (available > 0) {
                            // Clamps the read to the free space so the 512-byte buffer never
                            // overflows; for example, size 500 with 30 bytes available reads only
                            // 12.
                            if (available > buffer.length - size) {
                                available = buffer.length - size;
                            }
                            inputStream.read(buffer, size, available);
                            size = size + available;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // offset marks how far this pass has consumed, and size counts the unparsed
                    // bytes from offset onward.
                    int offset = 0;
                    // Eight bytes is the smallest frame, so fewer bytes wait for the next poll.
                    while (size >= 8) {

                        // Bytes before a 0x01 header are dropped one at a time.
                        if (buffer[offset] != (byte) 0x01) {
                            size -= 1;
                            offset += 1;
                            continue;
                        } else {
                            // 帧长度字节位于帧头后第4个字节
                            int length = buffer[offset + 4] + 7;
                            if (length < 8) {
                                size -= 1;
                                offset += 1;
                                continue;
                            }
                            // An incomplete frame stays in the buffer until more bytes arrive.
                            if (length > size) {
                                break;
                            }
                            byte[] data = new byte[length];
                            System.arraycopy(buffer, offset, data, 0, length);

                            handlerMotorCallBack(data);

                            size -= length;
                            offset += length;
                        }
                    }
                    // Leftover bytes are moved to the front so the next read appends after them.
                    if (size > 0 && offset >= 0) {
                        System.arraycopy(buffer, offset, buffer, 0, size);
                    }
                }
                // Polls every 50 ms rather than blocking in read.
                SystemClock.sleep(50);
            }
        }
    }

    private void handlerMotorCallBack(byte[] recBytes) {
        // Byte 6 must equal the low byte and byte 7 the high byte of this code before byte 5 is
        // stored; only indices up to 7 are examined, whatever the frame length.
        int crcCode = Crc16Utils.getCrcCode(recBytes, 0, 2);
        if (recBytes[6] == (byte) (crcCode & 0xFF) && recBytes[7] == (byte) ((crcCode & 0xFF00) >> 8)) {
            motorStatusResult = recBytes[5];
        }
    }

    /**
     * Stays -1 until a valid frame arrives; the setter can put it back to -1 so a fresh status can
     * be told apart.
     */
    int motorStatusResult = -1;

    public int getMotorStatusResult() {
        return motorStatusResult;
    }

    public void setMotorStatusResult(int motorStatusResult) {
        this.motorStatusResult = motorStatusResult;
    }

    private void saleDataCallback(CmdResultEntity cmdResultEntity) {
        if (controlCallBack != null) {
            // Falls back to a new Gson when close() has cleared the field.
            Gson gson = this.gson == null ? new Gson() : this.gson;
            controlCallBack.onSaleResult(gson.toJson(cmdResultEntity));
        }
    }


    @Override
    public void updateFirmware(String filePath) {

    }

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {

    }

    @Override
    public boolean detectSerialIsNormal() {
        return false;
    }

    @Override
    public boolean open(String path) {
        gson = new Gson();
        // The path argument is ignored; it always opens /dev/ttyS0 at 38400 baud.
        return openIC("/dev/ttyS0", 38400);
    }

    @Override
    public void sendCmdToPort(String cmd) {

    }

    @Override
    public void sendCmdToPort(byte[] cmd) {
        if (mSerialPortLed != null) {
            try {
                // Does nothing when the port is not open, and write errors are only printed.
                mSerialPortLed.getOutputStream().write(cmd);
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
    public void setWebSocket(WebSocket webSocket) {

    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    @Override
    public boolean close() {
        if (mIcReceiverThread != null) {
            // The reader stops at its next loop check, after its current 50 ms sleep.
            mIcReceiverThread.interrupt();
        }
        gson = null;
        mIcReceiverThread = null;
        if (mSerialPortLed != null) {
            mSerialPortLed.closeSerial();
            mSerialPortLed = null;
        }
        return true;
    }

}
