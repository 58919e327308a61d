/*
 * Drives a vending-machine control board over a serial port: open picks a device path and baud
 * rate from the product mode, opens the port, starts a receive thread and asks the board for its
 * ID. JSON commands given to sendCmdToPort(String) are numbered from the shared
 * IotConstants.COUNTER, encoded by CmdHelper and written to the port. The receive thread collects
 * bytes in a buffer and cuts out frames that start with 0x7E and whose length comes from
 * CmdHelper.parseLen. Each frame goes to handlerSaleData, which routes it by function code to a
 * handler. Every handler builds a CmdResultEntity that saleDataCallback serializes to JSON for the
 * registered ControlCallBack's onSaleResult.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.MessageEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.util.DataConvertUtil;
import com.caltevex.yyyiotlib.util.ThreadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

public class SaleSerialPort implements ISerialPort {
    public static final String TAG = "SaleSerialPort";
    Context context;
    Gson gson;

    /**
     * Null while closed. The receive loop reads only while this field is non-null, so clearing it
     * in close stops reading.
     */
    private SerialPort mSerialPortSale;
    private Thread mSaleReceiverThread;
    ControlCallBack controlCallBack;
    /**
     * Set by open before openSale runs. openSale dereferences it, so calling openSale first with
     * no mode throws NullPointerException.
     */
    String productMode;

    /**
     * Serial number of the latest command from sendCmdToPort(String). It goes into the frames
     * built for commands, and send and the recruit handler put it in their log lines.
     */
    int send_serial_num = 0;
    /**
     * Last encoded frame, shared by openSale, sendCmdToPort and the lock-style task on a pool
     * thread, so it holds whatever was built most recently.
     */
    byte[] sendBytes = null;
    /**
     * Lock held while one received frame is decoded and dispatched.
     */
    Object object = new Object();


    public SaleSerialPort(Context context) {
        this.context = context;
    }

    /**
     * Returns true only if a port object exists afterwards. Any earlier reference is dropped
     * before the attempt, so an IOException or SecurityException leaves the field null and the
     * result false.
     */
    public boolean openSale(String path, int baudrate) {
        try {
            if (mSerialPortSale != null) {
                mSerialPortSale = null;
            }
            // For one product mode, the library's su path is set before the port is opened.
            if (productMode.equals("rk3588_s")) {
                SerialPort.setSuPath("/system/xbin/su");
            }
            mSerialPortSale = new SerialPort(new File(path), baudrate, 2, 8, 1, 0);

        } catch (IOException e) {
            e.printStackTrace();
            Logger.i("vending machine comm port open failed");
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (mSerialPortSale != null) {
            startSaleReceiveThread();
            Logger.i("vending machine comm port opened normally");
            // On success the board is asked for its ID at serial number 0 with an empty payload.
            // The reply comes back through handlerSaleRecruit to onSaleResult.
            sendBytes = CmdHelper.getInstance().transToRawData(0, -1, (byte) 1, CmdConstants.CommonDataId.SECONDARY_DEVICE_ID, "");
            send(sendBytes);
        }

        return mSerialPortSale != null;
    }

    /**
     * Drops any earlier receiver before starting a new one. The interrupt alone does not end a
     * receiver, whose loop tests only the port field and the stream.
     */
    private void startSaleReceiveThread() {
        if (mSaleReceiverThread != null) {
            mSaleReceiverThread.interrupt();
            mSaleReceiverThread = null;
        }

        mSaleReceiverThread = new SaleReceiveThread();
        mSaleReceiverThread.start();
    }

    /**
     * Decodes the frame with CmdHelper and dispatches on its function code while holding object.
     * Codes -123 and -59 both go to handlerPayValid, -127 and 4 each have their own handler, and
     * any other code is dropped with no callback.
     */
    private void handlerSaleData(byte[] data) {
        synchronized (object) {
            MessageEntity saleEntity = CmdHelper.getInstance().transToReadableData(data);
            byte func_code = saleEntity.getFunc_code();
            switch (func_code) {
                case -127:
                    handlerSaleRecruit(saleEntity);
                    break;
                case -123:
                    handlerPayValid(saleEntity, 0);
                    break;
                case -59:
                    handlerPayValid(saleEntity, 1);
                    break;
                case 4:
                    // ids 6000..6040 are not forwarded as uploads
                    if (!(saleEntity.getIdentify_id() >= 6000 && saleEntity.getIdentify_id() <= 6040)) {
                        handlerSaleUpload(saleEntity);
                    }
                    break;
            }
        }
    }

    /**
     * Reports a vend result. Identify ids 0xEE00, 0xEE03 and 0xEE09 each get a fixed description,
     * and any other id gets an empty one. The result's func_code carries the identify id, while
     * status, value and operate_id are fixed at -1.
     */
    private void handlerPayValid(MessageEntity saleEntity, int id) {
        CmdResultEntity dataEntity = new CmdResultEntity();
        dataEntity.setBox_code(saleEntity.getBox_code());
        String message = "";
        switch (saleEntity.getIdentify_id()) {
            case 0xEE00:
                message = "出货成功";
                break;
            case 0xEE03:
                message = "出货失败";
                break;
            case 0xEE09:
                message = "重复出货";
                break;
        }
        Logger.i("vending machine received data (" + saleEntity.getSerial_num() + ") success " + message);
        dataEntity.setDesc(message);
        dataEntity.setFunc_code(saleEntity.getIdentify_id());
        dataEntity.setStatus(-1);
        dataEntity.setValue("-1");
        dataEntity.setOperate_id(-1);
        saleDataCallback(dataEntity);
    }

    /**
     * Serializes the result to JSON for onSaleResult. With no callback registered the result is
     * dropped, and after close has cleared gson a fresh Gson is built per call.
     */
    private void saleDataCallback(CmdResultEntity dataEntity) {
        if (controlCallBack != null) {
            Gson gson = this.gson == null ? new Gson() : this.gson;
            controlCallBack.onSaleResult(gson.toJson(dataEntity));
        }
    }

    /**
     * Handles the replies to the version and ID queries. NUL characters are stripped from the
     * content before it becomes the value, and only the ID reply gets a description. Other
     * identify ids still produce a callback with value "-1". The log shows send_serial_num, the
     * latest outgoing number, not a number read from the reply.
     */
    private void handlerSaleRecruit(MessageEntity saleEntity) {
        CmdResultEntity dataEntity = new CmdResultEntity();
        dataEntity.setBox_code(saleEntity.getBox_code());
        String value = "-1";
        String desc = "";
        switch (saleEntity.getIdentify_id()) {
            case CmdConstants.CommonDataId.SECONDARY_DEVICE_VERSION_INFO:
                value = saleEntity.getContent().replaceAll("[\0]", "");
                Logger.i("vending machine firmware version: (" + send_serial_num + "): " + value);
                break;
            case CmdConstants.CommonDataId.SECONDARY_DEVICE_ID:
                value = saleEntity.getContent().replaceAll("[\0]", "");
                Logger.i("vending machine control board ID: (" + send_serial_num + "): " + value);
                desc = "售货机ID";
                break;
        }
        dataEntity.setDesc(desc);
        dataEntity.setFunc_code(saleEntity.getIdentify_id());
        dataEntity.setStatus(-1);
        dataEntity.setValue(value);
        dataEntity.setOperate_id(-1);
        saleDataCallback(dataEntity);
    }

    /**
     * Handles function-code-4 frames. For lock-open success or failure the content needs at least
     * two bytes: the value is the first byte, a bar, and the second byte plus 64, so bytes {3, 1}
     * give "3|65". Any other id yields value "-1" with an empty description.
     */
    private void handlerSaleUpload(MessageEntity saleEntity) {
        CmdResultEntity dataEntity = new CmdResultEntity();
        dataEntity.setBox_code(saleEntity.getBox_code());
        String value = "-1";
        String desc = "";
        switch (saleEntity.getIdentify_id()) {
            case CmdConstants.CommonDataId.IOT_STATUS:
                value = IotConstants.IOT_STATUS_INFO;
                break;
            case CmdConstants.ControlId.SINGLE_OPEN_SUCCESS:
            case CmdConstants.ControlId.SINGLE_OPEN_FAIL:
                desc = "开锁状态";
                value = saleEntity.getContent_bytes()[0] + "|" + (saleEntity.getContent_bytes()[1] + 64);
                break;
        }
        dataEntity.setDesc(desc);
        dataEntity.setFunc_code(saleEntity.getIdentify_id());
        dataEntity.setStatus(-1);
        dataEntity.setValue(value);
        dataEntity.setOperate_id(-1);
        saleDataCallback(dataEntity);
    }

    /**
     * Runs on ThreadManager's pool so the 30 ms pauses do not block the caller. Each
     * comma-separated number at position i (from 0) is sent as a little-endian int to id 8001+i,
     * followed by the value 2 to id 8011+i. For "100,200" that means 8001 gets 100, 8011 gets 2,
     * 8002 gets 200 and 8012 gets 2. A non-numeric part throws on the pool thread and stops the
     * remaining writes.
     */
    private void setKhFdLockStyle(String value) {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                String[] split = value.split(",");
                for (int i = 0; i < split.length; i++) {
                    int time = Integer.valueOf(split[i]);
                    sendBytes = CmdHelper.getInstance().transToRawData(send_serial_num, -1, (byte) 2, 8001 + i, DataConvertUtil.intToBytesLittle(time));
                    send(sendBytes);
                    SystemClock.sleep(30);
                    sendBytes = CmdHelper.getInstance().transToRawData(send_serial_num, -1, (byte) 2, 8011 + i, DataConvertUtil.intToBytesLittle(2));
                    send(sendBytes);
                }
            }
        });
    }

    /**
     * send: write bytes to the serial port.
     */
    private void send(byte[] bytes) {
        // Writes are skipped silently while the port is closed. A failed write is only printed, so
        // callers never learn of it.
        if (mSerialPortSale == null) {
            return;
        }
        try {
            mSerialPortSale.getOutputStream().write(bytes);
            Logger.i("vending machine sent data (" + send_serial_num + ") success");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * open serial port
     *
     * @param productMode
     */
    @Override
    public boolean open(String productMode) {
        // A fresh Gson for each open; close sets it back to null.
        gson = new Gson();
        this.productMode = productMode;
        // Modes are checked in order: an exact match first, then substring matches, so a mode
        // matching several patterns takes the first. Anything else opens /dev/ttyS3 at 19200. A
        // null mode throws at the first contains call.
        if ("ZC-328".equals(productMode)) {
            return openSale("/dev/ttyS4", 19200);
        } else if (productMode.contains("ZC-339")) {
            return openSale("/dev/ttyZC2", 19200);
        } else if (productMode.contains("rk3588_s")) {
            return openSale("/dev/ttyS0", 9600);
        } else {
            return openSale("/dev/ttyS3", 19200);
        }
    }

    @Override
    public void sendCmdToPort(String data) {
        // When the previous number has reached CmdConstants.SEND_SERIAL_NUMBER, the counter
        // restarts so the next command gets 1. The counter is static in IotConstants, so any other
        // code that changes it moves these numbers too.
        if (send_serial_num == CmdConstants.SEND_SERIAL_NUMBER) {
            IotConstants.COUNTER.set(0);
        }
        IotConstants.COUNTER.incrementAndGet();
        send_serial_num = IotConstants.COUNTER.get();
        if (gson == null) {
            gson = new Gson();
        }
        // Every call uses up a serial number, even when the func code matches no case below and
        // nothing is sent.
        CmdEntity cmdEntity = gson.fromJson(data, CmdEntity.class);
        switch (cmdEntity.getFunc_code()) {
            // Version and ID queries go out as type 1 with an empty payload, and their replies
            // arrive through handlerSaleRecruit.
            case CmdConstants.CommonDataId.SECONDARY_DEVICE_VERSION_INFO:
            case CmdConstants.CommonDataId.SECONDARY_DEVICE_ID:
                sendBytes = CmdHelper.getInstance().transToRawData(send_serial_num, -1, (byte) 1, cmdEntity.getFunc_code(), "");
                send(sendBytes);
                break;
            case 8000:
                // The value is a comma-separated list that setKhFdLockStyle sends on a pool
                // thread.
                setKhFdLockStyle(cmdEntity.getValue());
                break;
            case CmdConstants.ControlId.SINGLE_OPEN:
                // The value must be "cell|tray" with integers; the bar is escaped because split
                // takes a regex. For example, "3|1" becomes payload {3, 1, 0, 0}. A missing part
                // or a non-number throws out of this method, and values above 127 wrap when cast
                // to byte.
                String[] cellTray = cmdEntity.getValue().split("\\|");
                int cell = Integer.parseInt(cellTray[0]);
                int tray_id =Integer.parseInt(cellTray[1]);
                sendBytes = CmdHelper.getInstance().transToRawData(send_serial_num, -1, (byte) 2, CmdConstants.ControlId.SINGLE_OPEN, new byte[]{(byte) cell, (byte) tray_id, 0, 0});
                send(sendBytes);
                break;
            case CmdConstants.ControlId.OPEN_AUTO_TEST:
                sendBytes = CmdHelper.getInstance().transToRawData(send_serial_num, -1, (byte) 2, CmdConstants.ControlId.OPEN_AUTO_TEST, CmdConstants.LOCK_OPEN_AUTO_TEST);
                send(sendBytes);
                break;
            case 2001:
                // The value must be "row|col". For example, "2|5" gives the 8-byte payload {1, 0,
                // 0, 0, 2, 5, 0, 0}, sent as type 5 under id 2001.
                String[] rowCol = cmdEntity.getValue().split("\\|");
                int row = Integer.parseInt(rowCol[0]);
                int col = Integer.parseInt(rowCol[1]);
                sendBytes = CmdHelper.getInstance().transToRawData(send_serial_num, -1, (byte) 5, 2001, new byte[]{1, 0, 0, 0, (byte) row, (byte) col, 0, 0});
                Logger.i("requesting (" + send_serial_num + ") " + rowCol[0] + " row " + rowCol[1] + " col  unlock");
                send(sendBytes);
                break;
        }
    }

    /**
     * Writes caller-built bytes as they are: no serial number is assigned and nothing is logged.
     * The call is ignored while the port is closed.
     */
    @Override
    public void sendCmdToPort(byte[] data) {
        if (mSerialPortSale == null) {
            return;
        }
        try {
            mSerialPortSale.getOutputStream().write(data);
        } catch (IOException e) {
            e.printStackTrace();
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
        if (mSaleReceiverThread != null) {
            mSaleReceiverThread.interrupt();
            mSaleReceiverThread = null;
        }
        gson = null;
        SerialPort port = mSerialPortSale;
        mSerialPortSale = null;
        if (port != null) {
            port.closeSerial();
        }
        Logger.i("vending machine comm port closed");
        return true;
    }

    /**
     * Polling reader: it checks available(), appends what fits into a 2048-byte buffer and
     * extracts whole frames. It then sleeps 30 ms inside the lock and 50 ms outside it.
     */
    private class SaleReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            // If the port was closed before the thread started running, it ends at once.
            if (mSerialPortSale == null) {
                return;
            }
            // init data buffer;
            InputStream mInputStream = mSerialPortSale.getInputStream();
            byte[] mByteBuffer = new byte[2048];
            int mDataSize = 0;

            // listen data receive and handle;
            while (mSerialPortSale != null && mInputStream != null) {
                // concurrency lock;
                synchronized (this) {
                    // read data from input stream;
                    try {
                        int size = mInputStream.available();
                        if (size > 0) {
                            // Reads are clipped to the free space, so bytes that would overflow a
                            // full buffer stay in the stream for a later pass.
                            if ((size + mDataSize) > mByteBuffer.length) {
                                size = mByteBuffer.length - mDataSize;
                            }

                            mInputStream.read(mByteBuffer, mDataSize, size);
                            mDataSize += size;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // parse packages;
                    int offset = 0;
                    // Parsing waits until at least 10 bytes are buffered; fewer stay in the buffer
                    // for the next read.
                    while (mDataSize >= 10) {
                        // find package header;
                        if (mByteBuffer[offset] != 0x7E) {
                            --mDataSize;
                            ++offset;
                            continue;
                        }

                        // parse package size;
                        int pkgSize = CmdHelper.getInstance().parseLen(mByteBuffer, offset);
                        // A length outside 1..2048 cannot fit the buffer, so all buffered data is
                        // thrown away and scanning starts over with the next read.
                        if (pkgSize <= 0 || pkgSize > 2048) {
                            mDataSize = 0;
                            break;
                        }

                        // check there is a entire pkg in the mByteBuffer;
                        if (mDataSize < pkgSize) {
                            break;
                        }

                        byte[] message = new byte[pkgSize];
                        System.arraycopy(mByteBuffer, offset, message, 0, pkgSize);

                        // handle the message;
                        handlerSaleData(message);

                        // update position and size;
                        mDataSize -= pkgSize;
                        offset += pkgSize;
                    }

                    // move byte not parsed yet into buffer head;
                    if (mDataSize > 0 && offset > 0) {
                        // Shifts the unparsed tail to index 0 so the next read appends after it.
                        // With offset 0 nothing was consumed, so no copy is needed.
                        System.arraycopy(mByteBuffer, offset, mByteBuffer, 0, mDataSize);
                    }

                    SystemClock.sleep(30);
                }
                SystemClock.sleep(50);
            }
            Logger.i("vending machine data receive thread interrupted...");
            // The loop exits once the port field is null or there is no stream, and the field is
            // cleared here as well.
            mSerialPortSale = null;
        }
    }

    @Override
    public boolean detectSerialIsNormal() {
        return false;
    }

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {

    }

    @Override
    public void setWebSocket(WebSocket webSocket) {

    }

    @Override
    public void updateFirmware(String path) {

    }
}
