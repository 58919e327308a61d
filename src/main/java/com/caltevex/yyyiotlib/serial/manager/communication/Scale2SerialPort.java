/*
 * Reads weights from a scale over a serial port whose path and baud rate come from the static
 * ControlManagerScaleImpl.scaleType. A receive thread appends incoming bytes to a buffer. When
 * nothing is waiting and ScaleCmdHelper.flagWeighting is set, it sends ScaleCmdHelper.GetWeightCmd
 * at most once a second. Frames are cut out in one of two ways: as fixed 12-byte frames from 0x02
 * with 0x03 at index 11, or, for the FLH type, from 0x01 with the byte at index 2 plus 5 giving
 * the size. Each frame is decoded by ScaleCmdHelper and becomes a CmdResultEntity that
 * dataCallback sends as JSON to onResult. String commands are ignored, and raw bytes go straight
 * to the port.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.MessageEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.ControlManagerScaleImpl;
import com.caltevex.yyyiotlib.serial.manager.ScaleCmdHelper;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

public class Scale2SerialPort implements ISerialPort {
    public static final String TAG = "Scale2SerialPort";
    Context context;
    Gson gson;

    /**
     * Null while closed; the receive loop reads only while this is set.
     */
    private SerialPort mSerialPort;
    private Thread mSaleReceiverThread;
    ControlCallBack controlCallBack;

    int send_serial_num = 0;
    /**
     * Time of the last weight request, kept by isFastSendData.
     */
    private long lastSendTime = 0;
    /**
     * Lock held while one frame is decoded and handled.
     */
    Object object = new Object();

    public Scale2SerialPort(Context context) {
        this.context = context;
    }

    /**
     * Returns true only if the port opened. Errors are printed and leave the field null, because
     * the old reference is dropped first. Nothing is sent here; weight requests come from the
     * receive loop.
     */
    public boolean open(String path, int baudrate) {
        try {
            if (mSerialPort != null) {
                mSerialPort = null;
            }
            mSerialPort = new SerialPort(new File(path), baudrate, 1, 8, 1, 0);

        } catch (IOException e) {
            e.printStackTrace();
            Logger.i("scale #2 comm port open failed");
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (mSerialPort != null) {
            startSaleReceiveThread();
        }

        return mSerialPort != null;
    }

    /**
     * Drops any earlier receiver, whose loop ends on the interrupt, before starting a new one.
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
     * Returns false, and records the time, only when more than 1000 ms have passed since the last
     * recorded time. After a request at time 0, calls at 600 and 1200 ms return true and false.
     * Since lastSendTime starts at 0, the first call returns false.
     */
    private boolean isFastSendData() {
        long nowDate = System.currentTimeMillis();
        if (nowDate - lastSendTime > 1000) {
            lastSendTime = nowDate;
            return false;
        }
        return true;
    }

    /*
     * 处理接收到数据
     * */
    private void handlerWeightData(byte[] data) {
        // The scale type is read for each frame, so changing it while the port is open changes how
        // later frames are handled.
        synchronized (object) {
            MessageEntity messageEntity = ScaleCmdHelper.getInstance().transToReadableData(data);
            if ("FLH".equals(ControlManagerScaleImpl.scaleType)) {
                handlerResultFormPort2(messageEntity);
            } else {
                handlerResultFormPort(messageEntity);
            }
        }
    }

    /**
     * Passes the decoded content on unchanged under a fixed func code and description.
     */
    private void handlerResultFormPort(MessageEntity cmdEntity) {
        if (cmdEntity == null) { // the frame failed its check
            return;
        }
        CmdResultEntity dataEntity = new CmdResultEntity();
        dataEntity.setValue(cmdEntity.getContent());
        dataEntity.setFunc_code(21101617);
        dataEntity.setDesc("KYYYL2");
        dataCallback(dataEntity);
    }

    /**
     * In the weight branch, DataConvertUtil.bytesToIntBig2 reads the weight from index 3. The
     * content string set first is then replaced by that weight, so only the number goes out under
     * REAL_WEIGHT. Other frames are logged as hex, and frames without content bytes are dropped.
     */
    private void handlerResultFormPort2(MessageEntity cmdEntity) {
        if (cmdEntity.getContent_bytes() != null) {//0x04 重量数据
            if (cmdEntity.getContent_bytes()[1] == 0x04) {
                int weight = DataConvertUtil.bytesToIntBig2(cmdEntity.getContent_bytes(), 3);
                CmdResultEntity dataEntity = new CmdResultEntity();
                dataEntity.setValue(cmdEntity.getContent());
                dataEntity.setFunc_code(CmdConstants.AndroidDirect.REAL_WEIGHT);
                dataEntity.setValue(weight + "");
                dataEntity.setDesc("称重");
                dataCallback(dataEntity);
            } else {
                Logger.i("[Scale Data] " + DataConvertUtil.byte2HexStr(cmdEntity.getContent_bytes(), true));
            }

        }
    }

    /**
     * Sends JSON to onResult rather than onSaleResult. With no callback the result is dropped, and
     * after close a new Gson is built per call.
     */
    private void dataCallback(CmdResultEntity dataEntity) {
        if (controlCallBack != null) {
            Gson gson = this.gson == null ? new Gson() : this.gson;
            controlCallBack.onResult(gson.toJson(dataEntity));
        }
    }

    /**
     * send: write bytes to the serial port.
     */
    private void send(byte[] bytes) {
        // Skipped while closed; write errors are only printed.
        if (mSerialPort == null) {
            return;
        }

        try {
            mSerialPort.getOutputStream().write(bytes);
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
        // productMode is not read. KL and YH use /dev/ttyS1 with their own baud rates, and FLH
        // uses /dev/ttyS3 with its rate. Any other type, null included, opens /dev/ttyS3 at the YH
        // rate.
        gson = new Gson();
        if ("KL".equals(ControlManagerScaleImpl.scaleType)) {
            return open("/dev/ttyS1", ControlManagerScaleImpl.KL_BAUD_RATE);
        } else if ("YH".equals(ControlManagerScaleImpl.scaleType)) {
            return open("/dev/ttyS1", ControlManagerScaleImpl.YH_BAUD_RATE);
        } else if ("FLH".equals(ControlManagerScaleImpl.scaleType)) {
            return open("/dev/ttyS3", ControlManagerScaleImpl.FLH_BAUD_RATE);
        } else {
            return open("/dev/ttyS3", ControlManagerScaleImpl.YH_BAUD_RATE);
        }
    }

    @Override
    public void sendCmdToPort(String data) {

    }

    @Override
    public void sendCmdToPort(byte[] data) {
        // Ignored while closed; failures are only printed.
        if (mSerialPort == null) {
            return;
        }
        try {
            mSerialPort.getOutputStream().write(data);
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

    /**
     * Interrupts the receiver first, so on exit it leaves the port field alone; then it closes and
     * clears the port. Returns true every time.
     */
    @Override
    public boolean close() {
        if (mSaleReceiverThread != null) {
            mSaleReceiverThread.interrupt();
            mSaleReceiverThread = null;
        }
        gson = null;
        if (mSerialPort != null) {
            mSerialPort.closeSerial();
        }
        mSerialPort = null;
        Logger.i("vending machine comm port closed");
        return true;
    }

    /**
     * Polls every 2 ms: it reads what is available, or sends a weight request when idle, then
     * extracts whole frames while holding the thread's own monitor.
     */
    private class SaleReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            if (mSerialPort == null) {
                return;
            }
            // init data buffer;
            InputStream mInputStream = mSerialPort.getInputStream();
            byte[] mByteBuffer = new byte[2048];
            int mDataSize = 0;

            // listen data receive and handle;
            while (!isInterrupted() && mSerialPort != null && mInputStream != null) {
                // concurrency lock;
                synchronized (this) {
                    // read data from input stream;
                    try {
                        int size = mInputStream.available();
                        if (size > 0) {
                            // Reads are clipped to the free buffer space; the rest stays in the
                            // stream.
                            if ((size + mDataSize) > mByteBuffer.length) {
                                size = mByteBuffer.length - mDataSize;
                            }

                            mInputStream.read(mByteBuffer, mDataSize, size);
                            mDataSize += size;
                        } else {
                            // no incoming data: poll the weight at most once a second
                            if (!isFastSendData() && ScaleCmdHelper.flagWeighting) {
                                send(ScaleCmdHelper.GetWeightCmd);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // parse packages;
                    int offset = 0;
                    while (mDataSize > 0) {
                        // The header byte and the frame rule depend on the scale type, which is
                        // read again for each frame.
                        byte header = 0x02;
                        if ("FLH".equals(ControlManagerScaleImpl.scaleType)) {
                            header = 1;
                        }
                        // find package header;
                        if (mByteBuffer[offset] != header) {
                            --mDataSize;
                            ++offset;
                            continue;
                        }
                        // Non-FLH frames are always 12 bytes.
                        int pkgSize = 12;
                        if ("FLH".equals(ControlManagerScaleImpl.scaleType)) {
                            // parse package size;
                            if (mDataSize < 3) {
                                break;
                            }
                            // The length byte plus 5 is the whole frame: a length byte of 7 gives
                            // 12 bytes, and 0xFF gives 260, which still fits the 2048-byte buffer.
                            pkgSize = (mByteBuffer[offset + 2] & 0xFF) + 5;
                            // check there is a entire pkg in the mByteBuffer;
                            if (mDataSize < pkgSize) {
                                break;
                            }
                        } else {
                            // check there is a entire pkg in the mByteBuffer;
                            if (mDataSize < 12) {
                                break;
                            }
                            // a header whose frame does not end in 0x03 is skipped
                            if (mByteBuffer[offset + 11] != 0x03) {
                                --mDataSize;
                                ++offset;
                                continue;
                            }
                        }

                        byte[] message = new byte[pkgSize];
                        System.arraycopy(mByteBuffer, offset, message, 0, pkgSize);

                        // handle the message;
                        handlerWeightData(message);

                        // update position and size;
                        mDataSize -= pkgSize;
                        offset += pkgSize;
                        // Pauses 20 ms after each handled frame, so several buffered frames are
                        // handled with gaps between them.
                        SystemClock.sleep(20);
                    }

                    // move byte not parsed yet into buffer head;
                    if (mDataSize > 0 && offset >= 0) {
                        System.arraycopy(mByteBuffer, offset, mByteBuffer, 0, mDataSize);
                    }
                }
                SystemClock.sleep(2);
            }
            Logger.i("scale #2 data receive thread interrupted...");
            // An interrupted thread leaves the field alone, so the field stays under the control
            // of close or a newer open.
            if (!isInterrupted()) {
                mSerialPort = null;
            }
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
