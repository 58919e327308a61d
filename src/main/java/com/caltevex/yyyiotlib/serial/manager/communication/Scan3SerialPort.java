/*
 * Connects to a scan board over a serial port, turns its replies into CmdResultEntity objects and
 * reports them as JSON to a registered ControlCallBack, and also pushes board firmware from a
 * local bin file. openScanner starts a receiver thread that cuts frames out of the byte stream.
 * Each frame is handed to ThreadManagerScanB, where it is CRC-checked, decoded by function byte
 * and filtered before scanDataCallback serializes it. The firmware upload runs as a task on
 * ThreadSingerManager and steers itself by polling fields such as curUploadFileFrameNo,
 * lastUploadFileFrameNo, isCurReceiveFrameEqLast and responseACK, which the decode path rewrites
 * as device requests arrive. open must run before results flow, because it creates the Gson that
 * scanDataCallback uses, and setReceiveCallBack must be set or every result and upgrade failure is
 * dropped.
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
import com.caltevex.yyyiotlib.util.ThreadManagerScanB;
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

/**
 * One instance owns at most one open SerialPort and one ScanReceiveThread at a time; open and
 * close replace or release both together.
 */
public class Scan3SerialPort implements ISerialPort {
    /**
     * 客户端请求最大尝试次数
     */
    private static final int MAX_ERRORS                = 180;
    /**
     * 设备应答成功回复码
     */
    private static final int ACK                       = 0;
    /**
     * 型号识别
     */
    String productMode;
    /**
     * handlerScanData holds this lock for its whole body, so entities are examined, filtered and
     * forwarded one at a time even if parse tasks overlap.
     */
    public final Object object = new Object();
    /**
     * 最近心跳时间
     */
    private long lasHeatTime = 0;
    /**
     * 断链时间门限 5分钟
     */
    private static final int DISCONNECT_THRESHOLD = 5 * 60 * 1000;
    ControlCallBack controlCallBack;
    Context         context;
    Gson            gson;
    public static final String TAG                = "Scan3SerialPort";
    private SerialPort mScanSerialPort;        //扫描串口
    private Thread     mScanReceiverThread;    //扫描串口数据接收线程,串口数据均通过扫描板收发
    private String            serialDevPath;
    /**
     * Time of the last heartbeat decision in isFastSendHeartBeat; starts at 0, so the first check
     * always sends.
     */
    private long     lastClickTime;

    // ===================== B板升级（本地文件）共享状态：串口接收线程与上传线程交互 =====================
    /** 升级状态锁 */
    private final Object upgradeLock = new Object();
    /** 当前是否处于升级流程中 */
    private volatile boolean upgradeInProgress = false;
    /** 开始升级指令ACK是否成功 */
    private volatile int responseACK = -1;
    /** 分包页数 */
    private volatile int packetCount = 0;
    /** 当前发送帧号（设备请求的帧号或本地推进） */
    private volatile int curUploadFileFrameNo = 0;
    /** 上一次已确认的帧号，用于判断是否推进 */
    private volatile int lastUploadFileFrameNo = 0;
    /** 标记是否收到重复请求帧号（用于 resend） */
    private volatile boolean isCurReceiveFrameEqLast = false;
    /** 设备报告的扇区大小 */
    private volatile int upgradeSectorSize = 512;
    /** 待发送地址（跟随设备请求更新） */
    private final byte[] send_address = new byte[4];
    /** 待发送长度（跟随设备请求更新） */
    private final byte[] send_length = new byte[2];
    /** 升级文件对应的最大拆包数 */
    private int updateFileTotalCount = 0;
    /** 每包长度 */
    private int SECTOR_SIZE = 512;

    /**
     * Last distance reported for function 0xBF; handlerScanData drops a reading equal to it.
     * Starting at 0 means a first reading of 0 is also dropped.
     */
    int lastRecDistanceValue = 0;
    int errorCount = 0;

    /**
     * Without a device path, open chooses the port from its config argument.
     */
    public Scan3SerialPort(Context context) {
        this.context = context;
    }

    /**
     * With a non-empty device path, open always uses this path at 115200 baud and ignores config
     * for port choice.
     */
    public Scan3SerialPort(Context context, String serialDevPath) {
        this.context = context;
        this.serialDevPath = serialDevPath;
    }

    /**
     * 打开扫描串口
     *
     * @param path
     * @param baudrate
     * @return
     */
    public boolean openScanner(String path, int baudrate) {
        // The previous SerialPort reference is only cleared here, not closed; open calls close
        // first to release the old streams.
        try {
            if (mScanSerialPort != null) {
                mScanSerialPort = null;
            }
            // Opens the given device at the requested baud rate; the remaining four arguments are
            // fixed for every port this class opens.
            mScanSerialPort = new SerialPort(new File(path), baudrate, 0, 8, 1, 0);
            Logger.i("[system] scanner B start init.5");
        } catch (IOException e) {
            e.printStackTrace();
            Logger.i("ScannerB port open fail: " + e.getMessage());
        } catch (SecurityException e) {
            e.printStackTrace();
            Logger.i("[system] scanner B start init.6: " + e.getMessage());
        }
        // The receiver thread is started only when the port object was created; after a logged
        // IOException or SecurityException the method returns false and nothing reads.
        if (mScanSerialPort != null) {
            Logger.i("[Scanner B] Serial port have open success");
            startSaleReceiveThread();
        }
        return mScanSerialPort != null;
    }

    /**
     * 启动扫描器数据接收线程
     */
    private void startSaleReceiveThread() {
        // The old thread is interrupted and forgotten; its loop keeps running until it sees
        // mScanSerialPort become null, so a fresh thread is started alongside.
        if (mScanReceiverThread != null) {
            mScanReceiverThread.interrupt();
            mScanReceiverThread = null;
        }
        mScanReceiverThread = new ScanReceiveThread();
        mScanReceiverThread.start();
    }

    /**
     * 是否快速发送心跳
     * @return boolean
     */
    public boolean isFastSendHeartBeat() {
        // Returns false, which tells the caller to send a heartbeat, once 52 s plus a random 20 to
        // 39 s have passed since the last false, and records the current time. Heartbeat gaps
        // therefore fall between 72 s and 91 s. For example, with probeTime 25 the next false
        // comes 77 s after the previous one; every call before that returns true.
        long currentTimeMillis = System.currentTimeMillis();
        Random random = new Random();
        int probeTime = random.nextInt(20) + 20;
        if (currentTimeMillis - lastClickTime >= 52 * 1000 + probeTime * 1000) {
            lastClickTime = currentTimeMillis;
            return false;
        }
        return true;
    }

    /**
     * True whenever no valid packet has been decoded for over 300000 ms, including the time before
     * the first packet because lasHeatTime starts at 0.
     */
    public boolean isScanBoardDisconnected() {
        return (System.currentTimeMillis() - lasHeatTime) > DISCONNECT_THRESHOLD;
    }

    /**
     * 扫描器串口数据接收线程
     */
    private class ScanReceiveThread extends Thread {
        /**
         * Bytes accumulate in a 512-byte buffer; readIdx counts unconsumed bytes, which after each
         * pass are compacted to the front so the next read appends at index readIdx.
         */
        @Override
        public void run() {
            super.run();
            //判断进程是否在运行，更安全的结束进程
            if (mScanSerialPort == null) {
                return;
            }
            InputStream _InputStream = mScanSerialPort.getInputStream();
            byte[] _Buffer = new byte[512];
            int _Size, readIdx = 0;
            while (mScanSerialPort != null && _InputStream != null) {
                synchronized (this) {
                    //发送心跳测试与下位机的连接情况
                    try {
                        // The heartbeat write happens inside the read loop, so its timing depends
                        // on this loop turning over roughly every 2 ms plus frame-handling time.
                        if (!isFastSendHeartBeat()) {
                            sendCmdToPort(new byte[]{});
                        }
                        // available() keeps the read from blocking, and the size is clipped to
                        // free space: with readIdx 500 and 40 bytes available, only 12 are read
                        // and the rest wait for a later pass.
                        if ((_Size = _InputStream.available()) > 0) {
                            // guard against buffer overflow
                            if (_Size > _Buffer.length - readIdx) {
                                _Size = _Buffer.length - readIdx;
                            }
                            _InputStream.read(_Buffer, readIdx, _Size);
                            readIdx += _Size;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // try to extract and process packets from read buffer
                    int start = 0;
                    // search for a header byte followed by its bitwise complement
                    while (readIdx >= 8) {
                        if (~(int) _Buffer[start] != ((int) _Buffer[start + 1])) {
                            readIdx -= 1;       // take one byte off the begin and retry
                            start += 1;
                            continue;
                        }
                        // Total frame length is the length field CmdHelper.parseLen reads at
                        // offset 5 from the header, plus 8. A frame longer than the 512-byte
                        // buffer can never fit, so the whole buffer is thrown away rather than
                        // waiting forever.
                        int _Length = CmdHelper.getInstance().parseLen(_Buffer, (start + 5)) + 8;
                        if (_Length > 512) {
                            readIdx = 0;        // completely breake receive bufer
                            break;
                        }
                        // A header with too few bytes behind it is kept and finished on a later
                        // read.
                        if (readIdx < _Length) {
                            break;              // need retry read part of packet
                        }
                        // The frame is copied out because the buffer is overwritten by later reads
                        // while the parse task may still be running.
                        final byte[] packet = new byte[_Length];
                        System.arraycopy(_Buffer, start, packet, 0, _Length);
                        // Decoding and callbacks run on ThreadManagerScanB instead of this thread,
                        // so a slow callback does not stall reading.
                        ThreadManagerScanB.executeSingle(() -> {
                            //返回结果解析
                            List<CmdResultEntity> resultEntityList = transToAndroidReadableData(context, packet);
                            if (resultEntityList.isEmpty()) {
                                return;
                            }
                            //数据回调处理
                            for (CmdResultEntity entity : resultEntityList) {
                                //处理扫描数据
                                handlerScanData(entity);
                            }
                        });
                        readIdx -= _Length;
                        start += _Length;
                        // A 20 ms pause after each extracted frame spaces out the parse tasks
                        // handed to ThreadManagerScanB.
                        SystemClock.sleep(20);
                    }
                    // Compaction example: with 30 buffered bytes and one 20-byte frame taken,
                    // start is 20 and readIdx 10, so bytes 20..29 move to 0..9. Bytes skipped
                    // during header search are dropped the same way.
                    if (readIdx > 0 && start > 0) {
                        System.arraycopy(_Buffer, start, _Buffer, 0, readIdx);
                    }
                }
                SystemClock.sleep(2);
            }
            // Clearing the field once the loop exits also makes detectSerialIsNormal and
            // sendCmdToPort treat the port as closed.
            mScanSerialPort = null;
        }
    }

    /**
     * 处理扫描数据
     * @param _CmdResultEntity
     */
    private void handlerScanData(CmdResultEntity _CmdResultEntity) {
        // Runs on the parse thread; the upgrade task runs elsewhere, so shared frame fields that
        // feed it are changed under upgradeLock where it matters.
        synchronized (object) {
            if (_CmdResultEntity == null) {
                return;
            }
            // Upgrade replies arrive here with a value of the form frameNo|total built in
            // setOtherValues. responseACK is recomputed from the status, status 0 meaning ACK, for
            // the start-command loop to see.
            if (_CmdResultEntity.getFunc_code() == (byte) 0xBC) {
                // 升级返回
                responseACK = (_CmdResultEntity.getStatus() == 0) ? ACK : -1;
                String progressStr = _CmdResultEntity.getValue();
                Logger.i("[System]firmware upgrade B BackUpdata status=" + _CmdResultEntity.getStatus()
                        + " responseACK=" + responseACK + " progress=" + progressStr);
                // 0xBC 类型返回进度（格式 "帧号|总数"）
                if (null != progressStr && _CmdResultEntity.getStatus() != 2) {
                    int pipeIdx = progressStr.indexOf('|');
                    if (pipeIdx > 0) {
                        try {
                            // A value that is not a number is caught below, and the frame state
                            // stays as it was.
                            int deviceReceivedFrameNo = Integer.parseInt(progressStr.substring(0, pipeIdx));
                            int localSectorBase = (upgradeSectorSize > 0) ? upgradeSectorSize : 512;
                            if (deviceReceivedFrameNo > 0 && deviceReceivedFrameNo <= packetCount) {
                                // 本地帧号减一 * 扇区大小 = 偏移量（localSectorBase）
                                int addressPosition = (deviceReceivedFrameNo - 1) * localSectorBase;
                                byte[] addressByte = DataConvertUtil.intToBytesLittle(addressPosition);
                                // lengthByte 用 localSectorBase（不用设备 send 中的值）
                                byte lenHigh = (byte) ((localSectorBase >> 8) & 0xFF);
                                byte len2 = (byte) (localSectorBase & 0xFF);
                                synchronized (upgradeLock) {
                                    curUploadFileFrameNo = deviceReceivedFrameNo;
                                    isCurReceiveFrameEqLast = false;
                                    System.arraycopy(addressByte, 0, send_address, 0, 4);
                                    send_length[0] = lenHigh;
                                    send_length[1] = len2;
                                }
                                Logger.i("[System]firmware upgrade B BackUpdata progress rollback -> progressFrameNo="
                                        + deviceReceivedFrameNo + " addressPosition=" + addressPosition
                                        + " calcSector=" + localSectorBase + " packetCount=" + packetCount);
                            }
                        } catch (Exception e) {
                            //掉帧了，使用之前的帧号重试（不修改帧号）
                        }
                    }
                }
                // ID 35 also carries the n/total progress text sent by the upload loop, so
                // listeners get both kinds on the same channel.
                if(controlCallBack != null) {
                    controlCallBack.onDeviceStatusResult(35, _CmdResultEntity.getValue());
                }
                // B板 0xBC status==1 表示升级完成/进入下一包
                if (_CmdResultEntity.getStatus() == 1) {
                    curUploadFileFrameNo = curUploadFileFrameNo + 1;
                    _CmdResultEntity.setValue("");
                    if(controlCallBack != null) {
                        controlCallBack.onDeviceStatusResult(CmdConstants.SocketDataId.UPDATE_END, "固件升级成功");
                    }
                }
                // Status 2 forwards two things: a separate failure entity with code 2023092702,
                // then this entity with value ERROR.
                if (_CmdResultEntity.getStatus() == 2) {
                    // 升级包出现异常,直接返回错误结果
                    _CmdResultEntity.setValue("ERROR");
                    notifyUpgradeFailed(2023092702);
                }
            }
            // setOtherValues puts a decimal string here, so parseInt succeeds for decoded 0xBF
            // frames. Readings 120, 120, 121 forward the first and third; the duplicate is turned
            // into null and scanDataCallback drops it.
            if (_CmdResultEntity.getFunc_code() == (byte) 0xBF) {
                String currentDistance = _CmdResultEntity.getValue();
                int value = Integer.parseInt(currentDistance);
                if (value != lastRecDistanceValue) {
                    lastRecDistanceValue = value;
                } else {
                    _CmdResultEntity = null;
                }
            }
            scanDataCallback(_CmdResultEntity);
        }
    }

    /**
     * @param context
     * @param _Buffer
     * @return
     * @description 将串口拿到的数据转换成统一格式
     */
    public List<CmdResultEntity> transToAndroidReadableData(Context context, byte[] _Buffer) {
        // A null or empty buffer gives an empty list. The receiver thread always passes one
        // complete frame, so splitting only happens when that frame fails its CRC.
        List<CmdResultEntity> resultList  = new ArrayList<>();
        if (null == _Buffer || _Buffer.length == 0) {
            return resultList;
        }
        // 优先尝试标准处理
        CmdResultEntity entity = processSinglePacket(context, _Buffer);
        if (entity != null) {
            resultList.add(entity);
            return resultList;
        }
        // 标准处理失败 → 尝试智能拆包（粘包数据）
        List<byte[]> splitPackets = splitStickyPacket(_Buffer);
        if (splitPackets.isEmpty()) {
            Logger.e("[System]no valid packet after sticky-packet splitting, discard raw data" + DataConvertUtil.byte2HexStr(_Buffer, true));
            return resultList;
        }
        for (byte[] packet : splitPackets) {
            CmdResultEntity entity2 = processSinglePacket(context, packet);
            if (entity2 != null) {
                resultList.add(entity2);
            }
        }
        return resultList;
    }

    /**
     * 智能拆包
     * 当标准处理（单包整体CRC校验）失败时调用，从原始数据中逐段提取
     * 候选包（AA 55 ... 0x0D），返回之后交由 processSinglePacket 逐段做CRC校验
     */
    private List<byte[]> splitStickyPacket(byte[] _Buffer) {
        // Candidates begin at AA 55 and end at the next 0x0D inclusive, just before the next AA
        // 55, or at the end of the data. For AA 55 a b c d 0D AA 55 ..., the first piece is bytes
        // 0..6 and scanning resumes at byte 7. A 0x0D inside payload or CRC ends a piece early,
        // and the CRC check rejects it.
        List<byte[]> result = new ArrayList<>();
        if (_Buffer == null || _Buffer.length < 6) {
            return result;
        }
        int total = _Buffer.length;
        int i = 0;
        // The bound keeps i + 1 inside the array when testing the two header bytes.
        while (i <= total - 2) {
            // 寻找帧头 AA 55
            if ((_Buffer[i] & 0xFF) == 0xAA && (_Buffer[i + 1] & 0xFF) == 0x55) {
                // 从帧头之后开始查找帧尾 0x0D
                // 若在帧尾之前碰到新帧头 AA 55，说明当前帧尾丢失，以该帧头为正确帧头重新计算帧尾
                // 说明：此处为扫描方向：从第 i+2 字节开始向后逐字节查找 0x0D → 新帧尾，或查找新的 AA 55 → 重置帧头，否则到数组末尾
                int endIdx = -1;
                int frameTail = -1;
                int j = i + 2;
                while (j < total) {
                    if ((_Buffer[j] & 0xFF) == 0x0D) {
                        endIdx = j;
                        frameTail = j + 1; // 帧尾后的第一个字节
                        break;
                    }
                    // 碰到新帧头 → 当前帧尾丢失，以新帧头为起点重新计算帧尾
                    if (j + 1 < total && (_Buffer[j] & 0xFF) == 0xAA && (_Buffer[j + 1] & 0xFF) == 0x55) {
                        // The piece ends before the new header, and frameTail points at that
                        // header so the next pass starts a new piece there.
                        endIdx = j - 1;
                        frameTail = j;
                        break;
                    }
                    j++;
                }
                // With no terminator and no new header, the rest of the data forms the last piece
                // and the outer loop ends because i becomes total.
                if (endIdx == -1) {
                    endIdx = total - 1;
                    // 未找到帧尾也未找到新帧头 → 到接近结尾退出循环
                    frameTail = total;
                }
                int pktLen = endIdx - i + 1;
                // Pieces under 6 bytes are dropped, since processSinglePacket reads up to index 5.
                if (pktLen >= 6) {
                    byte[] packet = new byte[pktLen];
                    System.arraycopy(_Buffer, i, packet, 0, pktLen);
                    result.add(packet);
                } else {
                    Logger.e("[System]split out incomplete packet, length insufficient, discard");
                }
                // 发起下一个指针尝试
                i = frameTail;
            } else {
                i++;
            }
        }
        return result;
    }

    /**
     * 标准处理单个协议包
     */
    private CmdResultEntity processSinglePacket(Context context, byte[] _Buffer) {
        // Expects at least 6 bytes. The code from Crc16Utils.getCrcCode with arguments 4 and 0
        // must match byte 2 as its low byte and byte 3 as its high byte, or the packet is rejected
        // with null.
        int verifyCode = Crc16Utils.getCrcCode(_Buffer, 4, 0);
        if (_Buffer[2] != (byte) (verifyCode & 0xFF) || _Buffer[3] != (byte) ((verifyCode & 0xFF00) >> 8)) {
            Logger.e("[System]scanner B crc checksum error:" + DataConvertUtil.byte2HexStr(_Buffer, true));
            return null;
        }
        // Byte 4 is the function code and byte 5 the default status; setOtherValues may replace
        // either, depending on the function.
        CmdResultEntity entity = new CmdResultEntity();
        entity.setStatus(_Buffer[5]);
        entity.setRaw_data(DataConvertUtil.byte2HexStr(_Buffer, true));
        entity.setFunc_code(_Buffer[4]);
        if (_Buffer[4] == (byte) 0xBA) {
            if (entity.getStatus() == 1 && entity.getStatus() == 3) {
                entity.setBox_code(1); // 出币口
            }
            if (entity.getStatus() == 2 && entity.getStatus() == 4) {
                entity.setBox_code(1); // 反币口
            }
        }
        // Every accepted packet leaves here with box code 2 unless setOtherValues sets another;
        // 0xBE does, from byte 8.
        entity.setBox_code(2);
        setOtherValues(_Buffer, entity);
        return entity;
    }

    /**
     * @param _Buffer
     * @param _CmdResultEntity
     * @description 处理扫描板回来的数据类型
     */
    private void setOtherValues(byte[] _Buffer, CmdResultEntity _CmdResultEntity) {
        // Any CRC-valid packet counts as a sign of life for the disconnect check, whatever its
        // function code. Function codes without a case keep only status, raw data, function and
        // box code.
        lasHeatTime = System.currentTimeMillis();
        switch (_Buffer[4]) {
            case (byte) 0xBA:
                // 解析IP地址
                _CmdResultEntity.setValue(CmdHelper.parseIpAddress(_Buffer, 8));
                break;
            case (byte) 0xBE:
                // 查询可循环面额
                int denoLen = Scan2SerialPort.getFinalLen(_Buffer, _Buffer.length, 9);
                byte[] denoArray = new byte[denoLen];
                System.arraycopy(_Buffer, 9, denoArray, 0, denoLen);
                String denoDesc = new String(denoArray);
                String[] denoArr = denoDesc.split("\\r");
                _CmdResultEntity.setBox_code(_Buffer[8]);
                _CmdResultEntity.setValue(denoArr.length > 1 ? denoArr[denoArr.length - 2] : denoArr[0]);
                _CmdResultEntity.setStatus(2);//出币
                break;
            case (byte) 0xBD:
                // 读取版本号
                if (_Buffer.length < 9) {
                    break;
                }
                int B_vLen = _Buffer.length - 9;
                byte[] arrayBver = new byte[B_vLen];
                System.arraycopy(_Buffer, 9, arrayBver, 0, B_vLen);
                String version = new String(arrayBver);
                _CmdResultEntity.setValue(version);
                break;
            case (byte) 0xBF:
                // 距离值
                _CmdResultEntity.setValue("" + DataConvertUtil.bytesToIntLittle(_Buffer, 8));
                break;
            case (byte) 0xC0:
            case (byte) 0xC2:
                //读取计数
                if (_Buffer.length < 16) {
                    break;
                }
                if (_Buffer[11] == 0x00) {
                    byte[] reserve = new byte[2];
                    System.arraycopy(_Buffer, 14, reserve, 0, 2);
                    String error = DataConvertUtil.byte2HexStr(reserve, true);
                    _CmdResultEntity.setFunc_code(CmdConstants.CommonDataId.QR_DISTANCE_ERROR);
                    _CmdResultEntity.setValue(error);
                } else {
                    if (_Buffer.length < 18) {
                        break;
                    }
                    long count = DataConvertUtil.bytesToIntBig(_Buffer, 14);
                    // The function code still holds the original byte here, because the rename
                    // happens after this test.
                    if (_CmdResultEntity.getFunc_code() == (byte) 0xC0) {
                        _CmdResultEntity.setFunc_code(CmdConstants.CommonDataId.QR_DISTANCE);
                    } else {
                        //读取币器计数
                        _CmdResultEntity.setFunc_code(CmdConstants.CommonDataId.COMPRESSOR_REAL_DISTANCE);
                    }
                    _CmdResultEntity.setValue(count + "");
                }
                break;
            case (byte) 0xC1:
                // MPPT数据(光伏)
                if (_Buffer.length < 8) {
                    break;
                }
                int mpptElen = _Buffer.length - 8;
                byte[] mpptEarray = new byte[mpptElen];
                System.arraycopy(_Buffer, 8, mpptEarray, 0, mpptElen);
                _CmdResultEntity.setValue(CmdHelper.getInstance().transRawDataToMPPTEntity(mpptEarray));
                break;
            case (byte) 0xC3:
                // The byte is read as a signed Java byte, so values above 127 appear as negative
                // numbers.
                _CmdResultEntity.setValue("" + (int) _Buffer[8]);
                _CmdResultEntity.setFunc_code(CmdConstants.CommonDataId.COMPRESSOR_MOTOR_STATE);
                break;
            // A 14-byte 0x24 packet is the device asking for data: address at bytes 8..11, length
            // at 12..13. A positive length becomes the sector size, and the frame is address /
            // sector + 1. Address 1024 with sector 512 gives frame 3. A frame equal to
            // lastUploadFileFrameNo sets isCurReceiveFrameEqLast, and the upload loop resends.
            // Other lengths skip this block entirely.
            case 0x24:
                if (_Buffer.length == 14) {
                    // 设备请求帧号
                    _CmdResultEntity.setStatus(1);

                    // 存储设备地址/长度，用于升级管理
                    synchronized (upgradeLock) {
                        System.arraycopy(_Buffer, 8, send_address, 0, 4);
                        System.arraycopy(_Buffer, 12, send_length, 0, 2);

                        // 请求中包含扇区大小，用于计算帧号
                        int lenVal = DataConvertUtil.bytesToInt(send_length[1], send_length[0]);
                        if (lenVal > 0) {
                            upgradeSectorSize = lenVal;
                        }
                        int requestedAddr = DataConvertUtil.bytesToIntLittle(_Buffer, 8);
                        int baseSector = (upgradeSectorSize > 0) ? upgradeSectorSize : 512;
                        curUploadFileFrameNo = (requestedAddr / baseSector) + 1;
                        Logger.i("[System]firmware upgrade B 0x25 request: addressPosition=" + requestedAddr
                                + " localSector=" + baseSector
                                + " requestedSector=" + lenVal
                                + " upgradeSectorSize=" + upgradeSectorSize
                                + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                + " packetCount=" + packetCount);

                        // 判断是否重复（与上一次已确认帧号相同）
                        if (curUploadFileFrameNo == lastUploadFileFrameNo) {
                            isCurReceiveFrameEqLast = true;
                        }
                    }
                    String str = curUploadFileFrameNo + "|" + packetCount;
                    Logger.i("[System]firmware upgrade B-upgrade data packet request:" + str);
                    _CmdResultEntity.setValue(str);
                }
                break;
            case (byte) 0xBC:
                // 升级应答
                _CmdResultEntity.setStatus(_Buffer[8]);
                String str = DataConvertUtil.bytesToInt(_Buffer[6], _Buffer[7]) + 1 + "|" + updateFileTotalCount;
                _CmdResultEntity.setValue(str);
                synchronized (upgradeLock) {
                    responseACK = (_CmdResultEntity.getStatus() == 0) ? ACK : -1;
                }
                break;
            case 0x25:
                // 升级结束
                int endFlag = _Buffer[8];
                Logger.i("[System]firmware upgrade B-upgrade end endFlag=" + endFlag
                        + " raw=" + DataConvertUtil.byte2HexStr(_Buffer, true));
                if (endFlag == (byte) 1 && controlCallBack != null) {
                    controlCallBack.onDeviceStatusResult(CmdConstants.SocketDataId.UPDATE_END, "固件升级成功");
                }
                // 结束标志为1 → 帧号递增
                if (endFlag == (byte) 1) {
                    curUploadFileFrameNo = curUploadFileFrameNo + 1;
                    _CmdResultEntity.setValue("");
                }
                if (endFlag == (byte) 2) {
                    _CmdResultEntity.setValue("ERROR");
                }
                break;
        }
    }

    private void scanDataCallback(CmdResultEntity _CmdResultEntity) {
        // A null entity, such as a repeated distance, produces no callback.
        if (_CmdResultEntity == null) {
            // 防止下位机连续返回结果
            return;
        }
        // Function 0xBB results are never forwarded.
        if (_CmdResultEntity.getFunc_code() == (byte) 0xBB) {
            return;
        }
        if (controlCallBack != null) {
            // The entity is sent as Gson JSON, so listeners see its fields, not Java objects.
            controlCallBack.onResult(gson.toJson(_CmdResultEntity));
        }
    }

    /**
     * 通知上位机固件升级失败
     */
    private void notifyUpgradeFailed(int yyyResultCode) {
        // Failures travel the normal result path with status -1 and the given code in the function
        // field, so they reach listeners only when a callback and Gson are set.
        CmdResultEntity failEntity = new CmdResultEntity();
        failEntity.setStatus(-1);
        failEntity.setFunc_code(yyyResultCode);
        scanDataCallback(failEntity);
    }

    /**
     * B板固件升级：直接从给定路径读取 bin 文件，按 512 字节分包串口发送。
     * 升级流程：
     *   1. 发送升级开始指令（0x23），携带补齐后的文件长度 + CRC16，等待 ACK
     *   2. 按设备请求的帧号逐包发送（4字节地址 + 2字节长度 + 512字节数据）
     *   3. 每包发送后等待设备推进帧号，收到重复请求时重发
     *   - bin 文件大小需 ≥ 5KB，否则升级条件不足
     * 注意：
     *   - 串口返回由 Scan3SerialPort 的串口接收线程处理，更新共享状态
     *   - 升级上传线程在独立线程中运行，与串口接收线程通过 synchronized 共享状态
     * @param filePath 固件 .bin 文件完整路径
     */
    public void updateFirmwareByFile(String filePath) {
        // File checks run on the caller's thread; a missing or unreadable file is reported before
        // any upgrade state changes.
        final File dataFile = new File(filePath);
        if (!dataFile.exists() || !dataFile.canRead()) {
            Logger.e("[System]firmware upgrade B-exception: file does not exist or not readable");
            notifyUpgradeFailed(2023092701);
            return;
        }
        // 防止同一时间多次点击触发升级
        synchronized (upgradeLock) {
            if (upgradeInProgress) {
                Logger.e("[System]firmware upgrade B-task already in progress, reject duplicate start");
                notifyUpgradeFailed(2023092701);
                return;
            }
            upgradeInProgress = true;
            // 重置升级状态
            responseACK = -1;
            packetCount = 0;
            curUploadFileFrameNo = 0;
            lastUploadFileFrameNo = 0;
            isCurReceiveFrameEqLast = false;
            upgradeSectorSize = 512;
            java.util.Arrays.fill(send_address, (byte) 0);
            java.util.Arrays.fill(send_length, (byte) 0);
        }
        ThreadSingerManager.executeSingle(() -> {
            InputStream inputStream = null;
            try {
                long length = dataFile.length();
                // The whole file is read into one int-indexed array, so lengths above
                // Integer.MAX_VALUE are refused.
                if (length <= 0 || length > Integer.MAX_VALUE) {
                    Logger.e("[System]firmware upgrade B-exception: illegal file length " + length);
                    notifyUpgradeFailed(2023092701);
                    return;
                }
                // 升级条件：bin 文件大小需 ≥ 5KB
                if (length < 5 * 1024) {
                    Logger.e("[System]firmware upgrade B-file size less than 5120 bytes, upgrade conditions not met");
                    notifyUpgradeFailed(2023092701);
                    return;
                }
                int fileLength = (int) length;
                // 拆成 512 字节的包（最后一包不足补零）
                int bytePerFrame = 512;
                // The last packet is filled with zeros. A 5200-byte file has remainder 80, is
                // padded to 5632 bytes, and makes 11 packets. The new array is already zeroed, so
                // the padding needs no extra write.
                int remainder = fileLength % bytePerFrame;
                int paddedLength = (remainder == 0) ? fileLength : fileLength + (bytePerFrame - remainder);
                byte[] fileContent = new byte[paddedLength];
                inputStream = new FileInputStream(dataFile);
                int totalRead = 0;
                // read may return fewer bytes than asked, so it loops until the file is fully read
                // or EOF comes early.
                while (totalRead < fileLength) {
                    int r = inputStream.read(fileContent, totalRead, fileLength - totalRead);
                    if (r == -1) {
                        break;
                    }
                    totalRead += r;
                }
                if (totalRead != fileLength) {
                    Logger.e("[System]firmware upgrade B-read incomplete, expected=" + fileLength + " actual=" + totalRead);
                    notifyUpgradeFailed(2023092701);
                    return;
                }
                // CRC16 校验（整文件，低字节在前高字节在后）
                int crc16 = Crc16Utils.getCrcCode(fileContent, 0, 0);
                byte crcL = (byte) (crc16 & 0xFF);
                byte crcH = (byte) ((crc16 >> 8) & 0xFF);

                // 第1步：发送升级开始指令并等待串口返回 ACK（B板 responseACK==0 才算成功）
                boolean startCmdSuccess = false;
                // Each attempt sends function 0x23 with argument 7 and a payload of the padded
                // length plus CRC low and high bytes, then waits 300 ms for a reply path to set
                // responseACK to ACK. Any 0xBC reply with status 0 counts.
                for (int errorCnt = 0; errorCnt < MAX_ERRORS; errorCnt++) {
                    byte[] lengthBytes = DataConvertUtil.intToBytesLittle(paddedLength);
                    byte[] startUpgradeArray = new byte[lengthBytes.length + 2];
                    System.arraycopy(lengthBytes, 0, startUpgradeArray, 0, lengthBytes.length);
                    System.arraycopy(new byte[]{crcL, crcH}, 0, startUpgradeArray, lengthBytes.length, 2);
                    byte[] startByteSource = CmdHelper.getInstance().transToStm32CmdData2((byte) 0x23, 7, startUpgradeArray);
                    Logger.i("[System]firmware upgrade B-send start command attempt " + (errorCnt + 1) + "/" + MAX_ERRORS
                            + " finalLength=" + paddedLength);
                    sendCmdToPort(startByteSource);
                    // 每次发送后等待串口回调更新 responseACK
                    SystemClock.sleep(300);
                    synchronized (upgradeLock) {
                        if (responseACK == ACK) {
                            // 一个包对应 512 字节
                            packetCount = paddedLength / bytePerFrame;
                            responseACK = -1;
                            // The baseline is whatever frame number has arrived so far, usually 0,
                            // so the first device request counts as an advance.
                            lastUploadFileFrameNo = curUploadFileFrameNo;
                            upgradeSectorSize = bytePerFrame;
                            Logger.i("[System]firmware upgrade B-start command ACK success packetCount=" + packetCount
                                    + " lastUploadFileFrameNo=" + lastUploadFileFrameNo);
                            startCmdSuccess = true;
                            break;
                        }
                    }
                }
                if (!startCmdSuccess) {
                    Logger.e("[System]firmware upgrade B-start command send failed responseACK=" + responseACK
                            + " curUploadFileFrameNo=" + curUploadFileFrameNo);
                    notifyUpgradeFailed(2023092701);
                    // On failure, an empty array is passed to sendCmdToPort after the failure
                    // report; the same happens after the other upload failures below.
                    sendCmdToPort(new byte[]{});
                    return;
                }

                // 第2步：开始发送升级数据包
                Logger.i("[System]firmware upgrade B-start sending file, total packets:" + packetCount);
                boolean sendFailed = false;
                // Frame numbers are 1-based: frame n covers file bytes (n - 1) * 512 up to n *
                // 512.
                int tempIndex = 1;
                while (tempIndex <= packetCount) {
                    Logger.i("[System]firmware upgrade B-preparing to send frame(next)=" + tempIndex
                            + " curUploadFileFrameNo=" + curUploadFileFrameNo
                            + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                            + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast
                            + " upgradeSectorSize=" + upgradeSectorSize);
                    // 1. 从共享状态读取地址/长度及当前帧号（帧号以设备返回为准）
                    byte[] tmpAddr = new byte[4];
                    byte[] tmpLen = new byte[2];
                    synchronized (upgradeLock) {
                        // The device's requested frame wins whenever it is positive. Address and
                        // length are copied under the lock so a concurrent request cannot leave
                        // them half updated.
                        tempIndex = curUploadFileFrameNo > 0 ? curUploadFileFrameNo : tempIndex;
                        System.arraycopy(send_address, 0, tmpAddr, 0, 4);
                        System.arraycopy(send_length, 0, tmpLen, 0, 2);
                    }
                    if (tempIndex <= 0 || tempIndex > packetCount) {
                        // 请求帧号越界则终止
                        Logger.e("[System]firmware upgrade B-received illegal packet request frame=" + tempIndex + " total=" + packetCount);
                        notifyUpgradeFailed(2023092702);
                        sendCmdToPort(new byte[]{});
                        sendFailed = true;
                        break;
                    }
                    // 2. 拼装数据包：4字节地址 + 2字节长度 + 512字节数据
                    byte[] data = new byte[bytePerFrame];
                    // For frame 3 this copies file bytes 1024..1535.
                    System.arraycopy(fileContent, (tempIndex - 1) * bytePerFrame, data, 0, bytePerFrame);
                    // The payload is 4 address bytes, 2 length bytes and 512 data bytes, 518 in
                    // total, sent as function 0x24 with argument 8.
                    byte[] dataArray = new byte[tmpAddr.length + tmpLen.length + data.length];
                    System.arraycopy(tmpAddr, 0, dataArray, 0, tmpAddr.length);
                    System.arraycopy(tmpLen, 0, dataArray, tmpAddr.length, tmpLen.length);
                    System.arraycopy(data, 0, dataArray, tmpAddr.length + tmpLen.length, data.length);
                    Logger.i("[System]firmware upgrade B-send data packet frame=" + tempIndex + "/" + packetCount);
                    byte[] byteSource = CmdHelper.getInstance().transToStm32CmdData2((byte) 0x24, 8, dataArray);
                    if (controlCallBack != null) {
                        controlCallBack.onDeviceStatusResult(35, tempIndex + "/" + packetCount);
                    }
                    sendCmdToPort(byteSource);
                    // 3. 等待当前包应答（重试窗口 + 帧号变更 或 isCurReceiveFrameEqLast）
                    boolean packetSent = false;
                    int nextFrameNo = tempIndex;
                    // Every 100 ms, an advance counts as soon as curUploadFileFrameNo differs from
                    // lastUploadFileFrameNo, even if it moved backwards. A duplicate request
                    // resends the same bytes and keeps waiting within the same 180-poll budget.
                    for (int sendRetry = 0; sendRetry < MAX_ERRORS; sendRetry++) {
                        // B板串口回调更新异步，两次检测间需要一个等待窗口
                        SystemClock.sleep(100);
                        boolean needResend = false;
                        boolean frameAdvanced = false;
                        int requestedFrameNo = tempIndex;
                        synchronized (upgradeLock) {
                            needResend = isCurReceiveFrameEqLast;
                            requestedFrameNo = curUploadFileFrameNo;
                            frameAdvanced = (requestedFrameNo != lastUploadFileFrameNo);
                            if (needResend) {
                                isCurReceiveFrameEqLast = false;
                            }
                            if (frameAdvanced) {
                                lastUploadFileFrameNo = requestedFrameNo;
                            }
                        }
                        // Moving to packetCount + 1, through 0xBC status 1 or a 0x25 end flag of
                        // 1, ends the while loop and leads to the completion report.
                        if (frameAdvanced) {
                            Logger.i("[System]firmware upgrade B-received advance signal requestedFrameNo=" + requestedFrameNo
                                    + " retry=" + sendRetry);
                            nextFrameNo = requestedFrameNo;
                            packetSent = true;
                            break;
                        }
                        if (needResend) {
                            Logger.w("[System]firmware upgrade B-resend data packet frame=" + tempIndex
                                    + " retry=" + sendRetry + " requestedFrameNo=" + requestedFrameNo
                                    + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast);
                            sendCmdToPort(byteSource);
                            continue;
                        }
                        // 防止日志刷屏：等待阶段每20次输出一次
                        if (sendRetry == 0 || sendRetry % 20 == 0) {
                            Logger.w("[System]firmware upgrade B-waiting for device 0x25 advance frame=" + tempIndex
                                    + " retry=" + sendRetry
                                    + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                    + " lastUploadFileFrameNo=" + lastUploadFileFrameNo);
                        }
                    }
                    // With no advance after 180 polls, the upload reports failure and stops.
                    if (!packetSent) {
                        Logger.e("[System]firmware upgrade B-send failed frame=" + tempIndex
                                + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast);
                        notifyUpgradeFailed(2023092702);
                        sendCmdToPort(new byte[]{});
                        sendFailed = true;
                        break;
                    }
                    tempIndex = nextFrameNo;
                }
                // Completion is reported with status 0 and code 2026032314 through the normal
                // result path.
                if (!sendFailed) {
                    // 全部包发送完成
                    Logger.i("[System]firmware upgrade B-upgrade file send complete");
                    CmdResultEntity completeEntity = new CmdResultEntity();
                    completeEntity.setStatus(0);
                    completeEntity.setFunc_code(2026032314);
                    scanDataCallback(completeEntity);
                }
            } catch (Exception e) {
                // Any unexpected exception in the task, including an IOException while reading,
                // reports code 2023092702.
                Logger.e("[System]firmware upgrade B-exception:" + e.getMessage(), e);
                notifyUpgradeFailed(2023092702);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioException) {
                        Logger.e("[System]firmware upgrade B-close stream exception", ioException);
                    }
                }
                // Clearing the flag here, whatever the outcome, lets a later updateFirmwareByFile
                // call start again.
                synchronized (upgradeLock) {
                    upgradeInProgress = false;
                }
            }
        });
    }

    @Override
    public boolean open(String config) {
        // Closing first stops the old receiver loop and releases the old port before another is
        // opened on reopen.
        close();
        gson = new Gson();
        productMode = config;
        // An explicit device path from the constructor takes priority; otherwise the path is
        // chosen by testing config against the literals below, each opened at 115200 baud.
        if (!TextUtils.isEmpty(serialDevPath)) {
            return openScanner(serialDevPath, 115200);
        } else {
            // 适配不同设备型号进行串口定位
            if ("".equals(config)) {
                return openScanner("", 115200);
            } else if (config.contains("")) {
                return openScanner("", 115200);
            } else if (config.contains("")) {
                return openScanner("", 115200);
            } else if (config.contains("") || config.contains("")) {
                return openScanner("", 115200);
            } else if (config.contains("")) {
                return openScanner("", 115200);
            } else if (config.contains("")) {
                return openScanner("", 115200);
            } else {
                return openScanner("", 115200);
            }
        }
    }

    @Override
    public boolean close() {
        // Interrupting alone does not stop the receiver; nulling mScanSerialPort below is what
        // ends its loop.
        if (mScanReceiverThread != null) {
            mScanReceiverThread.interrupt();
            mScanReceiverThread = null;
        }
        if (null != mScanSerialPort) {
            // The reference is cleared even if closing a stream throws, so later sends become
            // no-ops.
            try {
                mScanSerialPort.getInputStream().close();
                mScanSerialPort.getOutputStream().close();
                mScanSerialPort.closeSerial();
            } catch (IOException e) {
                Logger.e("close serial port stream failed", e);
            }
        }
        mScanSerialPort = null;
        return true;
    }

    @Override
    public void sendCmdToPort(String value) {
        // Gson is created on demand here so commands can be sent even before open.
        if (gson == null) {
            gson = new Gson();
        }
        sendCmdToPort(getBytesToSend(gson.fromJson(value, CmdEntity.class)));
    }

    private byte[] getBytesToSend(CmdEntity cmdEntity) {
        byte[] dataArray = null;
        // Function 33: an independent scan board gets the value as one byte. Otherwise, value "0"
        // clears and "1" sets the box_code bits in the shared scan status, which is stored back.
        // With status 0x03, box 0x02 and "0", 0x01 is sent.
        if (cmdEntity.getFunc_code() == 33) {
            // 投币
            if (CmdHelper.getInstance().isScannerBoardIsIndependent()) {
                dataArray = new byte[]{(byte) Integer.parseInt(cmdEntity.getValue())};
            } else {
                byte SCAN_BOARD_STATE = CmdHelper.getInstance().getScanStatus();
                if ("0".equals(cmdEntity.getValue())) {
                    SCAN_BOARD_STATE &= ~cmdEntity.getBox_code();
                }
                if ("1".equals(cmdEntity.getValue())) {
                    SCAN_BOARD_STATE |= cmdEntity.getBox_code();
                }
                dataArray = new byte[]{SCAN_BOARD_STATE};
                CmdHelper.getInstance().setScanStatus(SCAN_BOARD_STATE);
            }
        }
        // Function 39 expects "a|b" and sends 12 bytes: a, b and the current seconds timestamp,
        // each as 4 bytes from intToBytesBig.
        if (cmdEntity.getFunc_code() == 39) {
            String[] valueArray = cmdEntity.getValue().split("\\|");
            byte[] time = DataConvertUtil.intToBytesBig(Integer.parseInt(valueArray[0]));
            byte[] servoType = DataConvertUtil.intToBytesBig(Integer.parseInt(valueArray[1]));
            byte[] timeStamp = DataConvertUtil.intToBytesBig(DataConvertUtil.getSecondTimestampTwo(new Date()));
            dataArray = new byte[12];
            System.arraycopy(time, 0, dataArray, 0, time.length);
            System.arraycopy(servoType, 0, dataArray, 4, servoType.length);
            System.arraycopy(timeStamp, 0, dataArray, 8, timeStamp.length);
        }
        // For other function codes dataArray stays null when passed to
        // CmdHelper.transToStm32CmdData.
        return CmdHelper.getInstance().transToStm32CmdData((byte) cmdEntity.getFunc_code(), cmdEntity.getStatus(), dataArray);
    }

    @Override
    public void sendCmdToPort(byte[] bytes) {
        // Nothing is written while the port is closed; write errors are only printed, never
        // reported to the caller.
        if (null != mScanSerialPort) {
            try {
                mScanSerialPort.getOutputStream().write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean detectSerialIsNormal() {
        // True only while a port object exists and returns an output stream.
        return mScanSerialPort != null && mScanSerialPort.getOutputStream() != null;
    }

    @Override
    public void updateFirmware(String path) {
        // Only paths ending in the letters bin start an upgrade; anything else is ignored without
        // a callback.
        if (path.endsWith("bin")) {
            updateFirmwareByFile(path);
        }
    }

    @Override
    public void setFilterMap(Map<String, Integer> map) {

    }

    @Override
    public void setReceiveCallBack(ControlCallBack controlCallBack) {
        // The callback is read from the parse thread and the upgrade thread; while it is null,
        // results and failures are dropped.
        this.controlCallBack = controlCallBack;
    }

    @Override
    public void setWebSocket(WebSocket webSocket) {

    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }
}
