/*
 * Drives a push-rod board over serial at 9600 baud. sendCmdToPort(String) turns a JSON CmdEntity
 * into a 9-byte command frame with a checksum and writes it. A reader thread splits incoming bytes
 * into 9-byte frames that start with 0xA5 and end with 0x2A. The low nibbles of each frame's bytes
 * 2 to 5 are joined with pipes and sent through onSaleResult. open must run first because it sets
 * productMode, which openSale reads, and picks the device path. The reader runs until the port
 * field becomes null, which close or the reader's own exit sets.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

public class PutterSerialPort implements ISerialPort {
    public static final String TAG = "PutterSerialPort";
    Gson gson;
    ControlCallBack controlCallBack;
    private SerialPort mSerialPortPutter;

    private Thread mPutterReceiverThread;
    byte[] sendBytes = null;
    Context context;
    /**
     * Lock that serializes frame handling in handlerSaleData.
     */
    Object object = new Object();
    /**
     * Set by open from its argument; openSale calls equals on it, so it must be set before
     * openSale runs.
     */
    String productMode;
    public PutterSerialPort(Context context) {
        this.context = context;
    }

    //推杆出货口
    public boolean openSale(String portName, int BaudRate) {
        try {
            if (mSerialPortPutter != null) {
                mSerialPortPutter = null;
            }
            // For rk3588_s the su binary path is set before the port is opened.
            if(productMode.equals("rk3588_s")){
                SerialPort.setSuPath("/system/xbin/su");
            }
            mSerialPortPutter = new SerialPort(new File(portName), BaudRate, 0, 8
                    , 1
                    , 0);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.i("putter comm port open failed");
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        /**
         * 接收反馈的线程
         */
        if (mSerialPortPutter != null) {
            startSaleReceiveThread();
        }
        return mSerialPortPutter != null;
    }

    private void startSaleReceiveThread() {

        if (mPutterReceiverThread != null) {
            mPutterReceiverThread.interrupt();
            mPutterReceiverThread = null;
        }

        mPutterReceiverThread = new SaleReceiveThread();
        mPutterReceiverThread.start();
    }

    private class SaleReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();

            // If close has already cleared the port, the thread ends before reading anything.
            if (mSerialPortPutter == null) return;

            InputStream inputStream = mSerialPortPutter.getInputStream();
            //接收缓存512byte
            byte[] buffer = new byte[512];
            //已接收的数据长度
            int size = 0;
            while (mSerialPortPutter != null && inputStream != null) {
                synchronized (this) {
                    try {
                        int available = inputStream.available();
                        if (available > 0) {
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
                    // Any byte that is not 0xA5 is skipped. A 0xA5 frame that is incomplete stops
                    // parsing and waits for more data; a 0xA5 byte with a wrong tail is skipped.
                    while (size > 0) {
                        //循环判包头
                        if (buffer[sendSpot] == (byte) 0xA5) {
                            //数据不完整，等待后续数据
                            if (size < 9) {
                                break;
                            }
                            //包尾不对，跳过该包头
                            if (buffer[sendSpot + 8] != (byte) 0x2A) {
                                // Moving by one byte lets a later 0xA5 inside the rejected span
                                // start a frame.
                                size--;
                                sendSpot++;
                                continue;
                            }
                            int packetSize = 9;
                            byte[] oneBytes = new byte[packetSize];
                            //从数据总包中复制数据到新的子包
                            System.arraycopy(buffer, sendSpot, oneBytes, 0, packetSize);
                            handlerSaleData(oneBytes);
                            size = size - packetSize;
                            sendSpot = sendSpot + packetSize;
                            // Each frame is followed by a 20 ms pause, plus 30 ms per pass inside
                            // the lock and 50 ms outside it, so a pass with one frame takes at
                            // least 100 ms.
                            SystemClock.sleep(20);
                        } else {
                            size--;
                            sendSpot++;
                        }
                    }
                    //将数据挪到前面
                    if (size > 0 && sendSpot >= 0) {
                        System.arraycopy(buffer, sendSpot, buffer, 0, size);
                    }
                    SystemClock.sleep(30);
                }
                SystemClock.sleep(50);
            }
            Logger.i("putter data receive thread interrupted...");
            // The reference is cleared on exit even if close was not called, which stops
            // sendCmdToPort from writing.
            mSerialPortPutter = null;
        }
    }

    private void handlerSaleData(byte[] data) {
        synchronized (object) {
            // Only the low four bits of bytes 2 to 5 are kept; e.g. 0x11, 0x10, 0x01 and 0x00 give
            // "1|0|1|0".
            String value = (data[2] & 0x0F) + "|" + (data[3] & 0x0F) + "|" + (data[4] & 0x0F) + "|" + (data[5] & 0x0F);
            handlerResultFormPort(value);
        }
    }

    private void handlerResultFormPort(String value) {
        CmdResultEntity cmdResultEntity = new CmdResultEntity();
        cmdResultEntity.setValue(value);
        // Status frames are reported under code 22030111.
        cmdResultEntity.setFunc_code(22030111);
        cmdResultEntity.setDesc("推杆状态");

        //回调推杆状态
        saleDataCallback(cmdResultEntity);
    }

    private void saleDataCallback(CmdResultEntity cmdResultEntity) {
        if (null != controlCallBack) {
            // close() clears gson; a frame processed after it is converted with a Gson of its own.
            Gson gson = this.gson == null ? new Gson() : this.gson;
            controlCallBack.onSaleResult(gson.toJson(cmdResultEntity));
        }
    }


    @Override
    public boolean open(String serialPath) {
        gson = new Gson();
        productMode = serialPath;
        if ("ZC-328".equals(serialPath)) {
            // ZC-328 must match exactly, while ZC-339 and rk3588_s match as substrings, and
            // anything else uses /dev/ttyS3. serialPath must not be null, because contains is
            // called on it once the first test fails.
            return openSale("/dev/ttyS4", 9600);
        } else if (serialPath.contains("ZC-339")) {
            return openSale("/dev/ttyZC2", 9600);
        } else if (serialPath.contains("rk3588_s")) {
            return openSale("/dev/ttyS0", 9600);
        } else {
            return openSale("/dev/ttyS3", 9600);
        }
    }

    @Override
    public void sendCmdToPort(String data) {
        // A Gson is created on demand because close sets the shared one to null.
        if (null == gson) gson = new Gson();
        CmdEntity cmdEntity = gson.fromJson(data, CmdEntity.class);
        // Frame layout: 0xAA, 0x01, command byte, four zero bytes, checksum, 0x2A.
        byte[] bytes = new byte[9];
        bytes[0] = (byte) 0xAA;
        bytes[1] = 0x01;

        bytes[8] = (byte) 0x2A;
        int index = cmdEntity.getFunc_code();
        // 根据传入的指令获取对应的字节码
        switch (index) {
            case 3:
                bytes[2] = (byte) (cmdEntity.getStatus() == 0 ? 0xB8 : 0xA8);
                break;
            case 1:
                bytes[2] = (byte) (cmdEntity.getStatus() == 0 ? 0xB2 : 0xA2);
                break;
            case 2:
                bytes[2] = (byte) (cmdEntity.getStatus() == 0 ? 0xB4 : 0xA4);
                break;
            case 0:
                bytes[2] = (byte) (cmdEntity.getStatus() == 0 ? 0xB1 : 0xA1);
                break;
        }

        //校验和
        for (int i = 0; i < 7; i++) {
            // The checksum is the sum of bytes 0 to 6, kept to its low 8 bits by the narrowing to
            // byte; e.g. AA 01 B1 sums to 0x15C and is stored as 0x5C.
            bytes[7] += bytes[i];
        }
        Logger.i("putter send bytes: " + DataConvertUtil.byte2HexStr(bytes, true));
        sendCmdToPort(bytes);
    }

    @Override
    public void sendCmdToPort(byte[] data) {
        // Before open or after close the port is null and the frame is not written; an IOException
        // is printed and not rethrown.
        if (mSerialPortPutter != null) {
            try {
                java.io.OutputStream mOutputStream = mSerialPortPutter.getOutputStream();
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
        this.controlCallBack = callBack;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    /**
     * Closes the port and drops the reference. The reader thread stops once it sees
     * mSerialPortPutter as null.
     */
    @Override
    public boolean close() {
        if (mPutterReceiverThread != null) {
            mPutterReceiverThread.interrupt();
            mPutterReceiverThread = null;
        }

        gson = null;
        if (mSerialPortPutter != null) {
            mSerialPortPutter.closeSerial();
        }
        mSerialPortPutter = null;
        Logger.i("vending machine comm port closed");

        return true;
    }

    @Override
    public boolean detectSerialIsNormal() {
        return false;
    }

    @Override
    public void updateFirmware(String fileUri) {

    }

    @Override
    public void setWebSocket(WebSocket webSocket) {

    }

}
