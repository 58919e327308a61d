/*
 * Drives a scanner board over a serial port. A receive thread cuts frames out of a 512-byte
 * buffer; a frame starts with a byte pair in which the second byte is the bitwise complement of
 * the first. A worker thread checks each frame's CRC, parses it by function code into a
 * CmdResultEntity, and handlerScanData filters it and passes it to the ControlCallBack as Gson
 * JSON. Outgoing commands arrive as JSON or raw bytes and are written straight to the port.
 * Firmware upgrade runs on its own worker, which shares the frame-number, address and
 * acknowledgement fields with the parser under upgradeLock. open() must run first, because it
 * creates the port, the receive thread and the Gson instance used for every callback.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.util.Crc16Utils;
import com.caltevex.yyyiotlib.util.DataConvertUtil;
import com.caltevex.yyyiotlib.util.ThreadManagerScanA;
import com.caltevex.yyyiotlib.util.ThreadSingerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.WebSocket;

public class Scan2SerialPort implements ISerialPort {
    public static final String TAG = "Scan2SerialPort";
    /**
     * Monitor that serializes handlerScanData, so parsed frames from the worker pool are filtered
     * and forwarded one at a time.
     */
    public final Object object = new Object();
    /**
     * Last 0xBF distance reading forwarded upstream. It starts at 0, so a first reading of 0 is
     * also treated as a repeat and dropped.
     */
    int lastRecDistanceValue = 0;
    /**
     * Copied verbatim into the first four bytes of every upgrade data packet. Written by the 0x24
     * request parser and by the 0xBC progress rollback, always under upgradeLock, and zeroed when
     * an upgrade starts.
     */
    private final byte[] send_address = new byte[4];// 升级过程发送起始地址
    /**
     * Copied into bytes 4..5 of each upgrade data packet, next to send_address, under the same
     * lock.
     */
    private final byte[] send_length = new byte[2];// 发送包的长度
    private final Object upgradeLock = new Object();// 升级锁
    Context context;
    ControlCallBack controlCallBack;
    Gson gson;
    private Thread mScanReceiverThread;
    private SerialPort mScanSerialPort;
    private String serialDevPath = "";
    /**
     * Written only by isFastSendHeartBeat when it lets a heartbeat through. It starts at 0, so the
     * first check always allows one.
     */
    private long lastClickTime;// 记录上一次心跳发送时间
    /**
     * Refreshed by setOtherValues for every frame that passes the CRC check, whatever its function
     * code. It starts at 0, so isScanBoardDisconnected reports true until the first valid frame
     * arrives.
     */
    private long lasHeatTime = 0l;//记录上一次收到串口上报数据的时间
    private int SECTOR_SIZE = DEFAULT_SECTOR_SIZE;
    int errorCount = 0;
    /** 当前设备请求的升级帧号 */
    private volatile int curUploadFileFrameNo = 0;
    /** 上一次收到的升级帧号（用于判断是否与 curUploadFileFrameNo 相等） */
    private volatile int lastUploadFileFrameNo = 0;
    /** 当前接收到的帧是否等于上一帧（用于重发判定） */
    private volatile boolean isCurReceiveFrameEqLast = false;
    /** 升级分片大小（以设备请求返回值为准，未获取到则使用默认 512） */
    private volatile int upgradeSectorSize = DEFAULT_SECTOR_SIZE;
    /** 升级固件包总数 */
    private int updateFileTotalCount = 0;
    /** 是否正在进行固件升级（防止重复升级） */
    private volatile boolean upgradeInProgress = false;
    /** 启动升级应答状态（0=成功，-1=失败） */
    private volatile int responseACK = -1;
    /** 待发送的数据包总数（在收到启动升级成功应答后赋值） */
    private volatile int packetCount = 0;

    public Scan2SerialPort(Context context) {
        this.context = context;
    }

    /**
     * A non-empty serialDevPath makes open() use this device path regardless of the version code.
     */
    public Scan2SerialPort(Context context, String serialDevPath) {
        this.context = context;
        this.serialDevPath = serialDevPath;
    }

    /**
     * 打开串口
     */
    public boolean openScanner(String devName, int baudRate) {
        // The old reference is dropped before the new port is built, so after a failed open the
        // field is null and the method returns false. IOException and SecurityException are only
        // logged.
        try {
            if (mScanSerialPort != null) {
                mScanSerialPort = null;
            }
            mScanSerialPort = new SerialPort(new File(devName), baudRate, 0, 8, 1, 0);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.i("[Scanner A] Serial port have open fail");
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (mScanSerialPort != null) {
            Logger.i("[Scanner A] Serial port have open success");
            // The receive thread is started only after a successful open; otherwise nothing polls
            // the port.
            startSaleReceiveThread();
        }
        return mScanSerialPort != null;
    }

    private void startSaleReceiveThread() {
        // Interrupting the previous reader makes its loop exit at its next isInterrupted check, so
        // two threads never keep draining the same stream.
        if (mScanReceiverThread != null) {
            mScanReceiverThread.interrupt();
            mScanReceiverThread = null;
        }
        mScanReceiverThread = new ScanReceiveThread();
        mScanReceiverThread.start();
    }

    /**
     * Returns true while still inside the heartbeat window, which means "do not send". The window
     * is 70 to 89 seconds and is drawn again on every call. Example: 75 s after the last heartbeat
     * with a draw of 22, the limit is 72000 ms; 75000 is not below it, so the method returns false
     * and records the current time.
     */
    public boolean isFastSendHeartBeat() {
        long nowTime = System.currentTimeMillis();
        boolean isFast = false;
        //心跳间隔为 50 秒加 20~39 秒的随机值
        Random random = new Random();
        int sleepCount = random.nextInt(20) + 20;
        if (nowTime - lastClickTime < sleepCount * 1000 + 50 * 1000) {
            isFast = true;
        } else {
            lastClickTime = nowTime;
        }
        return isFast;
    }
    public boolean isScanBoardDisconnected() {
        long nowTime = System.currentTimeMillis();
        // Compares against the time of the last CRC-valid frame, with a threshold of 300000 ms.
        return nowTime - lasHeatTime > DISCONNECT_THRESHOLD;
    }

    /** 默认固件分片大小 */
    private static final int DEFAULT_SECTOR_SIZE = 512;
    /** 扫码板心跳超时阈值（5分钟） */
    private static final int DISCONNECT_THRESHOLD = 5 * 60 * 1000;
    /** 升级失败最大重试次数 */
    private static final int MAX_ERRORS = 180;
    /** 等待扫码板 ACK 标识（status==0） */
    private static final int ACK = 0;

    /**
     * Runs on the ThreadManagerScanA worker for each parsed entity. 0xBC upgrade replies update
     * the shared upgrade state and report progress, repeated 0xBF distances are suppressed, and
     * everything else is forwarded to scanDataCallback.
     */
    private void handlerScanData(CmdResultEntity entity) {
        CmdResultEntity resultEntity = entity;
        synchronized (object) {
            if (resultEntity == null) {
                return;
            }
            /* 固件升级 */
            if (resultEntity.getFunc_code() == -68) {
                // -68 is the signed-byte form of 0xBC. This mirrors the responseACK write in
                // setOtherValues; the start-command loop in updateFirmwareByFile polls this value.
                responseACK = resultEntity.getStatus() == ACK ? ACK : -1;
                // 0xBC 升级应答：status=0 表示应答成功
                String progress = resultEntity.getValue();
                Logger.i("[System]firmware upgrade A BackUpdata status=" + resultEntity.getStatus()
                        + " responseACK=" + responseACK + " progress=" + progress);
                // 立即把应答中的进度帧号作为待发送帧号基准
                if (progress != null && resultEntity.getStatus() != 2) {
                    // The value has the form "frame|total", built by setOtherValues. idx > 0
                    // requires at least one digit before the bar; a parse failure is swallowed and
                    // the upgrade state is left unchanged.
                    int idx = progress.indexOf('|');
                    if (idx > 0) {
                        try {
                            int progressNo = Integer.parseInt(progress.substring(0, idx));
                            // 根据帧号计算地址
                            int sector = upgradeSectorSize > 0 ? upgradeSectorSize : DEFAULT_SECTOR_SIZE;
                            // The rollback is applied only for frame numbers from 1 to
                            // packetCount. packetCount is 0 until the start command is
                            // acknowledged, so replies that arrive before then change nothing.
                            if (progressNo > 0 && progressNo <= packetCount) {
                                // Rebuilds the packet address from the frame number. Example:
                                // frame 3 with a 512-byte sector gives address 1024, stored
                                // little-endian; the length bytes become 0x02 and 0x00.
                                int addr = (int) ((progressNo - 1) * sector);
                                byte[] addrB4 = DataConvertUtil.intToBytesLittle(addr);
                                byte lenHi = (byte) (sector >> 8 & 0xFF);
                                byte lenLo = (byte) (sector & 0xFF);
                                // Setting curUploadFileFrameNo here is what the upgrade worker's
                                // wait loop sees as an advance signal, because it then differs
                                // from lastUploadFileFrameNo.
                                synchronized (upgradeLock) {
                                    curUploadFileFrameNo = progressNo;
                                    isCurReceiveFrameEqLast = false;
                                    System.arraycopy(addrB4, 0, send_address, 0, 4);
                                    send_length[0] = lenHi;
                                    send_length[1] = lenLo;
                                }
                                Logger.i("[System]firmware upgrade A BackUpdata progress rollback -> progressFrameNo=" + progressNo
                                        + " addressPosition=" + addr + " calcSector=" + sector + " packetCount=" + packetCount);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // 向上回传进度
                if (controlCallBack != null) {
                    // Progress is reported under code 35 for every 0xBC reply, before the
                    // status-specific handling below.
                    controlCallBack.onDeviceStatusResult(35, progress);
                }
                // Status 1 pushes the frame number past the last one. This lets the upgrade
                // worker's loop reach i > packetCount and finish. The value is cleared so the
                // forwarded JSON carries no stale progress.
                if (resultEntity.getStatus() == 1) {
                    curUploadFileFrameNo = curUploadFileFrameNo + 1;
                    // 升级成功，清空进度数据
                    resultEntity.setValue("");
                    if (controlCallBack != null) {
                        controlCallBack.onDeviceStatusResult(CmdConstants.SocketDataId.UPDATE_END, "固件升级成功");
                    }
                }
                // Status 2 sends a separate failure notice, and the entity itself is still
                // forwarded below with value "ERROR".
                if (resultEntity.getStatus() == 2) {
                    resultEntity.setValue("ERROR");
                    notifyUpgradeFailed(2023092702);
                }
            }

            /* 距离值判断，相同值不重复回调 */
            if (resultEntity.getFunc_code() == -65) {
                // The value is produced by the 0xBF branch of setOtherValues as a decimal string,
                // so parseInt succeeds for these frames. Nulling the entity makes scanDataCallback
                // drop it.
                int reValue = Integer.parseInt(resultEntity.getValue());
                if (reValue != lastRecDistanceValue) {
                    lastRecDistanceValue = reValue;
                } else {
                    resultEntity = null;
                }
            }
            scanDataCallback(resultEntity);
        }
    }

    /**
     * 外部透传上来的数据进行解析
     */
    public List<CmdResultEntity> transToAndroidReadableData(Context context, byte[] buffer) {
        // Never returns null; empty or null input yields an empty list.
        List<CmdResultEntity> resultList = new ArrayList<>();
        if (buffer == null || buffer.length == 0) {
            return resultList;
        }
        // 优先判定为单帧有效数据
        CmdResultEntity singleEntity = processSinglePacket(context, buffer);
        // A buffer whose CRC checks out as a whole is taken as one frame; splitting is tried only
        // when that check fails.
        if (singleEntity != null) {
            resultList.add(singleEntity);
            return resultList;
        }
        // 拆分包含0x0d的粘包数据
        List<byte[]> splitPackets = splitStickyPacket(buffer);
        // An empty split result means no header was found or every candidate was shorter than 6
        // bytes.
        if (splitPackets.isEmpty()) {
            Logger.e("[System]no valid packet after sticky-packet splitting, discard raw data" +DataConvertUtil.byte2HexStr(buffer,true));
            return resultList;
        }
        // 遍历拆分后的包，逐个解析
        for (byte[] packet : splitPackets) {
            // Each piece goes through the same CRC check, and pieces that fail are skipped
            // silently.
            CmdResultEntity entity = processSinglePacket(context, packet);
            if (entity != null) {
                resultList.add(entity);
            }
        }
        return resultList;
    }

    /**
     * 核心粘包拆分逻辑：按 0xAA 0x55 包头和 0x0d 包尾拆分
     * @param rawBuffer 原始粘包数据
     * @return 拆分后的独立数据包列表
     */
    private List<byte[]> splitStickyPacket(byte[] rawBuffer) {
        // Splits on headers and terminators alone, without reading any length field.
        List<byte[]> packetList = new ArrayList<>();
        // Six bytes is the smallest frame this class handles: header, two CRC bytes, function code
        // and status.
        if (rawBuffer == null || rawBuffer.length < 6) {
            // 原始数据长度不足单帧最小长度，直接返回空列表
            return packetList;
        }
        // The outer loop stops at rawLen - 2, so startIdx + 1 is always a valid index when the
        // header pair is tested.
        int rawLen = rawBuffer.length;
        int startIdx = 0;
        // 遍历原始数据，查找所有合法包的起始位置
        while (startIdx <= rawLen - 2) {
            // 匹配包开头标识 0xAA 0x55
            if (rawBuffer[startIdx] == (byte)0xAA && rawBuffer[startIdx+1] == 0x55) {
                // 查找当前包的结尾位置（匹配0x0d 或 下一个0xAA 0x55的前一位）
                int endIdx = startIdx + 2;
                // A 0x0D byte anywhere after the header ends the packet there, including a 0x0D
                // inside the CRC or payload bytes.
                while (endIdx < rawLen) {
                    // The 0x0D itself is kept as the last byte of the packet.
                    if (rawBuffer[endIdx] == (byte)0x0d) {
                        // 找到0d，当前包结尾为0d的位置
                        break;
                    }
                    // 遇到下一个包的开头，当前包结尾为前一位（无0d结尾的场景）
                    if (endIdx + 1 < rawLen && rawBuffer[endIdx] == (byte)0xAA && rawBuffer[endIdx+1] == 0x55) {
                        // Steps back one byte so the next header stays out of this packet.
                        // Example: AA 55 b2 b3 b4 b5 AA 55 gives a 6-byte packet at indexes 0..5,
                        // and scanning resumes at index 6.
                        endIdx = endIdx - 1;
                        break;
                    }
                    // Any other byte extends the packet and the scan moves on.
                    endIdx++;
                }
                // 处理末尾无0d、无下一个包的场景
                if (endIdx >= rawLen) {
                    // With no terminator and no later header, the packet runs to the end of the
                    // buffer.
                    endIdx = rawLen - 1;
                }
                // 截取当前独立包（从startIdx到endIdx，包含结尾）
                int packetLen = endIdx - startIdx + 1;
                // 过滤不合法包（长度不足6）
                if (packetLen >= 6) {
                    // A copy is made so each packet is independent of rawBuffer.
                    byte[] singlePacket = new byte[packetLen];
                    System.arraycopy(rawBuffer, startIdx, singlePacket, 0, packetLen);
                    packetList.add(singlePacket);
                } else {
                    Logger.e("[System]split incomplete packet, length insufficient, discard");
                }
                // 从当前包结尾后一位，继续下一轮拆分
                startIdx = endIdx + 1;
            } else {
                // 非包开头，从下一个位置继续遍历
                startIdx++;
            }
        }
        return packetList;
    }

    /**
     * 单包专属解析：仅处理1个完整独立包（适配0xAA 0x55 ...)
     * @param context 上下文
     * @param singleBuffer 单个独立数据包（已拆分/原单帧）
     * @return 合法则返回实体，非法返回null
     */
    private CmdResultEntity processSinglePacket(Context context, byte[] singleBuffer) {
        // 校验CRC（适配0xAA 0x55 ...协议）
        int calCrc = Crc16Utils.getCrcCode(singleBuffer, 4, 0);
        // The CRC from Crc16Utils is compared byte by byte with bytes 2 (low) and 3 (high).
        // Example: a computed 0x1234 must appear as 0x34 at index 2 and 0x12 at index 3.
        int low = calCrc & 0xFF;
        int high = (calCrc & 0xFF00) >> 8;
        if (singleBuffer[2] != (byte) low || singleBuffer[3] != (byte) high) {
            Logger.e("[System]scanner A crc checksum error:" + DataConvertUtil.byte2HexStr(singleBuffer, true));
            return null;
        }
        // 构建CmdResultEntity实体
        CmdResultEntity entity = new CmdResultEntity();
        // Byte 5 is stored as the status and byte 4 as the function code, both as signed byte
        // values; setOtherValues may overwrite either.
        entity.setStatus(singleBuffer[5]);
        entity.setRaw_data(DataConvertUtil.byte2HexStr(singleBuffer, true));
        entity.setFunc_code(singleBuffer[4]);

        // 特殊功能码处理（0xBA）
        if (singleBuffer[4] == -70) {
            if (entity.getStatus() == 1 && entity.getStatus() == 3) {
                entity.setBox_code(1);
            }
            if (entity.getStatus() == 2 && entity.getStatus() == 4) {
                entity.setBox_code(1);
            }
        }
        // 设置箱号+解析其他值
        entity.setBox_code(1);
        setOtherValues(singleBuffer, entity);
        return entity;
    }

    /**
     * 解析返回的数据
     */
    private void setOtherValues(byte[] order, CmdResultEntity entity) {
        // Receiving any CRC-valid frame counts as a sign of life for isScanBoardDisconnected.
        lasHeatTime=System.currentTimeMillis();
        switch (order[4]) {
            // String payload from byte 9, trimmed by getFinalLen and split on CR. With several
            // pieces the second-to-last wins. Example: "X\rY\r\n" splits into "X", "Y" and "\n",
            // so the value is "Y"; "ABC\r" is trimmed to "ABC" and used as is. The status is
            // forced to 1.
            case -66://0xBE 箱号 + 字符串数据
                int finalLen = getFinalLen(order, order.length, 9);//需要考虑避免出现0d的干扰
                byte[] tempOrder = new byte[finalLen];
                System.arraycopy(order, 9, tempOrder, 0, finalLen);
                String resultStr = new String(tempOrder);
                String[] dataList = resultStr.split("\\r");
                entity.setBox_code(order[8]);
                entity.setValue(dataList.length > 1 ? dataList[dataList.length - 2] : dataList[0]);
                entity.setStatus(1);
                break;
            case -61:
                // The byte is signed, so 0xFF is reported as "-1". The function code is replaced
                // so callers see a shared data id instead of 0xC3.
                entity.setValue(order[8] + "");
                entity.setFunc_code(CmdConstants.CommonDataId.COMPRESSOR_MOTOR_STATE);
                break;
            case -64:
            case -62:
                String handleValue="";
                // Frames shorter than 14 bytes keep their raw function code and no value.
                if (order.length < 14) {
                    return;
                }
                // A zero byte at index 11 marks the error form. The two bytes at 14..15 are
                // reported as a hex string under QR_DISTANCE_ERROR.
                if(order[11]==(byte) 0x00){
                    // 长度为0x00，取2字节十六进制值
                    handleValue = "";
                    byte[] resultNum = new byte[2];
                    System.arraycopy(order, 14, resultNum, 0, 2);
                    handleValue=DataConvertUtil.byte2HexStr(resultNum, true);
                    entity.setFunc_code(CmdConstants.CommonDataId.QR_DISTANCE_ERROR);//重设功能码
                    entity.setValue(handleValue);
                }else{
                    // 长度不为0x00，代表传的是数值
                    long countNum = DataConvertUtil.bytesToIntBig(order, 14);
                    // getFunc_code holds the signed byte, so it is compared against (byte) 0xC0,
                    // which is -64.
                    if(entity.getFunc_code()== (byte) 0xc0){
                        // c0功能码
                        entity.setFunc_code(CmdConstants.CommonDataId.QR_DISTANCE);
                    }else{
                        //c2功能码
                        entity.setFunc_code(CmdConstants.CommonDataId.COMPRESSOR_REAL_DISTANCE);
                    }
                    // The number read big-endian from offset 14 is reported in decimal.
                    entity.setValue(countNum + "");
                }

                break;
            case -70://0xBA 解析IP地址
                // -70 is 0xBA. The address text comes from CmdHelper, starting at byte 8.
                entity.setValue(CmdHelper.parseIpAddress(order, 8));
                break;
            case -65://0xBF 距离值（小端）
                // Little-endian int from byte 8. handlerScanData parses this string back to
                // suppress repeated readings.
                entity.setValue(DataConvertUtil.bytesToIntLittle(order, 8) + "");
                break;
            case -63://0xC1 数据包解析
                // Passes everything from byte 8 to the end, trailer included, to CmdHelper, which
                // turns it into JSON.
                int len = order.length - 8;
                byte[] all = new byte[len];
                System.arraycopy(order, 8, all, 0, len);
                String mpptJson = CmdHelper.getInstance().transRawDataToMPPTEntity(all);
                entity.setValue(mpptJson);
                break;
            case -67:// 0xBD 字符串数据
                // Unlike 0xBE, the string runs to the last byte with no CR or LF trimming.
                len = order.length - 9;
                byte[] warning = new byte[len];
                System.arraycopy(order, 9, warning, 0, len);
                entity.setValue(new String(warning));
                break;

            // Only exactly 14-byte frames are treated as upgrade requests. Other lengths leave the
            // entity with its raw status and no value.
            case 36: // 0x24：设备请求升级数据
                // 设备请求升级数据的实际发送起始地址+当前包大小 =>（地址[4字节]-包大小[2字节]）
                if (order.length == 14) {
                    // 固件升级 设备请求升级数据
                    entity.setStatus(1);

                    // The lock keeps the address, length and frame number consistent with what the
                    // upgrade worker copies out.
                    synchronized (upgradeLock) {
                        // 设备请求升级-发送的起始地址
                        System.arraycopy(order, 8, send_address, 0, 4);

                        // 更新文件升级-发送的包大小 数值（0x0200=512）
                        System.arraycopy(order, 12, send_length, 0, 2);
                        // A decoded size of 0 or less keeps the previous sector size.
                        int requestedSector = DataConvertUtil.bytesToInt(send_length[1], send_length[0]);
                        if (requestedSector > 0) {
                            upgradeSectorSize = requestedSector;
                        }

                        // 根据请求地址反推当前帧号
                        int addr = DataConvertUtil.bytesToIntLittle(order, 8);
                        int sector = upgradeSectorSize > 0 ? upgradeSectorSize : DEFAULT_SECTOR_SIZE;
                        // Example: address 1024 with a 512-byte sector gives frame 3. Address 0
                        // gives frame 1.
                        curUploadFileFrameNo = addr / sector + 1;

                        Logger.i("[System]firmware upgrade A 0x25 request: addressPosition=" + addr
                                + " localSector=" + sector
                                + " requestedSector=" + requestedSector
                                + " upgradeSectorSize=" + upgradeSectorSize
                                + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                + " packetCount=" + packetCount);
                        // 判断是否需要重发
                        if (curUploadFileFrameNo == lastUploadFileFrameNo) {
                            // Asking again for the frame last seen as the worker's baseline is
                            // read as a resend request. The worker clears this flag once it has
                            // acted on it.
                            isCurReceiveFrameEqLast = true;
                        }
                    }
                    // 同步当前进度数据项（当前包序号|总包数）
                    String progressValue = curUploadFileFrameNo + "|" + packetCount;
                    Logger.i("[System]firmware upgrade A-upgrade data packet request:" + progressValue);

                    // The entity is also forwarded upstream by handlerScanData, so callers see the
                    // requested frame and total.
                    entity.setValue(progressValue);
                }
                break;
            case -68: // 0xBC 升级应答：状态 + 当前帧号|总数
                // Byte 8 is the reply status. handlerScanData treats 1 as finished and 2 as
                // failed, and any other status only sets responseACK.
                entity.setStatus(order[8]);
                // The frame number comes from bytes 6 and 7 plus one, paired with
                // updateFileTotalCount to form the "frame|total" value that handlerScanData
                // parses.
                entity.setValue(DataConvertUtil.bytesToInt(order[6], order[7]) + 1 + "|" + updateFileTotalCount);
                synchronized (upgradeLock) {
                    // The ACK written here is what ends the start-command retry loop in
                    // updateFirmwareByFile.
                    responseACK = entity.getStatus() == ACK ? ACK : -1;
                }
                break;
            case 37: // 0x25 固件升级结束
                Logger.i("[System]firmware upgrade A-upgrade end endFlag=" + order[8]
                        + " raw=" + DataConvertUtil.byte2HexStr(order, true));
                // 0x25 byte 8 equal to 1 reports success and advances the frame number. This lets
                // the upgrade worker's wait loop see a change and then finish once i passes
                // packetCount.
                if (order[8] == 1 && controlCallBack != null) {
                    controlCallBack.onDeviceStatusResult(CmdConstants.SocketDataId.UPDATE_END, "固件升级A成功");
                }

                // 固件升级 status=1 升级成功；status=2 升级失败
                if (order[8] == 1) {
                    curUploadFileFrameNo = curUploadFileFrameNo + 1;
                    entity.setValue("");
                }

                // 升级失败
                if (order[8] == 2) {
                    // The entity is still forwarded; no separate failure notice is sent on this
                    // path.
                    entity.setValue("ERROR");
                }
                break;
        }
    }
    /**
     * 协议包尾不带0d 为了兼容这些情况
     */
    public static int getFinalLen(byte[] data, int length, int start) {//data 数据 length 原始数据长度 start 遍历起始位置
        //数据末尾可能含0d 0a
        boolean has0D = false;
        // Returns the payload length after the first 9 bytes, minus one more byte when exactly one
        // of 0x0D or 0x0A is present. Example: length 14 ending in "\r\n" gives 5; ending in "\r"
        // only gives 4; with neither it gives 5.
        boolean has0A = false;
        int finalLen;
        //需要先去掉前 9 字节
        if (length - 9 > 0) {
            for (int i = start; i < length; i++) {
                byte value = data[i];
                if (value == (byte) 0x0D) {
                    has0D = true;
                    continue;
                }
                if (value == (byte) 0x0A) {
                    has0A = true;
                }
                if (has0D && has0A) {
                    break;
                }
            }
            if (!has0D ^ has0A) {//0d、0a 只出现其一时多去掉1字节
                finalLen = length - 9;
            } else {
                finalLen = length - 10;
            }
        } else {
            finalLen = length - 9;
        }

        return finalLen;
    }

    /**
     * 回调数据给上层
     */
    private void scanDataCallback(CmdResultEntity bean) {
        // Frames with function code -69 (0xBB) are consumed here and never reach the callback.
        if (bean == null) {
            return;
        }

        if(bean.getFunc_code() == -69){
            return;
        }

        if (controlCallBack != null) {
            // Uses the Gson created in open(), or lazily in sendCmdToPort(String).
            controlCallBack.onResult(gson.toJson(bean));
        }
    }

    /**
     * 固件升级异常/校验未通过，统一通知上层
     */
    private void notifyUpgradeFailed(int funcCode) {
        // Failure notices use status -1 and travel the same JSON path as device data. 2023092701
        // is used for failures up to and including the start command, and 2023092702 for failures
        // after that.
        CmdResultEntity tempentity = new CmdResultEntity();
        tempentity.setStatus(-1);
        tempentity.setFunc_code(funcCode);
        scanDataCallback(tempentity);
    }

    /**
     * Validates the file, claims the single upgrade slot under upgradeLock, resets all shared
     * upgrade state, and then does the work on ThreadSingerManager's worker. Rejections before the
     * worker starts leave upgradeInProgress untouched.
     */
    public void updateFirmwareByFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists() || !file.canRead()) {
            Logger.e("[System]firmware upgrade A-exception: file does not exist or unreadable");
            // 通知上层升级报错：避免卡住
            notifyUpgradeFailed(2023092701);
            return;
        }
        synchronized (upgradeLock) {
            // A second call while an upgrade is running is reported as a failure instead of being
            // queued.
            if (upgradeInProgress) {
                Logger.e("[System]firmware upgrade A-task already in progress, reject duplicate start");
                // 已有升级在跑：直接提示失败
                notifyUpgradeFailed(2023092701);
                return;
            }
            // 标记升级开始：后续任何退出都必须复位
            upgradeInProgress = true;
            // 重置升级关键状态
            responseACK = -1;
            packetCount = 0;
            curUploadFileFrameNo = 0;
            lastUploadFileFrameNo = 0;
            isCurReceiveFrameEqLast = false;
            upgradeSectorSize = DEFAULT_SECTOR_SIZE;
            Arrays.fill(send_address, (byte) 0);
            Arrays.fill(send_length, (byte) 0);
        }
        ThreadSingerManager.executeSingle(() -> {
            FileInputStream fileInputStream = null;
            try {
                // 1. 读取文件字节数组
                final int SECTOR_SIZE = 512;

                // File lengths of 0, an unknown length, or more than Integer.MAX_VALUE cannot be
                // held in one array and are rejected.
                long fileLen = file.length();
                if (fileLen <= 0 || fileLen > Integer.MAX_VALUE) {
                    Logger.e("[System]firmware upgrade A-exception: illegal file length " + fileLen);
                    notifyUpgradeFailed(2023092701);
                    return;
                }
                int originalLen = (int) fileLen;
                if (originalLen < 5120) {
                    Logger.e("[System]firmware upgrade A-file size less than 5120 bytes, upgrade conditions not met");
                    notifyUpgradeFailed(2023092701);
                    return;
                }
                // 计算末尾填充：原始长度非512整数倍时，补0x00至最接近的整数倍
                int paddingLen = SECTOR_SIZE - (originalLen % SECTOR_SIZE);
                // Pads the image to a multiple of 512 with the zero bytes of the new array.
                // Example: 5200 bytes leave a remainder of 80, so 432 bytes are added, giving 5632
                // bytes and 11 packets. 5120 bytes have no remainder, so no padding is added and
                // there are 10 packets.
                int finalLen = originalLen;
                if (paddingLen != SECTOR_SIZE) {
                    // 填充字节数：512 - (原始长度 % 512)
                    finalLen = originalLen + paddingLen;
                }
                finalLen = originalLen + (paddingLen == SECTOR_SIZE ? 0 : paddingLen);
                Logger.i("[System]firmware upgrade A-original length=" + originalLen + " padded length=" + finalLen);
                byte[] updateFileBytes = new byte[finalLen];
                // 读取原始数据到数组头部
                fileInputStream = new FileInputStream(file);
                int totalRead = 0;
                // read may return fewer bytes than asked for, so the loop keeps going until the
                // whole file is in or the stream ends.
                while (totalRead < originalLen) {
                    int readLen = fileInputStream.read(updateFileBytes, totalRead, originalLen - totalRead);
                    if (readLen == -1) break;
                    totalRead += readLen;
                }
                // 验证读取完整性
                if (totalRead != originalLen) {
                    Logger.e("[System]firmware upgrade A-file read incomplete, expected=" + originalLen + " actual=" + totalRead);
                    notifyUpgradeFailed(2023092701);
                    return;
                }

                // 2. 计算最终数据CRC
                int crc = Crc16Utils.getCrcCode(updateFileBytes, 0, 0);
                // The CRC covers the padded image and is sent low byte first.
                byte CRC_L = (byte) (crc & 0xFF);
                byte CRC_H = (byte) (crc >> 8 & 0xFF);
                byte[] crcBuff = new byte[]{CRC_L, CRC_H};

                // 3. 循环发送升级启动命令，直到收到成功回复(responseACK=0)
                //    失败最多重试180次
                int errors = 0;
                // The start command is sent up to 180 times with a 300 ms pause after each, so
                // about 54 s at most without an acknowledgement.
                boolean startAck = false;
                while (errors < MAX_ERRORS) {
                    // 构造升级启动数据：4字节最终长度 + 2字节CRC（共6字节）
                    byte[] lenB4 = DataConvertUtil.intToBytesLittle(finalLen); // 4字节最终长度（小端）

                    // 数据包=【最终长度（4字节）+ CRC（2字节）】，共6字节
                    byte[] startPayload = new byte[lenB4.length + 2];
                    // The start payload is the padded length as 4 little-endian bytes, then the 2
                    // CRC bytes.
                    System.arraycopy(lenB4, 0, startPayload, 0, lenB4.length);
                    System.arraycopy(crcBuff, 0, startPayload, lenB4.length, 2);

                    // 固件升级启动指令 0x23
                    byte[] startCommand = CmdHelper.getInstance()
                            .transToStm32CmdData2((byte) 0x23, 7, startPayload);

                    errors++;
                    Logger.i("[System]firmware upgrade A-send start command attempt " + errors + "/" + MAX_ERRORS + " finalLength=" + finalLen);
                    // The reply is not awaited synchronously. The parser thread sets responseACK,
                    // and it is checked after the sleep.
                    sendCmdToPort(startCommand);

                    // 等待设备回复 0xBC 应答
                    SystemClock.sleep(300);

                    // 检查是否收到启动成功回复（responseACK=0 表示收到成功应答）
                    synchronized (upgradeLock) {
                        // The ACK is consumed by resetting responseACK. packetCount is fixed only
                        // now, so rollbacks from 0xBC replies that arrived earlier were ignored.
                        // lastUploadFileFrameNo takes the current frame number as the baseline for
                        // advance detection.
                        if (responseACK == ACK) {
                            // 计算总共有多少包要发送
                            packetCount = finalLen / SECTOR_SIZE;
                            responseACK = -1;
                            lastUploadFileFrameNo = curUploadFileFrameNo;
                            upgradeSectorSize = SECTOR_SIZE;
                            Logger.i("[System]firmware upgrade A-start command ACK success"
                                    + " packetCount=" + packetCount
                                    + " lastUploadFileFrameNo=" + lastUploadFileFrameNo);
                            startAck = true;
                            break;
                        }
                    }
                }

                // 重试后仍未收到成功回复，判定为升级失败
                if (!startAck) {
                    // The worker returns here, and the finally block still clears
                    // upgradeInProgress.
                    Logger.e("[System]firmware upgrade A-start command send failed"
                            + " responseACK=" + responseACK
                            + " curUploadFileFrameNo=" + curUploadFileFrameNo);
                    notifyUpgradeFailed(2023092701);
                    // 发送空数据
                    sendCmdToPort(new byte[]{});
                    return;
                }

                // packetCount 已在启动应答成功后赋值
                Logger.i("[System]firmware upgrade A-start sending file, total packets:" + packetCount);

                // 计算起始发送包的索引
                int startFromNo = 1;
                // 4. 从起始包开始循环发送固件数据包，直到所有包发送完成或失败退出
                int i = startFromNo;
                // i starts at 1 but is replaced by any frame number the device has already
                // requested.
                while (true) {
                    // 检查是否已全部发送
                    if (i > packetCount) {
                        // Reaching a frame past the last one counts as success and is reported
                        // with status 0 and code 2026032314.
                        Logger.i("[System]firmware upgrade A-upgrade file send complete");
                        CmdResultEntity successEntity = new CmdResultEntity();
                        successEntity.setStatus(0);
                        successEntity.setFunc_code(2026032314);
                        scanDataCallback(successEntity); // 上报给上层
                        return;
                    }

                    Logger.i("[System]firmware upgrade A-prepare to send frame(next)=" + i
                            + " curUploadFileFrameNo=" + curUploadFileFrameNo
                            + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                            + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast
                            + " upgradeSectorSize=" + upgradeSectorSize);

                    // 组装升级数据包Payload（地址4字节 + 长度2字节 + 512字节数据）
                    byte[] allData = new byte[4 + 2 + SECTOR_SIZE];

                    // Local copies are taken under the lock so that a request arriving mid-build
                    // cannot mix old and new address bytes.
                    byte[] nowSendAddressCopy = new byte[4];
                    byte[] nowSendLengthCopy = new byte[2];

                    synchronized (upgradeLock) {
                        // 以设备请求的帧号为准
                        if (curUploadFileFrameNo > 0) {
                            // The device's requested frame overrides the local counter. With no
                            // request yet (0), i keeps its own value.
                            i = curUploadFileFrameNo;
                            curUploadFileFrameNo = i;
                        }

                        System.arraycopy(send_address, 0, nowSendAddressCopy, 0, 4);
                        System.arraycopy(send_length, 0, nowSendLengthCopy, 0, 2);
                    }
                    // Frame numbers outside 1..packetCount abort the upgrade, since the slice
                    // below would fall outside the image.
                    if (i <= 0 || i > packetCount) {
                        Logger.e("[System]firmware upgrade A-received illegal packet request frame=" + i + " total=" + packetCount);
                        notifyUpgradeFailed(2023092702);
                        sendCmdToPort(new byte[]{});
                        return;
                    }

                    // 本地推导“真实地址”（地址/长度只给参考，不用于控制推进）
                    int actualFrom = (i - 1) * SECTOR_SIZE;

                    // The data slice is always derived from i. The address and length bytes in the
                    // header are the device's values, and they are zero until the device has sent
                    // a request or a rollback.
                    byte[] realSendData = new byte[SECTOR_SIZE];
                    System.arraycopy(updateFileBytes, actualFrom, realSendData, 0, realSendData.length);

                    Logger.i("[System]firmware upgrade A-send data packet frame=" + i + "/" + packetCount);
                    System.arraycopy(nowSendAddressCopy, 0, allData, 0, 4);
                    System.arraycopy(nowSendLengthCopy, 0, allData, 4, 2);
                    System.arraycopy(realSendData, 0, allData, 4 + 2, realSendData.length);

                    // 发送当前数据包
                    byte[] sendData = CmdHelper.getInstance()
                            .transToStm32CmdData2((byte) 0x24, 8, allData);
                    // Progress "i/total" goes to the callback under code 35 before each first send
                    // of a frame.
                    if (controlCallBack != null) {
                        controlCallBack.onDeviceStatusResult(35, i + "/" + packetCount);
                    }
                    sendCmdToPort(sendData);

                    boolean sentOk = false;
                    int localErrorCount = 0;

                    // 发送后循环等待并检查返回（同一帧可能需要多次重试）
                    while (localErrorCount < MAX_ERRORS) {
                        // Each frame waits up to 180 polls of 100 ms, about 18 s. Resends count
                        // toward the same limit.
                        SystemClock.sleep(100);

                        boolean need2 = false;
                        boolean onNext = false;
                        int nextFrameNo = 0;

                        // A frame number different from the baseline is the advance signal. The
                        // baseline moves to it, so each change is consumed only once.
                        synchronized (upgradeLock) {
                            need2 = isCurReceiveFrameEqLast;
                            nextFrameNo = curUploadFileFrameNo;

                            // 去重：帧号未变化
                            if (nextFrameNo == lastUploadFileFrameNo) {
                                // 不同步 i
                            } else {
                                onNext = true;
                            }
                            if (need2) {
                                isCurReceiveFrameEqLast = false;
                            }
                            if (onNext) {
                                lastUploadFileFrameNo = nextFrameNo;
                            }
                        }

                        if (onNext) {
                            // The outer loop then sends this frame, or finishes if it is past
                            // packetCount.
                            i = nextFrameNo;
                            sentOk = true;
                            Logger.i("[System]firmware upgrade A-received advance signal requestedFrameNo=" + nextFrameNo + " localErrorCount=" + localErrorCount);
                            break;
                        }

                        // 设备要求重发
                        if (need2) {
                            // The same encoded packet is written again without rebuilding it, so a
                            // rollback that changed the address is only picked up on the next
                            // outer iteration.
                            Logger.w("[System]firmware upgrade A-resend data packet frame=" + i + " localErrorCount=" + localErrorCount + " requestedFrameNo=" + nextFrameNo);
                            sendCmdToPort(sendData);
                        } else {
                            // 没收到推进信号时降低日志频率
                            if (localErrorCount == 0 || (localErrorCount % 20 == 0)) {
                                Logger.w("[System]firmware upgrade A-waiting for device 0x25 advance frame=" + i
                                        + " localErrorCount=" + localErrorCount
                                        + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                        + " lastUploadFileFrameNo=" + lastUploadFileFrameNo);
                            }
                        }

                        localErrorCount++;
                    }

                    // Running out of polls without an advance aborts the whole upgrade.
                    if (!sentOk) {
                        Logger.e("[System]firmware upgrade A-send failed, frame=" + i
                                + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast);
                        notifyUpgradeFailed(2023092702);
                        sendCmdToPort(new byte[]{});
                        return;
                    }
                }
            } catch (Exception e) {
                // 异常捕获，避免升级线程崩溃，确保用户有感知
                Logger.e("[System]firmware upgrade A-exception:" + e.getMessage(), e);
                // Any runtime failure on the worker, such as an out-of-range slice, ends the
                // upgrade with a failure notice.
                notifyUpgradeFailed(2023092702);
            } finally {
                // 关闭文件输入流，避免资源泄漏
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        Logger.e("[System]firmware upgrade A-close stream exception", e);
                    }
                }
                // 最终复位：确保所有路径都能释放标记位
                synchronized (upgradeLock) {
                    // Every return inside the worker passes through here, so the next upgrade can
                    // start.
                    upgradeInProgress = false;
                }
            }
        });
    }


    @Override
    public boolean open(String versionCode) {
        // Closing first stops any earlier receive thread and port before a new one is opened.
        close();
        gson = new Gson();
        // A configured device path takes priority over any versionCode matching.
        if (!TextUtils.isEmpty(serialDevPath)) {
            //优先根据配置的串口路径打开
            return openScanner(serialDevPath, 115200);
        }
        if ("".equals(versionCode)) {
            return openScanner("", 115200);
        }
        if (versionCode.contains("")) {
            return openScanner("", 115200);
        } else if (versionCode.contains("") || versionCode.contains("")) {
            return openScanner("", 115200);
        } else if (versionCode.contains("")) {
            return openScanner("", 115200);
        } else if (versionCode.contains("")) {
            return openScanner("", 115200);
        } else if (versionCode.contains("")) {
            return openScanner("", 115200);
        } else if (versionCode.contains("")) {
            return openScanner("", 115200);
        }
        return openScanner("", 115200);
    }

    @Override
    public void sendCmdToPort(String data) {
        if (gson == null) {
            gson = new Gson();
        }
        // The JSON must map to CmdEntity. getBytesToSend chooses the payload from its function
        // code.
        CmdEntity cmdEntity = gson.fromJson(data, CmdEntity.class);
        byte[] bytesToSend = getBytesToSend(cmdEntity);
        sendCmdToPort(bytesToSend);
    }

    private byte[] getBytesToSend(CmdEntity cmdEntity) {
        byte[] sendValue = null;
        // 设置灯控状态
        if (cmdEntity.getFunc_code() == 33) {

            // An independent board takes the value as a single byte. Otherwise box_code is used as
            // a bit mask over the shared status byte kept by CmdHelper.
            boolean independent=CmdHelper.getInstance().isScannerBoardIsIndependent();
            if (independent){
                byte box=(byte) Integer.parseInt(cmdEntity.getValue());
               sendValue = new byte[]{box};
            }else{
                byte status= CmdHelper.getInstance().getScanStatus();
                if("0".equals(cmdEntity.getValue())){
                    // Example: status 0b0101 with box_code 0b0100 and value "0" gives 0b0001;
                    // value "1" with box_code 0b0010 gives 0b0111. Any other value sends the
                    // status unchanged.
                    status=(byte)(status & ~cmdEntity.getBox_code());
                }
                if("1".equals(cmdEntity.getValue())){
                    status= (byte) (status | cmdEntity.getBox_code());
                }
                sendValue = new byte[]{status};
                // Stores the new mask back so the next command builds on it.
                CmdHelper.getInstance().setScanStatus(status);
            }

        }
            // 箱号|状态 + 当前时间戳
        if (cmdEntity.getFunc_code() == 39) {
            // A value without '|' throws ArrayIndexOutOfBoundsException, and non-numeric parts
            // throw NumberFormatException.
            String[] list = cmdEntity.getValue().split("\\|");
            int boxId = Integer.parseInt(list[0]);
            int status = Integer.parseInt(list[1]);

            byte[] boxIdB4 = DataConvertUtil.intToBytesBig(boxId);
            byte[] statusB4 = DataConvertUtil.intToBytesBig(status);
            byte[] timeB4 = DataConvertUtil.intToBytesBig(DataConvertUtil.getSecondTimestampTwo(new Date()));

            // Twelve bytes, each field big-endian: box id, status and a seconds time value.
            // Example: "3|1" gives 00 00 00 03 00 00 00 01 followed by the 4 time bytes.
            sendValue = new byte[12];
            System.arraycopy(boxIdB4, 0, sendValue, 0, 4);
            System.arraycopy(statusB4, 0, sendValue, 4, 4);
            System.arraycopy(timeB4, 0, sendValue, 8, 4);
        }
        // Function codes other than 33 and 39 pass a null payload to CmdHelper.
        return CmdHelper.getInstance().transToStm32CmdData((byte) cmdEntity.getFunc_code(), cmdEntity.getStatus(), sendValue);
    }

    @Override
    public void sendCmdToPort(byte[] data) {
        // Writes are dropped without notice while no port is open. Write errors are only printed.
        if (mScanSerialPort != null) {
            try {
                mScanSerialPort.getOutputStream().write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检测串口是否正常
     */
    @Override
    public boolean detectSerialIsNormal() {
        // Checks only that the port and its output stream objects exist, not that the board
        // answers; isScanBoardDisconnected covers that.
        return mScanSerialPort != null&&mScanSerialPort.getOutputStream()!=null;
    }

    @Override
    public void updateFirmware(String filePath) {
        // Paths not ending in "bin" are ignored without any callback.
        if (filePath.endsWith("bin")) {
            updateFirmwareByFile(filePath);
        }
    }

    @Override
    public void setFilterMap(Map<String, Integer> map) {
    }

    @Override
    public void setWebSocket(WebSocket webSocket) {

    }

    @Override
    public void setReceiveCallBack(ControlCallBack callBack) {
        this.controlCallBack = callBack;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    @Override
    public boolean close() {
        // The reader thread is interrupted before its streams are closed.
        if (mScanReceiverThread != null) {
            mScanReceiverThread.interrupt();
            mScanReceiverThread = null;
        }
        if (mScanSerialPort != null) {
            try {
                mScanSerialPort.getInputStream().close();
                mScanSerialPort.getOutputStream().close();
                mScanSerialPort.closeSerial();
            } catch (IOException e) {
                Logger.e("close serial port stream failed", e);
            }
        }
        // The reference is dropped even when closing the streams failed. The method always reports
        // true.
        mScanSerialPort = null;
        return true;
    }

    /**
     * Polls the input stream without blocking and reassembles frames, while also sending
     * heartbeats from the same loop.
     */
    private class ScanReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            if (mScanSerialPort == null) {
                return;
            }
            // The stream is taken once. If the port field is cleared, the loop condition ends the
            // thread at its next check.
            final InputStream ins = mScanSerialPort.getInputStream();
            final byte[] buffer = new byte[512];
            int bufferIdx = 0;
            while (!isInterrupted() && mScanSerialPort != null && ins != null) {
                // Locks on the thread object itself, so this lock is separate from the locks used
                // for parsing and upgrades.
                synchronized (this) {
                    try {
                        // A heartbeat goes out only when isFastSendHeartBeat reports that its
                        // window has passed.
                        if (!isFastSendHeartBeat()) {
                            sendCmdToPort(new byte[]{});
                        }
                        // 读取串口数据
                        final int readable = (int) ins.available();
                        // Reads no more than the free space left in the 512-byte buffer. Bytes
                        // beyond that wait in the stream for later iterations.
                        if (readable > 0) {
                            int remaining = (int) (buffer.length - bufferIdx);
                            int readRealLen = remaining < readable ? remaining : readable;
                            ins.read(buffer, bufferIdx, readRealLen);
                            bufferIdx += readRealLen;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 粘包拆包，数组长度要大于8
                    int remainingLen = bufferIdx;
                    // More than 8 bytes must remain before a header and length can be read.
                    // Shorter leftovers are kept for the next read.
                    int offset = 0;
                    while (remainingLen > 8) {
                        // 帧头: AA 55
                        if (~buffer[offset] != buffer[offset + 1]) {
                            // Accepts any pair whose second byte is the bitwise complement of the
                            // first; AA 55 is one such pair. Anything else is skipped one byte at
                            // a time.
                            offset++;
                            remainingLen--;
                            continue;
                        }
                        // 根据数据，取出第一次出现的完整包
                        int frameLen = CmdHelper.getInstance().parseLen(buffer, offset + 5) + 8; // 数据包包含数据长度
                        // 如果超过了定义的数组，直接清空缓存
                        if (frameLen > buffer.length) {
                            // The frame length is parseLen at offset + 5 plus 8. A length larger
                            // than the whole buffer can never complete, so all buffered bytes are
                            // dropped.
                            bufferIdx = 0;
                            remainingLen = 0;
                            break;
                        }
                        if (remainingLen >= frameLen) {
                            byte[] newBuff = new byte[frameLen];
                            System.arraycopy(buffer, offset, newBuff, 0, frameLen);
                            // Parsing and callbacks run on ThreadManagerScanA's worker, so slow
                            // callbacks do not stall reading. Each task gets its own copy of the
                            // frame.
                            ThreadManagerScanA.executeSingle(() -> {
                                final List<CmdResultEntity> resultList = transToAndroidReadableData(context, newBuff);
                                if (resultList.isEmpty()) {
                                    return;
                                }
                                // 逐条处理解析结果
                                for (CmdResultEntity result : resultList) {
                                    handlerScanData(result);
                                }
                            });
                            remainingLen = remainingLen - frameLen;
                            offset += frameLen;
                            // Pauses 20 ms after each handed-off frame before looking for the next
                            // one.
                            SystemClock.sleep(20);
                        } else {
                            break; // 数据不完整，等待下一次
                        }
                    }
                    // 剩余数据移到缓存头部
                    if (remainingLen > 0 && offset > 0) {
                        // Unconsumed bytes move to the front. Example: 20 buffered bytes and one
                        // 12-byte frame leave 8 bytes, which are copied to index 0, and bufferIdx
                        // becomes 8.
                        System.arraycopy(buffer, offset, buffer, 0, remainingLen);
                        bufferIdx = remainingLen;
                    } else if (remainingLen <= 0) {
                        // Everything was consumed or discarded, so reading starts again at index
                        // 0.
                        bufferIdx = 0;
                    }
                }
                // The short sleep outside the lock keeps the polling loop from spinning at full
                // speed.
                SystemClock.sleep(2);
            }
            // When the loop ends for any reason other than an interrupt, the port reference is
            // cleared. After that, sends are dropped and detectSerialIsNormal reports false.
            if (!isInterrupted()) {
                mScanSerialPort = null;
            }
        }
    }
}
