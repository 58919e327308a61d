/*
 * Sends a power-on time to a controller over a fixed serial device, waits for its acknowledgement
 * and can then ask the system to shut down. setPowerOnTimeAndPowerOff opens the port once,
 * publishes its streams in static fields, sets mFlag and the shutdown decision, then calls
 * writeOnTimeToMC, which starts ReadThread and writes a 9-byte frame. ReadThread reads single
 * bytes: the value 0x55 ends the exchange, while any other byte starts a Timer whose WriteTask
 * resends the last action and time. The port, streams and read thread are static and so shared by
 * every instance.
 */
package com.caltevex.yyyiotlib.serial.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.deemons.serialportlib.SerialPort;
import com.caltevex.yyyiotlib.common.IotConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ZCPowerOffHelper {

    /**
     * Static, so one port object is shared by all instances; nothing in this class closes it.
     */
    public static SerialPort mSerialPortSwitch;
    private        Context    context;

    public static final String TAG = "ZCPowerOffHelper";
    /**
     * True only for action 1 while IotConstants.DEVICE_NORMAL_USE is set; ReadThread reads it when
     * the acknowledgement arrives.
     */
    boolean      isNeedPowerOff = false;
    private        Timer        timer;
    /**
     * onTimes and mAction hold the last values written, so WriteTask can resend the same frame.
     */
    private        Long         onTimes;
    private        int          mAction;
    /**
     * Keeps ReadThread looping; set true before each exchange and false once 0x55 is read.
     */
    private        boolean      mFlag;

    public ZCPowerOffHelper(Context context) {
        this.context = context;
    }

    /**
     * Starts the read thread and writes the 9-byte frame with the action and time to the serial port.
     *
     * @param action    action byte of the frame
     * @param onTime_k1 time value, its low three bytes are sent
     */
    public void writeOnTimeToMC(int action, long onTime_k1) {
        try {
            // A new read thread is started only when none is running.
            byte[] buffer = longToByteArray(action, onTime_k1);
            Log.e(TAG, "writeOnTimeToMC--------time=" + onTime_k1);
            // The values are saved before writing so that a later resend by WriteTask repeats
            // them.
            onTimes = onTime_k1;
            mAction = action;
            for (int i = 0; i < buffer.length; i++) {
                Log.i(TAG, "BUFFER-----HASHCODE=" + buffer[i]);
            }
            //read data

            if (mReadThread == null || !mReadThread.isAlive()) {
                mReadThread = new ReadThread();
                mReadThread.start();
            }
            // Without an open port the frame is only logged as not sent; no exception reaches the
            // caller, since every one is caught below.
            if (mOutputStream != null) {
                mOutputStream.write(buffer);
                Log.e(TAG, "send data 9 byte to serialport.ok");
            } else {
                Log.e(TAG, "mOutputStream:--------null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * convert long to byte[]
     */
    public static byte[] longToByteArray(int action, long clicTime) {

        // Frame layout: byte 0 is 0, bytes 1–3 are fixed, byte 4 is the action, bytes 5–7 are the
        // time's low 24 bits high byte first, and byte 8 is 0x55; e.g. 100000 (0x0186A0) gives
        // 0x01, 0x86, 0xA0, and higher bits are dropped.
        byte[] buffer = new byte[9];

        buffer[0] = 0;
        buffer[1] = (byte) 0xAA;
        buffer[2] = (byte) 0xFF;
        buffer[3] = (byte) 0x55;
        buffer[4] = (byte) action;
        buffer[5] = (byte) (clicTime >> 16 & 0xFF);
        buffer[6] = (byte) (clicTime >> 8 & 0xFF);
        buffer[7] = (byte) (clicTime & 0xFF);
        buffer[8] = (byte) 0x55;
        return buffer;
    }

    /**
     * Static, so one read thread serves all instances; while it is alive it uses the fields of the
     * instance that started it.
     */
    public static ReadThread mReadThread;

    public class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // mFlag must already be true when the thread starts, as setPowerOnTimeAndPowerOff
            // arranges; otherwise the loop is skipped and the streams are cleared at once.
            while (mFlag) {
                int size = 0; //读取到的数据长度
                // Reads one byte per call, so size is at most 1.
                byte[] buffer = new byte[1];
                //读取串口数据
                try {
                    if (mInputStream == null) break;
                    size = mInputStream.read(buffer);

                    if (size > 0) {
                        for (int n = 0; n < size; n++) {
                            // 85 equals the 0x55 trailer value; any other byte starts the resend
                            // timer once, first after 2000 ms and then every 1000 ms, until an 85
                            // arrives.
                            if (buffer[n] != 85) {
                                if (timer == null) {
                                    timer = new Timer();
                                    timer.schedule(new WriteTask(), 2000, 1000);
                                }
                                Log.i(TAG, "Data error app will resent data===============" + buffer[n]);
                            } else if (buffer[n] == 85) {
                                Log.i(TAG, " Set boot time ok!" + buffer[n]);
                                mFlag = false;
                                if (timer != null) {
                                    timer.cancel();
                                    timer = null;
                                    Log.i(TAG, "timer cancel!");
                                }
                                // The shutdown Intent is broadcast through the stored context only
                                // after the acknowledgement and only when isNeedPowerOff was set.
                                if (isNeedPowerOff) {
                                    Intent shutdowIntent = new Intent();
                                    shutdowIntent.setAction("wits.com.simahuan.shutdown");
                                    context.sendBroadcast(shutdowIntent);
                                }
                            }
                        }
                        Arrays.fill(buffer, (byte) 0);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error ends the thread without clearing the static streams or
                    // cancelling the timer.
                    return;
                }
            }
            // After a normal exit the static streams are cleared, and the next
            // setPowerOnTimeAndPowerOff takes them again from the still-open port.
            mInputStream = null;
            mOutputStream = null;
        }

    }

    public void setPowerOnTimeAndPowerOff(int action, long powerOnTime) {
        try {
            // The port is opened only once per process; later calls reuse it.
            if (mSerialPortSwitch == null) {
                // 打开mSerialPortSwitch
                SerialPort.setSuPath("/system/xbin/su");
                // If opening fails the exception is only logged, mSerialPortSwitch stays null and
                // the code below skips the write.
                mSerialPortSwitch = new SerialPort(new File("/dev/ttyS3"), 9600, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Open failed! Please try another serial port!");
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Without a port nothing is written and no read thread starts.
        if (mSerialPortSwitch != null) {
            // The streams are fetched again on every call, since ReadThread clears them when it
            // finishes.
            mOutputStream = mSerialPortSwitch.getOutputStream();
            mInputStream = mSerialPortSwitch.getInputStream();
            mFlag = true;
            if (action == 1) { // action 为 1 且设备正常使用时才需要关机
                if (IotConstants.DEVICE_NORMAL_USE) {
                    isNeedPowerOff = true;
                } else {
                    isNeedPowerOff = false;
                }
            } else {
                isNeedPowerOff = false;
            }
            writeOnTimeToMC(action, powerOnTime);
        }
    }

    public static InputStream  mInputStream;
    public static OutputStream mOutputStream;

    class WriteTask extends TimerTask {
        @Override
        public void run() {
            // Retries resend with the same action the last write used.
            writeOnTimeToMC(mAction, onTimes);
        }
    }
}
