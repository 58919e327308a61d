/*
 * Runs a serial link to a compressor board and firmware uploads over that link. openScanner starts
 * a receiver thread that cuts frames out of the byte stream and checks their CRC. Each frame is
 * decoded by the function code at byte 4 into a CmdResultEntity, which reaches the registered
 * ControlCallBack as JSON. Outgoing JSON commands become payload bytes, are framed by CmdHelper
 * and are written to the port. The firmware upload runs on a pool thread and learns of progress
 * only from fields the receiver thread sets (responseACK, curUploadFileFrameNo, SECTOR_SIZE,
 * send_address, send_length), so the port must be open before an upload starts.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.CompressMotorStateEntity;
import com.caltevex.yyyiotlib.serial.ICompressSerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.util.Crc16Utils;
import com.caltevex.yyyiotlib.util.DataConvertUtil;
import com.caltevex.yyyiotlib.util.ThreadManager;
import com.caltevex.yyyiotlib.websocket.WebSocketHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import okhttp3.WebSocket;

/**
 * 压缩案板相关指令收发实现
 * Func: 按功能号分摊数据；
 */
public class CompressSerialPort implements ICompressSerialPort {
    public static final String TAG = "CompressSerialPort";

    /**
     * 上位机收取板子串口数据
     */
    private Thread mScanReceiverThread;

    /**
     * 上位机管理板子串口数据
     */
    private SerialPort mScanSerialPort;
    /**
     * Held only so that a device-info (0xBA) reply can start the WebSocket connection.
     */
    Context context;
    public CompressSerialPort(Context context) {
        this.context = context;
    }

    /**
     * 串口解析成功执行 setReceiveCallBack 返回到调用方
     */
    ControlCallBack controlCallBack;

    /**
     * 用于距离判断
     */
    int lastRecDistanceValue = 0;

    /**
     * 用于串口线程同步阻塞
     */
    public final Object object = new Object();

    /**
     * The receiver thread sets responseACK from each 0xBC reply: status 0x01 becomes ACK (0x00)
     * and anything else becomes 0xFF. The upload thread polls it and resets it to 0xFF after a
     * match. Its starting value of -1 is the same byte as 0xFF, so no ACK is seen until a reply
     * arrives.
     */
    private byte ACK = 0x00;
    private byte responseACK = -1;

    /**
     * Defaults to 512 and is replaced by the sector size in a 14-byte 0xBC reply. It sizes each
     * upload packet and drives the packet count.
     */
    private int SECTOR_SIZE = 512;
    /**
     * Caps the handshake retries. The per-frame resend loop compares against the literal 10
     * instead.
     */
    private int MAX_ERRORS  = 10;
    /**
     * Copied from the latest 14-byte 0xBC reply and placed at the front of every firmware data
     * packet.
     */
    private byte[] send_address = new byte[4];
    private byte[] send_length  = new byte[2];
    /**
     * Number of sectors in the firmware file, rounded up. It is reported back in the value of the
     * 14-byte 0xBC reply.
     */
    int packetCount = 0;

    /**
     * The receiver thread raises curUploadFileFrameNo when a frame is acknowledged. The uploader
     * compares it with lastUploadFileFrameNo to learn that its last packet got through.
     */
    int curUploadFileFrameNo = 0;
    int lastUploadFileFrameNo = 0;

    Gson gson;

    /**
     * 初始化扫描数据的串口
     *
     * @param path     端口号
     * @param baudRate 串口波特率
     * @return boolean 串口是否开启成功
     */
    public boolean openScanner(String path, int baudRate) {
        // The field is cleared before the constructor runs, so a constructor that throws leaves it
        // null. The method then returns false and starts no receiver thread.
        try {
            if (mScanSerialPort != null) {
                mScanSerialPort = null;
            }
            mScanSerialPort = new SerialPort(new File(path), baudRate,
                    0,8,1,0);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.i("[Solar Bin] Serial port have open fail");
        }catch (SecurityException e) {
            e.printStackTrace();
        }
        if (mScanSerialPort != null) {
            Logger.i("[Solar Bin] Serial port have open success");
            startSaleReceiveThread();
        }
        return mScanSerialPort != null;
    }

    /**
     * 启动串口接收线程
     */
    private void startSaleReceiveThread() {
        // Any earlier receiver thread is interrupted and dropped before a new one starts reading
        // the same input stream.
        if (mScanReceiverThread != null) {
            //如果不为空则关闭并置空
            mScanReceiverThread.interrupt();
            mScanReceiverThread = null;
        }
        mScanReceiverThread = new ScanReceiveThread();
        //开启接收线程
        mScanReceiverThread.start();
    }

    /**
     * 板子是否占用心跳,距上次记录不足4秒则开启快速心跳
     */
    public boolean isFastSendHeartBeat() {
        // Returns true within 4000 ms of the stored time. Only a false result stores the current
        // time. Example: stored 10000, a call at 13000 returns true, and a call at 14500 returns
        // false and stores 14500. The stored time starts at 0, so the first call returns false.
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (timeD < 4000) {
            return true;
        } else {
            lastClickTime = time;
            return false;
        }
    }

    @Override
    public void updateFirmwareBySdk(String url) {
        // Nothing is flashed here. The URL is only forwarded to the callback under this function
        // code.
        CmdResultEntity resultEntity = new CmdResultEntity();
        resultEntity.setFunc_code(20230908);
        resultEntity.setValue(url);
        scanDataCallback(resultEntity);
    }

    private long lastClickTime;

    /**
     * 串口接收线程: 每2毫秒读取一次串口数据, 拆分出完整指令后交给 handlerScanData
     */
    private class ScanReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            if (mScanSerialPort == null) return;
            InputStream inputStream = mScanSerialPort.getInputStream();
            // cache holds the unparsed bytes starting at index 0, and cacheCurrentLen counts how
            // many of them are valid.
            int cacheMaxSize = 512 ;
            int cacheCurrentLen = 0;
            byte[] cache = new byte[cacheMaxSize];
            while (mScanSerialPort != null && inputStream != null) {
                synchronized (this) {
                    try {
                        // Reads only what is already available, capped to the free space in cache
                        // so the array never overflows. When cache is full, nothing is read in
                        // this pass.
                        int inBufLen = inputStream.available();
                        if (inBufLen > 0) {
                            int validLen = cacheMaxSize - cacheCurrentLen;
                            if (validLen < inBufLen) {
                                //本次新接收数据大于缓存区剩余长度
                                //本次读取剩余数据
                                inBufLen = validLen;
                            }
                            inputStream.read(cache, cacheCurrentLen, inBufLen);
                            cacheCurrentLen += inBufLen;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int currentIndex = 0;
                    // A frame is an 8-byte header plus a value whose length CmdHelper.parseLen
                    // reads from offset 5 of the frame. Parsing waits until more than 8 bytes are
                    // buffered. Example: a value length of 6 gives a 14-byte frame.
                    while (cacheCurrentLen > 8) {
                        //帧头第二字节为第一字节取反
                        if (~cache[currentIndex] != cache[currentIndex + 1]){
                            cacheCurrentLen--;
                            currentIndex++;
                            continue;
                        }
                        int valueLen = CmdHelper.getInstance().parseLen(cache, currentIndex + 5);
                        int totalLen = valueLen + 8;
                        // A declared length that could never fit in the cache throws away every
                        // buffered byte, so parsing starts fresh on the next read.
                        if (totalLen > cacheMaxSize) {
                            cacheCurrentLen = 0;
                            break;
                        }
                        // The frame is not complete yet. Its bytes stay buffered until more data
                        // arrives.
                        if (cacheCurrentLen < totalLen) {
                            break;
                        }
                        byte[] validCmdData = new byte[totalLen];
                        System.arraycopy(cache, currentIndex, validCmdData, 0, totalLen);

                        // Frames are handled on this receiver thread, one at a time, with a 5 ms
                        // pause between them.
                        handlerScanData(validCmdData);
                        cacheCurrentLen -= totalLen;
                        currentIndex += totalLen;
                        SystemClock.sleep(5);
                    }
                    // Moves any leftover partial frame or unmatched bytes to the start of cache,
                    // so the next read appends after them.
                    if (cacheCurrentLen > 0 && currentIndex > 0) {
                        System.arraycopy(cache, currentIndex, cache, 0, cacheCurrentLen);
                    }
                }
                SystemClock.sleep(2);
            }
            // The loop ends only when the port or stream reference is null, for example after
            // close() clears the port.
            Logger.i("[Solar Bin] Serial port have been unconnected");
            mScanSerialPort = null;
        }
    }
    /**
     * 解析上位机回传数据
     *
     * @param data 串口一条完整的指令数据
     */
    private void handlerScanData(byte[] data) {
        // Parsing and the callback run under the public lock object, so they are serialized with
        // any other code that holds it.
        synchronized (object) {
            CmdResultEntity resultEntity = transToAndroidReadableData(data);
            if (resultEntity == null)
                return;
            // A 0xBC reply is the only thing that sets responseACK for the upload handshake.
            if (resultEntity.getFunc_code() == (byte) 0xBC){
                responseACK = resultEntity.getStatus() == 0x01 ? ACK : (byte) 0xFF;
            }
            // Distance frames reach the callback only when the value changes. Example: readings
            // 120, 120, 130 report 120 and 130. Because the last value starts at 0, a first
            // reading of 0 is suppressed. Nulling the entity makes scanDataCallback drop it.
            if (resultEntity.getFunc_code() == (byte) 0xbf) {
                if (resultEntity.getValue() == null)
                    return;
                //距离判断, 判断与上次的距离是否不一致
                int transientRecDistanceValue = Integer.parseInt(resultEntity.getValue());
                if (transientRecDistanceValue != lastRecDistanceValue) {
                    lastRecDistanceValue = transientRecDistanceValue;
                } else {
                    resultEntity = null;
                }
            }
            scanDataCallback(resultEntity);
        }
    }

    /**
     * 解析上位机回传数据
     *
     * @param resourceData 串口一条完整的指令数据
     * @return 回调实体
     */
    public CmdResultEntity transToAndroidReadableData(byte[] resourceData) {
        // The CRC from Crc16Utils must match byte 2 (low) and byte 3 (high). On a mismatch the
        // frame is logged in hex and null is returned, which discards it.
        int crcValue = Crc16Utils.getCrcCode(resourceData, 4, 0);
        if (resourceData[2] != (byte) (crcValue & 0xFF) || resourceData[3] != (byte) ((crcValue & 0xFF00) >> 8)) {
            Logger.i("[Check Error] " + DataConvertUtil.byte2HexStr(resourceData, true));
            return null;
        }
        CmdResultEntity resultEntity = new CmdResultEntity();
        // Status comes from byte 5 and the function code from byte 4. The whole frame is also kept
        // as a hex string.
        resultEntity.setStatus(resourceData[5]);
        resultEntity.setRaw_data(DataConvertUtil.byte2HexStr(resourceData, false));
        resultEntity.setFunc_code(resourceData[4]);
        if (resourceData[4] == ((byte) 0xBA)) {//兼容状态位;
            if (resultEntity.getStatus() == 0x01 && resultEntity.getStatus() == 0x03)
                resultEntity.setBox_code(1);
            if (resultEntity.getStatus() == 0x02 && resultEntity.getStatus() == 0x04)
                resultEntity.setBox_code(1);
        }
        // Every decoded frame ends up with box code 1, whatever its status.
        resultEntity.setBox_code(1);
        //功能号数据
        setOtherValues(resourceData, resultEntity);
        return resultEntity;
    }

    /**
     * Fills the value field according to the function code. Each case that checks a minimum length
     * returns early when the frame is shorter, leaving the value unset.
     */
    private void setOtherValues(byte[] resourceData, CmdResultEntity resultEntity) {
        int valueLen;
        switch (resourceData[4]) {
            // The value is built as "number|hex" from a 4-byte big-endian integer at offset 8 and
            // the hex of the bytes from offset 12. Byte 24 is appended for frames of 25 bytes or
            // more, and byte 25 for frames of 26 bytes or more.
            case (byte) 0xBA: //设备信息
                if (resourceData.length < 24)
                    return;
                String barcode = DataConvertUtil.bytesToIntBig(resourceData, 8) + "";
                barcode += "|";
                String macStr = DataConvertUtil.byte2HexStr(resourceData, 12, 12, false);
                barcode += macStr;
                if (resourceData.length >= 25)
                    barcode += "|" + resourceData[24];
                if (resourceData.length >= 26)
                    barcode += "|" + resourceData[25];
                resultEntity.setValue(barcode);
                // If a ping cannot be sent, a new WebSocket connection is opened. Its URL uses the
                // board's hex string as both groupId and userId.
                if (CmdConstants.passageOneHaveOpen) {
                    if (!WebSocketHelper.getInstance().send("ping")) {
                        Logger.i("[Communication] start to link");
                        String url = WebSocketHelper.WEB_SOCKET_URL + "groupId=" + macStr + '&' + "userId=" + macStr + '&' + "module=recycling";
                        WebSocketHelper.getInstance().initServerWebSocket(context,url);
                    }
                }
                break;
            case ((byte) 0xBC)://上传回复
                // A 14-byte reply starts a transfer. Bytes 12-13 give the sector size, and the
                // frame number is the address divided by the sector size, plus 1. Example: address
                // 1024 with sector size 512 gives frame 3. Status 1 is set here, and because
                // handlerScanData reads the status after this method runs, the reply turns into an
                // ACK.
                if (resourceData.length == 14) {//校验开始传输状态
                    int sectorSize = DataConvertUtil.bytesToInt(resourceData[12], resourceData[13]);
                    if (sectorSize > 0) {
                        resultEntity.setStatus(1);
                        System.arraycopy(resourceData,8,send_address,0,4);
                        System.arraycopy(resourceData,12,send_length,0,2);
                        SECTOR_SIZE = sectorSize;
                        curUploadFileFrameNo = (DataConvertUtil.bytesToIntLittle(resourceData, 8)/SECTOR_SIZE) + 1;
                        resultEntity.setValue(curUploadFileFrameNo + "|" +packetCount);
                    }
                }
                // A 10-byte reply with these two trailer bytes advances the frame counter. That
                // change is the only progress signal the upload loop waits for.
                if (resourceData.length == 10 && resourceData[8] == ((byte) 0x4F) && resourceData[9] == ((byte) 0x4B)){
                    curUploadFileFrameNo++;
                    resultEntity.setValue("");
                }
                // A 13-byte reply with this other byte pair is reported with the value "ERROR".
                if (resourceData.length == 13 && resourceData[8] == ((byte) 0x4F) && resourceData[9] == ((byte) 0x48)){
                    resultEntity.setValue("ERROR");
                }
                break;
            // The version text is every byte from offset 9 to the end, decoded with the platform
            // default charset.
            case (byte) 0xBD:
                if (resourceData.length < 9)
                    return;
                valueLen = resourceData.length - 9;
                byte[] version = new byte[valueLen];
                System.arraycopy(resourceData, 9, version, 0, valueLen);
                resultEntity.setValue(new String(version));
                break;
            // Takes the bytes from offset 9 up to, but not including, the last byte.
            case (byte) 0xBE://电池电压
                if (resourceData.length < 10)
                    return;
                valueLen = resourceData.length - 10;
                byte[] lockVoltage = new byte[valueLen];
                System.arraycopy(resourceData, 9, lockVoltage, 0, valueLen);
                String strV = new String(lockVoltage).split("")[0];
                resultEntity.setValue(strV);
                break;
            // Ultrasonic distance is a 4-byte little-endian integer at offset 8.
            case (byte) 0xbf://超声波距离
                if (resourceData.length < 12)
                    return;
                long tem = DataConvertUtil.bytesToIntLittle(resourceData, 8);
                resultEntity.setValue(tem + "");
                break;
            // When byte 11 is zero, bytes 14-15 are reported in hex under QR_DISTANCE_ERROR.
            // Otherwise the distance is a 4-byte big-endian integer at offset 14. Each branch
            // first checks its own minimum length.
            case (byte) 0xC0://传感器坏了，闭门有效距离 [1402]毫米
            case (byte) 0xc2://被阻挡 上次的有效距离 [1600]毫米
            case (byte) 0xc5:
                if (resourceData.length < 14)
                    return;
                if (resourceData[11] == 0)//初始状态; 上次状态
                {
                    if (resourceData.length < 16)
                        return;
                    byte[] error = new byte[2];
                    System.arraycopy(resourceData, 14, error, 0, 2);
                    String data = DataConvertUtil.byte2HexStr(error, true);
                    //不弹提示 001
                    resultEntity.setFunc_code(CmdConstants.CommonDataId.QR_DISTANCE_ERROR);
                    resultEntity.setValue(data);
                    Logger.i("[Compressor] distance(error): " + data);
                } else {
                    if (resourceData.length < 18)
                        return;
                    long temCurrent = DataConvertUtil.bytesToIntBig(resourceData, 14);
                    resultEntity.setValue(temCurrent + "");
                    Logger.i("[Compressor] distance: " + temCurrent + "");
                }
                break;
            // Everything from byte 8 onward is handed to CmdHelper, which turns it into a JSON
            // string that becomes the value.
            case (byte) 0xc1:
                valueLen = resourceData.length - 8;
                byte[] state = new byte[valueLen];
                System.arraycopy(resourceData, 8, state, 0, valueLen);
                String mpptJson = CmdHelper.getInstance().transRawDataToMPPTEntity(state);
                resultEntity.setValue(mpptJson);
                break;
            // Byte 8 becomes the value, and the function code is replaced so callers see
            // COMPRESSOR_MOTOR_STATE.
            case (byte) 0xC3: //风机
                if (resourceData.length < 9)
                    return;
                resultEntity.setValue("" + resourceData[8]);
                resultEntity.setFunc_code(CmdConstants.CommonDataId.COMPRESSOR_MOTOR_STATE);
                break;
            // Motor fields sit at fixed offsets 13 through 25, and the lock status is read only
            // from an exactly 29-byte frame. The entity is stored in CmdHelper rather than in the
            // result value.
            case (byte) 0xC4: //压缩电机信息
                if (resourceData.length < 26)
                    return;
                CompressMotorStateEntity compressMotorStateEntity = new CompressMotorStateEntity();
                compressMotorStateEntity.setRunState(resourceData[13]);//运行状态
                compressMotorStateEntity.setTravelDistance(DataConvertUtil._bytesToIntBig(resourceData, 14, 2));//行程距离

                compressMotorStateEntity.setAlertFlag(resourceData[16]);//警报标志
                compressMotorStateEntity.setBatteryVoltage(resourceData[17]);//电池电压
                compressMotorStateEntity.setSpinDirection(resourceData[18]);//旋转方向
                compressMotorStateEntity.setSpinSpeed(DataConvertUtil._bytesToIntBig(resourceData, 19, 2));//旋转速度
                compressMotorStateEntity.setResidenceTime(resourceData[21]);// 停留时间
                compressMotorStateEntity.setMaximumTravelTime(DataConvertUtil._bytesToIntBig(resourceData, 22, 2));//最大行程时间

                compressMotorStateEntity.setHardwareVer(resourceData[24]);
                compressMotorStateEntity.setSoftwareVer(resourceData[25]);
                if (resourceData.length == 29) {
                    compressMotorStateEntity.setLockStatus(resourceData[26]);
                }

                CmdHelper.getInstance().setCompressMotorStateEntity(compressMotorStateEntity);
                break;
        }
    }

    /**
     * 返回解析数据到调用方
     *
     * @param resultEntity 解析后的结果
     */
    private void scanDataCallback(CmdResultEntity resultEntity) {
        // Null entities are dropped and 0xBB frames are never forwarded. A new Gson is built if
        // close() has cleared the shared one.
        if (resultEntity == null)
            return;
        if (resultEntity.getFunc_code() == (byte) 0xBB) {
            //该功能号不回调
            return;
        }
        if (controlCallBack != null) {
            Gson gson = this.gson == null ? new Gson() : this.gson;
            controlCallBack.onResult(gson.toJson(resultEntity));
        }
    }

    public void updateFirmwareForCompress(String filePath){
        // Runs on a pool thread and depends on the receiver thread updating responseACK and the
        // frame counters, so the port must be open first.
        ThreadManager.getThreadPollProxy().execute(() -> {
            try {
                DataInputStream dataInStream  = new DataInputStream(new FileInputStream(filePath));
                // The stream's available() count is used as the file length. Files under 5120
                // bytes are ignored without any callback.
                int fileLen = dataInStream.available();
                if (fileLen < 5*1024)
                    return;
                boolean fileInfoResponse = false ;
                int errors = 0;
                // Handshake: the file length is sent as a 4-byte little-endian value with command
                // 0x23 and status 0x07, followed by a one-second wait. An ACK is then reset to
                // 0xFF so it cannot be reused, and the frame counter is copied. After 10 misses a
                // status -1 result goes to the callback, an empty write is made, and the upload
                // stops.
                do {
                    byte[] contents = DataConvertUtil.intToBytesLittle(fileLen);
                    byte[] data = CmdHelper.getInstance().transToStm32CmdData2((byte) 0x23, 0x07, contents);
                    Logger.e("[Solar Bin] " + DataConvertUtil.byte2HexStr(data, true));
                    sendCmdToPort(data);
                    SystemClock.sleep(1000);
                    if (responseACK == ACK){
                        fileInfoResponse = true;
                        responseACK = ((byte) 0xff);
                        lastUploadFileFrameNo = curUploadFileFrameNo;
                        break;
                    }
                    errors++;

                    if (errors == MAX_ERRORS){
                        Logger.e("[Solar Bin] start command send failed");
                        CmdResultEntity entity = new CmdResultEntity();
                        entity.setStatus(-1);
                        entity.setFunc_code(2023092701);
                        scanDataCallback(entity);
                        byte[] uploadData = {};
                        sendCmdToPort(uploadData);
                        return;
                    }
                }while (!fileInfoResponse);

                Logger.e("[Solar Bin] start sending file");
                // The buffer is allocated only after the handshake because the 14-byte reply may
                // have changed SECTOR_SIZE. The packet count rounds up: 5200 bytes at 512 per
                // sector gives 10 rem 80, so 11 packets.
                byte[] writeBuffer = new byte[SECTOR_SIZE];
                int index = 0;
                packetCount = fileLen / SECTOR_SIZE;
                if (fileLen % (SECTOR_SIZE) > 0)
                    packetCount += 1;
                int errorFrame = 0 ;
                while (true){
                    int count =  dataInStream.read(writeBuffer);
                    if (count <= 0)
                        break;
                    index++;
                    if (count < SECTOR_SIZE)
                        Logger.e("[Solar Bin] file data read length less than " + SECTOR_SIZE + " bytes");

                    Logger.e("[Solar Bin] current packet size(" + index + "): " + count + " firmware size:" +fileLen);
                    // Each packet is 6 prefix bytes plus a full sector. A short final chunk is
                    // padded with the zeros left in the freshly allocated arrays.
                    byte[] contents = new byte[SECTOR_SIZE + 6];
                    System.arraycopy(send_address,0,contents,0,4);
                    System.arraycopy(send_length,0,contents,4,2);
                    System.arraycopy(writeBuffer,0,contents,6,count);
                    byte[] data = CmdHelper.getInstance().transToStm32CmdData2((byte) 0x23, 0x08, contents);
                    errorFrame = 0 ;
                    // The packet is resent every 60 ms until the receiver moves the frame counter
                    // or 10 sends have been made.
                    do {
                        sendCmdToPort(data);
                        errorFrame++;
                        SystemClock.sleep(60);
                    } while (errorFrame != 10 && (curUploadFileFrameNo == lastUploadFileFrameNo));

                    // Reaching the limit reports status -1 to the callback, makes an empty write
                    // and ends the loop.
                    if (errorFrame == MAX_ERRORS){
                        Logger.e("[Solar Bin] upgrade file send failed");
                        CmdResultEntity entity = new CmdResultEntity();
                        entity.setStatus(-1);
                        entity.setFunc_code(2023092702);
                        scanDataCallback(entity);
                        byte[] uploadData = {};
                        sendCmdToPort(uploadData);
                        break;
                    }else {
                        // A fresh zeroed buffer keeps a short last chunk from carrying old bytes.
                        // Recording the counter makes the next packet wait for a new
                        // acknowledgement.
                        writeBuffer = new byte[SECTOR_SIZE];
                        lastUploadFileFrameNo = curUploadFileFrameNo;
                    }
                }

                // Completion is logged only when the last frame stayed under the retry limit.
                if (errorFrame < MAX_ERRORS)
                    Logger.e("[Solar Bin] upgrade file send complete");

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    @Override
    public boolean open(String path) {
        // One Gson is shared by scanDataCallback and sendCmdToPort until close() clears it. Every
        // branch below opens the port at 115200 baud.
        gson = new Gson();
        //识别驱动板与压缩板连接的 uart;
        if ("".equals(path)) {
            return openScanner("", 115200);
        }
        if (path.contains("")) {
            return openScanner("", 115200);
        }
        else if (path.contains("")) {
            return openScanner("", 115200);
        }
        else if (path.contains("")) {
            return openScanner("",115200);
        }
        return openScanner("",115200);
    }

    /**
     *
     * @param cmdStr json格式的指令
     */
    @Override
    public void sendCmdToPort(String cmdStr) {
        // The JSON is parsed into a CmdEntity, turned into payload bytes, framed and written.
        if (gson == null){
            gson = new Gson();
        }
        CmdEntity cmdEntity = gson.fromJson(cmdStr, CmdEntity.class);
        byte[] data = getBytesToSend(cmdEntity);
        sendCmdToPort(data);
    }

    private byte[] getBytesToSend(CmdEntity cmdEntity) {
        byte[] data = null;
        // An independent scanner board gets the value as a single byte. Otherwise the box code is
        // a bit in the stored scan status: "0" clears it, "1" sets it, and any other value leaves
        // it unchanged. Example: status 0x05, box 4 and "0" gives 0x01, which is saved back.
        if (cmdEntity.getFunc_code() == (byte) 0x21) {
            if (CmdHelper.getInstance().isScannerBoardIsIndependent()){
                data = new byte[]{(byte) Integer.parseInt(cmdEntity.getValue())};
            }else{
                byte currentStatus = CmdHelper.getInstance().getScanStatus();
                //保存指令 到 ScanStatus 中去 1；2；4；8；
                if ("0".equals(cmdEntity.getValue()))//参数
                    currentStatus = (byte) (currentStatus & ~(cmdEntity.getBox_code()));
                if ("1".equals(cmdEntity.getValue()))
                    currentStatus = (byte) (currentStatus | cmdEntity.getBox_code());
                data = new byte[]{currentStatus};
                CmdHelper.getInstance().setScanStatus(currentStatus);
            }
        }

        // The value is "motor|runningTime". The payload is 12 bytes: motor, running time and the
        // current time in seconds, each a 4-byte big-endian integer.
        if (cmdEntity.getFunc_code() == (byte) 0x27) {
            String[] conditions = cmdEntity.getValue().split("\\|");
            int motor = Integer.parseInt(conditions[0]);
            byte[] motorByte = DataConvertUtil.intToBytesBig(motor);
            //运行时间 4字节
            int runningTime = Integer.parseInt(conditions[1]);
            byte[] runningTimeByte = DataConvertUtil.intToBytesBig(runningTime);
            //指令发送时间 4字节
            byte[] nowTime = DataConvertUtil.intToBytesBig(DataConvertUtil.getSecondTimestampTwo(new Date()));

            byte[] contents = new byte[12];
            System.arraycopy(motorByte, 0, contents, 0, 4);
            System.arraycopy(runningTimeByte, 0, contents, 4, 4);
            System.arraycopy(nowTime, 0, contents, 8, 4);
            data = contents;
        }

        // For 0x25 and 0x26 the value is sent as a 4-byte little-endian integer. Any other
        // function code hands the framer a null payload.
        if (cmdEntity.getFunc_code() == (byte) 0x25 || cmdEntity.getFunc_code() == (byte) 0x26) {//小端整数
            byte[] contents = DataConvertUtil.intToBytesLittle(Integer.parseInt(cmdEntity.getValue()));
            data = contents;
        }
        data = CmdHelper.getInstance().transToStm32CmdData2((byte) cmdEntity.getFunc_code(), cmdEntity.getStatus(), data);
        Logger.i("compress: " + DataConvertUtil.byte2HexStr(data, true));
        return data;
    }

    @Override
    public void sendCmdToPort(byte[] byteSend) {
        // The whole array goes out in a single write. An IOException is only printed, and a null
        // port is only logged.
        if (mScanSerialPort != null) {
            try {
                mScanSerialPort.getOutputStream().write(byteSend);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.i("[Solar Bin] Serial port object is null");
        }
    }

    @Override
    public boolean detectSerialIsNormal() {
        // Checks only that the port and stream references exist. It does not test the link itself.
        return mScanSerialPort != null && mScanSerialPort.getOutputStream() != null;
    }

    @Override
    public void updateFirmware(String path) {
        // Only paths ending in "bin" start an upload. Any other path is ignored.
        if (path.endsWith("bin")) {
            updateFirmwareForCompress(path);
        }
    }

    @Override
    public void setReceiveCallBack(ControlCallBack controlBack1) {
        this.controlCallBack = controlBack1;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }
    /**
     * 关闭串口
     */
    @Override
    public boolean close() {
        // Clearing the port reference ends the receiver loop at its next check. The method returns
        // true in every case.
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
    public void setWebSocket(WebSocket webSocket) {
    }
}
