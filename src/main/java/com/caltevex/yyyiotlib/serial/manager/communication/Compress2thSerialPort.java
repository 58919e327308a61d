/*
 * Drives a serial device at 115200 baud: openScanner opens the port and starts ScanReceiveThread,
 * which polls the input stream and cuts out frames whose first byte is the bitwise complement of
 * the second. Each frame goes to handlerScanData, where transToAndroidReadableData and
 * setOtherValues turn it into a CmdResultEntity that is sent as JSON to the ControlCallBack.
 * updateFirmwareForCompress streams a .bin file on a pool thread as a 0x23 start command followed
 * by one 0x24 packet per file chunk. The two threads share responseACK, the frame counters,
 * send_address, send_length, SECTOR_SIZE and packetCount; the reader updates them from device
 * replies and the upgrade loop polls them between sleeps.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.ICompressSerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.util.DataConvertUtil;
import com.caltevex.yyyiotlib.util.ThreadManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

/**
 * 第二代压缩机电机串口管理类，通过独立线程异步读取串口数据
 */
public class Compress2thSerialPort implements ICompressSerialPort {
    public static final String TAG = "Compress2thSerialPort";
    Gson gson;
    int lastRecDistanceValue = 0;//最后一次获取到的距离值
    //距离获取不一致时重试次数
    private int retryDistanceCount = 2;

    Context context;

    ControlCallBack controlCallBack;

    private SerialPort mScanSerialPort;  //扫码头串口
    private Thread mScanReceiverThread;  //扫码头读串口线程

    //获取固件版本信息
    private String updateTime = "";
    private String updateConfigs = "";

    //数据处理同步锁
    public final Object object = new Object();

    private int fwVer = 0;

    public Compress2thSerialPort(Context context) {
        this.context = context;
    }

    /**
     * 设置重试次数
     */
    public void setRetryDistanceCount(int count) {
        retryDistanceCount = count;
    }

    public void setLastRecDistanceValue(int lastRecDistanceValue) {
        this.lastRecDistanceValue = lastRecDistanceValue;
    }

    public int getLastRecDistanceValue() {
        return lastRecDistanceValue;
    }

    /**
     * 打开扫码头串口，并启动
     *
     * @param port     设备文件
     * @param baudRate 波特率
     * @return 扫码头串口状态
     */
    public boolean openScanner(String port, int baudRate) {
        try {
            if (mScanSerialPort != null) {
                mScanSerialPort = null;
            }
            // If the SerialPort constructor throws, mScanSerialPort stays null, so no reader
            // thread starts and false is returned.
            mScanSerialPort = new SerialPort(new File(port), baudRate, 0, 8, 1, 0);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.i("[System] Serial port have open fail");
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (mScanSerialPort != null) {
            Logger.i("[System] Serial port have open success");
            startSaleReceiveThread();
        }

        return mScanSerialPort != null;
    }


    /**
     * 启动扫码头读串口线程
     */
    private void startSaleReceiveThread() {
        // The reader's loop ends only when mScanSerialPort or its stream is null, so it is the
        // nulling in close, not this interrupt, that makes a reader leave its loop.
        if (mScanReceiverThread != null) {
            mScanReceiverThread.interrupt();
            mScanReceiverThread = null;
        }

        mScanReceiverThread = new ScanReceiveThread();
        mScanReceiverThread.start();
    }

    @Override
    public void updateFirmwareBySdk(String firmwareNum) {
        // Reports the given firmware number to the callback as a result with function code
        // 20230908 and no frame data.
        CmdResultEntity mResult = new CmdResultEntity();
        mResult.setFunc_code(20230908);
        mResult.setValue(firmwareNum);
        scanDataCallback(mResult);
    }


    private void handlerScanData(byte[] readBuffer) {
        // Parsing and the callback run while holding the lock object.
        synchronized (object) {
            CmdResultEntity mResult = transToAndroidReadableData(readBuffer);
            if (mResult == null) {
                return;
            }
            // For a 14-byte 0x24 frame, setOtherValues forces status 1, so responseACK becomes 0,
            // equal to ACK; the start-command loop in updateFirmwareForCompress waits for exactly
            // this.
            if (mResult.getFunc_code() == 0x24) {
                //写入过程回执指令
                responseACK = (byte) (mResult.getStatus() == 1 ? 0 : -1);
            }
            scanDataCallback(mResult);
        }
    }

    /**
     * 解析输出结果
     *
     * @param readBuffer
     * @return
     */
    public CmdResultEntity transToAndroidReadableData(byte[] readBuffer) {
        // Frame layout used here: byte 4 is the function code and byte 5 the status, raw_data is
        // the whole frame as hex and box_code is always 1; the default branch of setOtherValues
        // also reads byte 8.
        CmdResultEntity mResult = new CmdResultEntity();
        mResult.setStatus(readBuffer[5]);
        String mHexString = DataConvertUtil.byte2HexStr(readBuffer, false);
        mResult.setRaw_data(mHexString);

        mResult.setFunc_code(readBuffer[4]);

        mResult.setBox_code(1);

        setOtherValues(readBuffer, mResult);
        return mResult;
    }


    public int getFwVer() {
        return fwVer;
    }

    /**
     * 设置部分特殊值
     *
     * @param readBuffer
     * @param mResult
     */
    private void setOtherValues(byte[] readBuffer, CmdResultEntity mResult) {
        // Fills the value according to the function code; 0xBB gets none and is later dropped by
        // scanDataCallback.
        switch (readBuffer[4]) {
            //0xBB指令不设置返回值
            case (byte) 0xBB:
                break;
            case (byte) 0x24: //固件升级数据包请求指令
                // Only a 14-byte request is used: bytes 8-11 are the requested address and bytes
                // 12-13 the packet length, both stored so the next 0x24 packet echoes them back.
                if (readBuffer.length == 14) {
                    mResult.setStatus(0x01);
                    System.arraycopy(readBuffer, 8, send_address, 0, 4);
                    System.arraycopy(readBuffer, 12, send_length, 0, 2);
                    // The device's requested length replaces SECTOR_SIZE, which the upgrade loop
                    // uses for its payload size.
                    SECTOR_SIZE = DataConvertUtil.bytesToInt(send_length[1], send_length[0]);
                    /**
                     * 升级数据包编号是从1开始的。
                     */
                    int addc = DataConvertUtil.bytesToIntLittle(readBuffer, 8);
                    // The frame number comes from the address, e.g. address 1024 with SECTOR_SIZE
                    // 512 gives 1024/512 + 1 = 3; getting the same number as the last sent packet
                    // sets isCurReceiveFrameEqLast, which makes the upgrade loop resend.
                    curUploadFileFrameNo = (addc / SECTOR_SIZE) + 1;
                    if (curUploadFileFrameNo == lastUploadFileFrameNo) {
                        isCurReceiveFrameEqLast = true;
                    }
                    String leftValue = curUploadFileFrameNo + "|" + packetCount;
                    Logger.i("[System]firmware upgrade-upgrade data packet request:" + leftValue);
                    mResult.setValue(leftValue);
                }
                break;
            case (byte) 0x25: //固件升级数据包请求指令
                Logger.i("[System]firmware upgrade-upgrade data packet request 0x25:" + DataConvertUtil.byte2HexStr(readBuffer, true));

                /**
                 * ①0x00非法数据，比如非递增数据
                 * ②0x01状态成功，正确接收。
                 * ③0x02状态错误。缺包等
                 */
                //成功
                if (readBuffer[8] == 0x01) {
                    // Status 0x01 in byte 8 advances curUploadFileFrameNo, which ends the upgrade
                    // loop's wait for this packet; 0x02 reports ERROR, and other statuses leave
                    // the value unset.
                    curUploadFileFrameNo = curUploadFileFrameNo + 1;
                    //成功，不响应
                    mResult.setValue("");
                }

                //其他状态返回升级失败结果
                if (readBuffer[8] == 0x02) {
                    mResult.setValue("ERROR");
                }
                break;
            default:
                // Other codes report byte 8 as a signed decimal string, e.g. 0xFF becomes "-1".
                String status = (int) readBuffer[8] + "";
                mResult.setValue(status);
                break;
        }
    }

    /**
     * 扫码数据回调
     *
     * @param data
     */
    private void scanDataCallback(CmdResultEntity data) {
        // Null and 0xBB results are not forwarded; a new Gson is used when open has not set one or
        // close cleared it.
        if (data == null) {
            return;
        }
        //0xBB指令不回调
        if (data.getFunc_code() == (byte) 0xBB) {
            return;
        }
        if (controlCallBack != null) {
            Gson gson = this.gson == null ? new Gson() : this.gson;
            controlCallBack.onResult(gson.toJson(data));
        }
    }

    //设置响应结果
    private byte ACK = 0;
    /**
     * Starts at -1, becomes 0 (ACK) on a successful 0x24 receipt, and is reset to -1 by the start
     * loop once used.
     */
    private byte responseACK = -1;

    //升级过程：编号
    int curUploadFileFrameNo = 0;
    //上一次发送的包编号
    int lastUploadFileFrameNo = 0;
    //当前写入时，最后一帧
    boolean isCurReceiveFrameEqLast = false;

    /**
     * Chunk size in use until a 0x24 request from the device supplies one.
     */
    private int SECTOR_SIZE = 512;
    /**
     * Number of start-command attempts before the upgrade is reported as failed.
     */
    private int MAX_ERRORS = 10;

    public void updateFirmwareForCompress(String path) {
        // Runs on the thread pool so the 1 s and 600 ms sleeps below don't block the caller; any
        // exception is printed and ends the upgrade.
        ThreadManager.getThreadPollProxy().execute(() -> {
            try {
                DataInputStream dataInputStream = new DataInputStream(new FileInputStream(path));
                // available() is taken as the file size; files under 5120 bytes are ignored
                // without any callback.
                int totalSize = dataInputStream.available();
                if (totalSize < 1024 * 5) {
                    return;
                }

                boolean sendSuccess = false;
                int count = 0;
                // Sends the 0x23 start command with the little-endian size, waits 1 s and checks
                // whether the reader set responseACK meanwhile; after MAX_ERRORS (10) misses it
                // reports status -1 with function code 2023092701 and stops.
                while (count < MAX_ERRORS) {
                    byte[] sizeArray = DataConvertUtil.intToBytesLittle(totalSize);
                    //开始写入
                    byte[] binStartCmd = CmdHelper.getInstance().transToStm32CmdData2((byte) 0x23, 7, sizeArray);
                    Logger.e("[System]firmware upgrade data: " + DataConvertUtil.byte2HexStr(binStartCmd, true));
                    sendCmdToPort(binStartCmd);
                    SystemClock.sleep(1000);
                    if (responseACK == ACK) {
                        // Counts whole chunks only; a partial last chunk is added below, e.g.
                        // 10000 bytes at 512 gives 19, then 20.
                        packetCount = totalSize / SECTOR_SIZE;
                        responseACK = -1;
                        // The frame number the device asked for at start becomes the baseline for
                        // spotting its next request.
                        lastUploadFileFrameNo = curUploadFileFrameNo;
                        sendSuccess = true;
                        break;
                    } else {
                        count++;
                        if (count == MAX_ERRORS) {
                            Logger.e("[System]firmware upgrade-start command send failed");
                            CmdResultEntity mResult = new CmdResultEntity();
                            mResult.setStatus(-1);
                            mResult.setFunc_code(2023092701);
                            scanDataCallback(mResult);
                            sendCmdToPort(new byte[]{});
                            return;
                        }
                    }
                }
                //发送成功后，准备发送文件Bin内容
                if (sendSuccess) {
                    Logger.i("[System]firmware upgrade-start sending file");

                    byte[] readBuffer = new byte[SECTOR_SIZE];

                    //计数
                    int row = 0, writeCount = 0;
                    if (totalSize % SECTOR_SIZE > 0) {
                        packetCount = packetCount + 1;
                    }
                    //循环读取文件内容
                    while ((row = dataInputStream.read(readBuffer)) > 0) {
                        writeCount = writeCount + 1;
                        if (row < SECTOR_SIZE) {
                            Logger.e("[System]firmware upgrade-file data read length less than " + SECTOR_SIZE + " bytes");
                        }
                        Logger.e("[System]firmware upgrade-current packet size(" + writeCount + "): " + row + " firmware size:" + totalSize);

                        // Cleared per packet so only a repeat request for this packet triggers
                        // resends.
                        isCurReceiveFrameEqLast = false;
                        // The payload is always 6 + SECTOR_SIZE bytes, so a short last chunk is
                        // followed by zeros because readBuffer is reallocated on each pass.
                        int payloadLength = 4 + 2 + SECTOR_SIZE; //4位起始地址，2位数据长度 + 要传输的帧数据
                        byte[] payload = new byte[payloadLength];
                        //起始地址
                        System.arraycopy(send_address, 0, payload, 0, 4);
                        //数据长度
                        System.arraycopy(send_length, 0, payload, 4, 2);
                        System.arraycopy(readBuffer, 0, payload, 6, row);
                        //发送升级数据包
                        byte[] fwUpdate = CmdHelper.getInstance().transToStm32CmdData2((byte) 0x24, 8, payload);
                        String text = DataConvertUtil.byte2HexStr(fwUpdate, true);
                        Logger.e("[System]firmware upgrade data: " + text);
                        sendCmdToPort(fwUpdate);
                        int tryNum = 0;
                        // Polls every 600 ms up to 15 times (about 9 s) until the reader changes
                        // curUploadFileFrameNo; once the device re-requests the same frame, the
                        // packet is resent on every later poll.
                        do {
                            tryNum = tryNum + 1;
                            SystemClock.sleep(600);
                            if (isCurReceiveFrameEqLast) {
                                Logger.e("[System]firmware upgrade data(resend): " + text);
                                sendCmdToPort(fwUpdate);
                            }
                        } while (tryNum != 15 && curUploadFileFrameNo == lastUploadFileFrameNo);
                        // count now holds this packet's poll count, which the final completion
                        // check compares with MAX_ERRORS.
                        count = tryNum;

                        //15次内未收到回执则失败
                        if (curUploadFileFrameNo == lastUploadFileFrameNo && curUploadFileFrameNo < packetCount) {
                            Logger.e("[System]upgrade file send failed");
                            CmdResultEntity mResult = new CmdResultEntity();
                            mResult.setStatus(-1);
                            mResult.setFunc_code(2023092702);
                            scanDataCallback(mResult);
                            sendCmdToPort(new byte[]{});
                            break;
                        }
                        //每次读取完清空readBuffer数据
                        readBuffer = new byte[SECTOR_SIZE];
                        // The new frame number becomes the baseline for the next packet.
                        lastUploadFileFrameNo = curUploadFileFrameNo;
                    }
                }

                //10次以内成功，发送完成
                if (count < MAX_ERRORS) {
                    Logger.e("[System]firmware upgrade-upgrade file send complete");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    //升级文件总包数
    int packetCount = 0;
    private byte[] send_address = new byte[4];
    private byte[] send_length = new byte[2];


    @Override
    public boolean open(String path) {
        gson = new Gson();
        if ("".equals(path)) {
            // Both branches open the given path at 115200 baud.
            return openScanner("", 115200);
        } else {
            return openScanner(path, 115200);
        }
    }

    @Override
    public void sendCmdToPort(String cmd) {
        if (gson == null) {
            gson = new Gson();
        }
        CmdEntity cmdEntity = gson.fromJson(cmd, CmdEntity.class);
    }

    @Override
    public void updateFirmware(String path) {
        // Only paths ending in "bin" start an upgrade; others are ignored.
        if (path.endsWith("bin")) {
            updateFirmwareForCompress(path);
        }
    }

    public void sendCmdToPort(byte[] cmd) {
        // Write errors are only printed and a null port is only logged, so the caller gets no
        // error.
        if (mScanSerialPort != null) {
            try {
                //发送数据到扫码头
                mScanSerialPort.getOutputStream().write(cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.i("[system]sdk Serial port object is null");
        }
    }

    public boolean detectSerialIsNormal() {
        return mScanSerialPort != null && mScanSerialPort.getOutputStream() != null;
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
        // Nulling mScanSerialPort below is what makes ScanReceiveThread leave its loop; gson is
        // cleared so the next open creates a new one.
        if (mScanReceiverThread != null) {
            mScanReceiverThread.interrupt();
            mScanReceiverThread = null;
        }

        gson = null;

        if (mScanSerialPort != null) {
            mScanSerialPort.closeSerial();
        }
        mScanSerialPort = null;
        Logger.i("[Solar Bin] Serial have closed");
        return true;
    }

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {
    }

    @Override
    public void setWebSocket(WebSocket socket) {
    }

    /**
     * 扫码头读串口线程
     */
    private class ScanReceiveThread extends Thread {
        /**
         * size 8 is the per-frame overhead added to the parsed data length to get the full frame
         * length.
         */
        int position = 0;
        int dataSize = 0;
        int len = 0;
        int size = 8;

        @Override
        public void run() {
            super.run();
            // Bytes build up in a 512-byte buffer across polls; readBytesCount is the number of
            // unparsed bytes at its start.
            byte[] readBuffer = new byte[512];
            int readBytesCount = 0;
            InputStream inputStream = null;
            if (mScanSerialPort == null) {
                return;
            }
            inputStream = mScanSerialPort.getInputStream();
            while (true) {
                if (mScanSerialPort == null || inputStream == null) {
                    break;
                }
                synchronized (this) {
                    try {
                        int available = inputStream.available();
                        if (available > 0) {
                            // 可读的长度超出缓冲区剩余空间时，只读取剩余空间大小
                            if (available > (readBuffer.length - readBytesCount)) {
                                available = readBuffer.length - readBytesCount;
                            }
                            // 读取内容并赋值
                            inputStream.read(readBuffer, readBytesCount, available);
                            readBytesCount += available;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    position = 0;
                    // Scans while more than 8 bytes are buffered; a header is valid when ~b0
                    // equals b1, e.g. 0x55 then 0xAA, and the frame length is 8 plus the length
                    // parsed from position+5.
                    while (readBytesCount > size) {
                        if (~readBuffer[position] == readBuffer[position + 1]) {
                            //第一位取反等于第二位，则为有效帧头
                            dataSize = CmdHelper.getInstance().parseLen(readBuffer, position + 5);
                            len = size + dataSize;

                            //超出缓存大小
                            if (len > 512) {
                                position = 0;
                                readBytesCount = 0;
                                break;
                            }

                            //不够一帧，继续读取
                            if (readBytesCount < len) {
                                // A partial frame ends the scan; its bytes are kept from position
                                // on and wait for more input.
                                break;
                            }

                            //获取对应数据（包括包头，校验和包尾）
                            byte[] scanResultCommand = new byte[len];
                            //将有效buffer数据赋值到data
                            System.arraycopy(readBuffer, position, scanResultCommand, 0, len);
                            //扫码结果回调
                            handlerScanData(scanResultCommand);

                            //清除当前的数据
                            readBytesCount -= len;
                            //重置位移
                            position += len;
                            SystemClock.sleep(5);
                        } else {
                            //将{指针}向后移动
                            position++;
                            //将当前可读长度减１
                            readBytesCount--;
                        }
                    }

                    // Moves the unparsed bytes to the buffer start so the next read appends after
                    // them.
                    if (readBytesCount > 0 && position > 0) {
                        //最后将左移后的byte数据填充到buffer中
                        System.arraycopy(readBuffer, position, readBuffer, 0, readBytesCount);
                    }
                }
                // Short pause between polls, since available() does not block.
                SystemClock.sleep(2);
            }

            // Reached only when the port or stream is null, e.g. after close.
            Logger.i("[Solar Bin] Serial port have been unconnected");
            mScanSerialPort = null;
        }
    }
}
