/*
 * Drives the serial link to a recycling machine's control board. Commands arrive as JSON and are
 * framed and written in chunks of up to 1024 bytes. A receive thread cuts frames out of a 256-byte
 * buffer, and worker tasks check each frame's CRC, decode it by function code and pass JSON
 * results to the ControlCallBack. A firmware upgrade pipeline shares upgradeLock-guarded fields
 * with that decoding, so the upgrade thread sends whichever frame the board asks for next. A
 * scheduled checker resends tracked commands, and close() stops the checker, the thread and the
 * port.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.caltevex.yyyiotlib.util.ByteToHexUtils;
import com.caltevex.yyyiotlib.util.Crc16Utils;
import com.caltevex.yyyiotlib.util.DataConvertUtil;
import com.caltevex.yyyiotlib.util.PendingCommand;
import com.caltevex.yyyiotlib.util.ThreadManager;
import com.caltevex.yyyiotlib.util.ThreadManagerRecyclingA;
import com.caltevex.yyyiotlib.util.ThreadSingerManager;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;

public class Recycling2SerialPort implements ISerialPort {
    /**
     * Set to true when a function 86 command with box code 3 is built; nothing in this class
     * resets it.
     */
    public static boolean isPeelWeight;
    public static Integer peelWeight = 0;
    /**
     * 将串口收发的原始数据打印到 Logger.i. 默认关闭.
     */
    public static volatile boolean serialTrace = false;
    /**
     * Passed to the decoder with every frame, where the scanner-power handling of function 113
     * uses it.
     */
    Context context;
    String productMode;
    private SerialPort mSerialPort;
    private Thread mSaleReceiveThread;
    private Gson gson;
    WebSocket mWebSocket;
    /**
     * Receives every decoded result as JSON through onResult and upgrade progress through
     * onDeviceStatusResult; while it is null, results are dropped without error.
     */
    ControlCallBack controlCallBack;
    private Map<String, Integer> filterMap;

    /**
     * Holds the JSON of the last result handed to the callback.
     */
    String lastHandlerMsg = "";
    /**
     * Firmware is zero-padded to a multiple of this size and sent in chunks of this size; it is
     * also the fallback divisor when the board reports a sector size of 0.
     */
    private static final int DEFAULT_SECTOR_SIZE = 128;
    /**
     * Number of upgrade start-command attempts; each is followed by a 300 ms wait, so the
     * handshake gives up after roughly 180 × 0.3 s = 54 s.
     */
    private static final int MAX_ERRORS = 180;
    private int ACK = 0;
    private int SECTOR_SIZE = DEFAULT_SECTOR_SIZE;

    public static final String TAG = "Recycling2SerialPort";
    /**
     * False after a successful open and true after close; it ends the receive loop, stops chunked
     * sends midway and makes detectSerialIsNormal return false.
     */
    private boolean isInterrupted;
    /**
     * Time of the last check that isFastDetectData let through; it is only updated when a call
     * returns false.
     */
    private long lastClickTime;
    /**
     * When non-empty, open(String) uses this device path before any product-based choice.
     */
    private String serialDevPath = "";
    /**
     * 外设状态集合类对象锁
     */
    private final Object peripheralLock = new Object();
    /**
     * 外设状态集合类
     */
    private PeripheralStatusEntity peripheralStatusEntity = new PeripheralStatusEntity();

    /**
     * Last weight value reported per entrance for function 0x2D, written in sendDataToAndroid and
     * compared in checkWeightIsNotRepeat, both under peripheralLock.
     */
    private String entrance1LastWeight = "";
    private String entrance2LastWeight = "";
    /**
     * Cleared when a 0x71 result arrives with status 4 (A) or 5 (B).
     */
    private String lastADistance = "";
    private String lastBDistance = "";

    private int[] lastRecycleDoorStatus = new int[]{-1, -1};
    /**
     * 待发送命令的上下文（功能码 -> PendingCommand）
     */
    private final ConcurrentHashMap<Byte, PendingCommand> pendingCommands = new ConcurrentHashMap<>();

    /**
     * 超时检测线程
     */
    private ScheduledExecutorService timeoutExecutor;

    private int updateFileTotalCount = 0;
    /**
     * 固件升级-a状态锁对象
     */
    private final Object upgradeLock = new Object();
    /**
     * 固件升级进行中的标志，防止重复触发升级流水线
     */
    private volatile boolean upgradeInProgress = false;

    /**
     * Sector length last reported by the board in a function 36 request; it turns a requested byte
     * address into a 1-based frame number.
     */
    private volatile int upgradeSectorSize = DEFAULT_SECTOR_SIZE;

    /**
     * Number of 128-byte frames in the padded firmware, set once the start command is
     * acknowledged; it stays 0 before that, which makes progress rollback reject every report.
     */
    private volatile int packetCount = 0;

    /**
     * 1-based frame most recently requested by the board, written by the decoder and read by the
     * upgrade loop; 0 means no request yet.
     */
    private volatile int curUploadFileFrameNo = 0;

    /**
     * Frame the upgrade loop has already acted on; a requested frame that differs from it counts
     * as an advance.
     */
    private volatile int lastUploadFileFrameNo = 0;

    /**
     * Set by the decoder when the board asks again for the frame it asked for last; the upgrade
     * loop clears it and resends the packet.
     */
    private volatile boolean isCurReceiveFrameEqLast = false;

    /**
     * -1 means no acknowledgement or a rejected one, and 0 means the last function 35 reply had a
     * status other than 1.
     */
    private volatile int responseACK = -1;

    /**
     * Little-endian address from the board's latest request or from a progress rollback, echoed as
     * the first 4 bytes of each data packet.
     */
    private final byte[] send_address = new byte[4];

    /**
     * Two length bytes echoed as bytes 4 and 5 of each data packet.
     */
    private final byte[] send_length = new byte[2];

    int errorCount = 0;

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {
        this.filterMap = filterMap;
    }

    public Recycling2SerialPort(Context context) {
        this.context = context;
    }

    /**
     * A non-empty path here overrides the product-based port choice in open(String).
     */
    public Recycling2SerialPort(Context context, String serialDevPath) {
        this.context = context;
        this.serialDevPath = serialDevPath;
    }

    @Override
    public boolean open(String productManufacturer) {
        // Closing first releases any port, receive thread, timeout executor and pending commands
        // from a previous open, so open can be called again.
        this.close();
        this.productMode = productManufacturer;
        gson = new Gson();
        Logger.i("[System]main board manufacturer: " + productManufacturer);

        // serialFlag 为 2 时使用 115200, 否则使用 19200
        int baudRate = (CmdHelper.getInstance().getSerialFlag() == 2) ? 115200 : 19200;
        int serialFlags = CmdHelper.getInstance().getSerialFlag() == 2 ? 0 : 2;

        if (!TextUtils.isEmpty(serialDevPath)) {
            Logger.i("[System] admin-configured serial port path (control board): " + serialDevPath);
            return open(serialDevPath, baudRate, serialFlags);
        } else if (productManufacturer.contains("")) {
            return open("", baudRate, serialFlags);
        } else if (productManufacturer.contains("")) {
            return open("", baudRate, serialFlags);
        } else if (productManufacturer.contains("rk3399-all")) {
            return open("/dev/ttysWK0", baudRate, serialFlags);
        } else if (productManufacturer.contains("")) {
            return open("", baudRate, serialFlags);
        } else if (productManufacturer.contains("")) {
            return open("", baudRate, serialFlags);
        } else if (productManufacturer.contains("")) {
            return open("", baudRate, serialFlags);
        } else {
            return open("", baudRate, serialFlags);
        }
    }

    /**
     * 发送指令到串口设备
     *
     * @param command 指令字符串
     */
    @Override
    public void sendCmdToPort(String command) {
        // Created here as well because sendCmdToPort can run before open has set it.
        if (gson == null) gson = new Gson();
        // A malformed JSON string or an invalid value in getBytesToSend throws to the caller
        // before anything is written.
        CmdEntity cmd = gson.fromJson(command, CmdEntity.class);
        byte[] data = getBytesToSend(cmd);

        // Only 0x5A commands are tracked for resend, and only while fewer than four entries exist;
        // a new 0x5A replaces the older entry under the same key.
        PendingCommand ctx = new PendingCommand(data, (byte) cmd.getFunc_code());
        if (cmd.getFunc_code() == 0x5A && pendingCommands.size() < 4) {
            pendingCommands.put((byte) cmd.getFunc_code(), ctx);
        }
        //加载数据到发送帧
        sendCmdToPort(data);
    }

    /**
     * 根据指定的 CmdEntity 构建并返回发送字节数组
     *
     * @param cmd 包含命令类型和参数的 CmdEntity 对象
     * @return 构建好的字节数组，可直接用于发送
     */
    private byte[] getBytesToSend(CmdEntity cmd) {
        // Chooses the payload by function code; transToStm32CmdData2 then frames it with the code
        // and status. Codes are signed byte values, so case -37 is 0xDB. For example, value "3|5"
        // under -37 gives the payload {3, 5}. Byte.parseByte throws NumberFormatException for text
        // that is not a number from -128 to 127.
        byte[] content;
        switch (cmd.getFunc_code()) {
            case -37:
                String[] split = cmd.getValue().split("\\|");
                content = new byte[]{Byte.parseByte(split[0]), Byte.parseByte(split[1])};
                break;
            // Box code, value and a fixed 10.
            case 95:
                content = new byte[]{
                        (byte) cmd.getBox_code(),
                        Byte.parseByte(cmd.getValue()),
                        (byte) 10
                };
                break;
            // These codes carry the value as a single byte.
            case -43:
            case 49:
            case 81:
            case 89:
            case 93:
            case 94:
            case 97:
                content = new byte[]{Byte.parseByte(cmd.getValue())};
                break;
            // These codes carry one zero byte.
            case 33:
            case 92:
                content = new byte[]{0};
                break;
            // Four bytes: box code, value, a fixed 10 and 0.
            case -41:
            case -44:
            case 90:
            case 98:  //4字节
                content = new byte[]{
                        (byte) cmd.getBox_code(),
                        Byte.parseByte(cmd.getValue()),
                        (byte) 10,
                        0
                };
                break;
            case 91:
                content = new byte[]{(byte) cmd.getBox_code(), Byte.parseByte(cmd.getValue())};
                break;
            // Both the name branch and the default branch send an empty payload.
            case 87: {
                switch (cmd.getName()) {
                    case "getDistanceByStatus":
                        content = new byte[]{};
                        break;
                    default:
                        content = new byte[]{};
                        break;
                }
            }
            break;
            case 111:
                content = new byte[]{};
                break;
            // Function 86 picks its sub-command from the box code; box 3 also sets isPeelWeight,
            // box 6 builds its payload with setTareWeight, and unlisted boxes get a null payload.
            case 86:
                // 按箱号区分子指令
                switch (cmd.getBox_code()) {
                    case 1:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        content = new byte[]{};
                        break;
                    case 3:
                        isPeelWeight = true;
                        content = new byte[]{};
                        break;
                    case 6:
                        content = setTareWeight(cmd.getValue());
                        break;
                    case 12:
                        content = new byte[]{1, 2, 3};
                        break;
                    default:
                        content = null;
                        break;
                }
                break;
            // Unknown function codes reach transToStm32CmdData2 with a null payload.
            default:
                content = null;
                break;
        }


        return CmdHelper.getInstance().transToStm32CmdData2(
                (byte) cmd.getFunc_code(),
                cmd.getStatus(),
                content
        );
    }

    public byte[] setTareWeight(String weight) {
        // Integer.parseInt throws NumberFormatException for non-numeric text; a negative weight is
        // turned into its magnitude with isPositive set to 0.
        int weightGrams = Integer.parseInt(weight);
        int isPositive = 1;
        if (weightGrams < 0) {
            isPositive = 0;
            weightGrams = Math.abs(weightGrams);
        }

        byte[] frame = {};

        // 求和校验：前6字节
        int sum = 0;
        // The low eight bits of the sum of bytes 0 to 5 go into byte 6; a sum of 300, for example,
        // stores 44.
        for (int i = 0; i < 6; i++) {
            sum += frame[i];
        }
        frame[6] = (byte) (sum & 0xFF);

        return frame;
    }

    @Override
    public void sendCmdToPort(byte[] data) {
        // Every byte-array send goes through the chunking in sendDataBySubPackage.
        sendDataBySubPackage(data);
    }

    @Override
    public boolean detectSerialIsNormal() {
        // True only between a successful open and the next close.
        return mSerialPort != null && !isInterrupted;
    }

    @Override
    public void updateFirmware(String filePath) {
        // Paths that do not end in "bin" are ignored without any callback.
        if (!filePath.endsWith("bin")) return;
        updateFirmwareByFile(filePath);
    }

    /**
     * 通知上层一次控制板升级失败（status=-1）。
     */
    private void notifyUpgradeFailed(int funcCode) {
        // Delivered through dataCallback, so nothing is reported when no callback is set.
        CmdResultEntity cmd = new CmdResultEntity();
        cmd.setStatus(-1);
        cmd.setFunc_code(funcCode);
        dataCallback(cmd);
    }

    /**
     * 固件升级-a
     *
     * @param filePath 固件文件路径
     */
    public void updateFirmwareByFile(String filePath) {
        // Returns at once after checking the file, claiming the single-upgrade flag and resetting
        // shared state; the transfer runs on the ThreadSingerManager executor. Results arrive
        // through dataCallback: status 0 on success and status -1 on any failure.
        final File file = new File(filePath);
        if (!file.exists() || !file.canRead()) {
            Logger.e("[System]firmware upgrade-exception: file does not exist or is not readable");
            notifyUpgradeFailed(2023092701);
            return;
        }

        // 升级流水线串行化：只允许一个升级任务在跑，避免重复触发导致两个升级任务互相重置 curUploadFileFrameNo
        synchronized (upgradeLock) {
            if (upgradeInProgress) {
                Logger.e("[System]firmware upgrade-a task is already in progress, refusing duplicate start");
                notifyUpgradeFailed(2023092701);
                return;
            }
            // Only the finally block of the background task clears this flag, so every path
            // through the task releases it.
            upgradeInProgress = true;

            // 每次新任务开始前重置共享升级状态（仅在确认可以启动后重置，避免误覆盖进行中的流水线）
            responseACK = -1;
            upgradeSectorSize = DEFAULT_SECTOR_SIZE;
            packetCount = 0;
            curUploadFileFrameNo = 0;
            lastUploadFileFrameNo = 0;
            isCurReceiveFrameEqLast = false;
            Arrays.fill(send_address, (byte) 0);
            Arrays.fill(send_length, (byte) 0);
        }

        ThreadSingerManager.executeSingle(() -> {
            try {
                long fileLength = file.length();
                // Rejects empty files and lengths that do not fit the int casts and array size
                // below.
                if (fileLength <= 0 || fileLength > Integer.MAX_VALUE) {
                    Logger.e("[System]firmware upgrade-exception: invalid file length: " + fileLength);
                    notifyUpgradeFailed(2023092701);
                    return;
                }

                // Files under 5120 bytes are rejected before any command is sent.
                if (fileLength < 5120) {
                    Logger.e("[System]firmware upgrade-file smaller than 5120, upgrade conditions not met");
                    notifyUpgradeFailed(2023092701);
                    return;
                }

                // Example: 5200 bytes leaves 5200 % 128 = 80, so 48 zero bytes are added, giving
                // 5248 bytes or 41 sectors.
                int srcFileLength = (int) fileLength;
                // 按扇区(128)发送 —— 若文件长度不是扇区整数倍，零值填充到下一个扇区边界。
                int finalFileLength = (srcFileLength % DEFAULT_SECTOR_SIZE == 0)
                        ? srcFileLength
                        : srcFileLength + (DEFAULT_SECTOR_SIZE - srcFileLength % DEFAULT_SECTOR_SIZE);
                Logger.d("[System]firmware upgrade-file original length: "
                        + srcFileLength + ", final length after zero-padding: " + finalFileLength);
                byte[] byteData = new byte[finalFileLength];  // 新数组默认全 0，填充区自动为 0
                try (FileInputStream fis = new FileInputStream(file)) {
                    int totalRead = 0;
                    // A single read may return fewer bytes than asked for, so the loop keeps
                    // reading; end of stream before srcFileLength bytes causes the failure below.
                    while (totalRead < srcFileLength) {
                        int readCount = fis.read(byteData, totalRead, srcFileLength - totalRead);
                        if (readCount == -1) {
                            break;
                        }
                        totalRead += readCount;
                    }
                    if (totalRead != srcFileLength) {
                        Logger.e("[System]firmware upgrade-read incomplete, expected=" + srcFileLength
                                + " actual=" + totalRead);
                        notifyUpgradeFailed(2023092701);
                        return;
                    }
                }

                // crc码计算一次，整个流水线复用同一份
                int crc16 = Crc16Utils.getCrcCode(byteData, 0, 0);
                byte[] crc_value_crc = new byte[2];
                crc_value_crc[0] = (byte) (crc16 & 0xff);
                crc_value_crc[1] = (byte) ((crc16 >> 8) & 0xff);

                // Each attempt sends function 35 with status 0x07 and a 6-byte payload: the padded
                // length as 4 little-endian bytes, then the 2 CRC bytes.
                for (int maxNo = 1; maxNo <= MAX_ERRORS; maxNo++) {
                    byte[] fileFlength = DataConvertUtil.intToBytesLittle(finalFileLength);
                    byte[] fileFlength_crc1 = new byte[fileFlength.length + crc_value_crc.length];
                    System.arraycopy(fileFlength, 0, fileFlength_crc1, 0, fileFlength.length);
                    System.arraycopy(crc_value_crc, 0, fileFlength_crc1, fileFlength.length, crc_value_crc.length);
                    byte[] startUpgradeCmd = CmdHelper.getInstance().transToStm32CmdData2(
                            (byte) 35, 0x07, fileFlength_crc1);

                    Logger.i("[System]firmware upgrade-send start command no." + maxNo + "/" + MAX_ERRORS + " finalLength=" + finalFileLength);
                    sendCmdToPort(startUpgradeCmd);
                    // Gives the receive path time to decode the function 35 reply and set
                    // responseACK.
                    SystemClock.sleep(300);

                    synchronized (upgradeLock) {
                        // No acknowledgement yet, so the start command is sent again on the next
                        // attempt.
                        if (responseACK != 0) {
                            continue;
                        }
                        // For a padded length of 5248 this gives 41 frames.
                        packetCount = finalFileLength / DEFAULT_SECTOR_SIZE;
                        upgradeSectorSize = DEFAULT_SECTOR_SIZE;
                        responseACK = -1;
                        // 并发控制 - 必须在启动升级前设置
                        lastUploadFileFrameNo = curUploadFileFrameNo;
                        Logger.i("[System]firmware upgrade-start command ACK success packetCount=" + packetCount
                                + " lastUploadFileFrameNo=" + lastUploadFileFrameNo);
                    }

                    Logger.i("[System]firmware upgrade-start sending, total packets=" + packetCount + ", packet length=" + DEFAULT_SECTOR_SIZE);
                    int nextPacketNo;
                    // 下一帧取设备请求的帧号
                    for (int p = 1; p <= packetCount; p = nextPacketNo) {
                        Logger.i("[System]firmware upgrade-preparing to send frame(next)=" + p
                                + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast
                                + " upgradeSectorSize=" + upgradeSectorSize);
                        boolean isPacketSendRet = false;

                        // The header bytes are copied under the lock so that a concurrent request
                        // cannot change the address halfway through building a packet.
                        byte[] send_address2 = new byte[4];
                        byte[] send_length2 = new byte[2];
                        int nextFrame;
                        // 设备已请求帧号时按其请求发送，并取其回报的地址和长度
                        synchronized (upgradeLock) {
                            // Once the board has asked for a frame, its request replaces p; before
                            // the first request, p stays at 1.
                            if (curUploadFileFrameNo > 0) {
                                p = curUploadFileFrameNo;
                                nextFrame = curUploadFileFrameNo;
                            } else {
                                nextFrame = p;
                            }
                            System.arraycopy(send_address, 0, send_address2, 0, 4);
                            System.arraycopy(send_length, 0, send_length2, 0, 2);
                        }

                        // 设备返回的帧号越界保护：防止异常帧号导致数组越界或跳过文件
                        if (p <= 0 || p > packetCount) {
                            Logger.e("[System]firmware upgrade-received invalid packet request frame="
                                    + p + " total=" + packetCount);
                            notifyUpgradeFailed(2023092702);
                            sendCmdToPort(new byte[]{});
                            return;
                        }

                        byte[] dataBuffer = new byte[DEFAULT_SECTOR_SIZE];
                        // Frame p covers bytes (p-1)*128 through p*128-1; frame 41, for example,
                        // starts at byte 5120.
                        System.arraycopy(byteData, (p - 1) * DEFAULT_SECTOR_SIZE, dataBuffer, 0, DEFAULT_SECTOR_SIZE);
                        // 发包: address(4B) + dataLength(2B) + data(128B)
                        byte[] dataTransmission = new byte[134];
                        System.arraycopy(send_address2, 0, dataTransmission, 0, 4);
                        System.arraycopy(send_length2, 0, dataTransmission, 4, 2);
                        System.arraycopy(dataBuffer, 0, dataTransmission, 6, DEFAULT_SECTOR_SIZE);
                        Logger.i("[System]firmware upgrade-send data packet frame=" + p + "/" + packetCount);
                        // Data packets go out as function 36 with status 0x08.
                        byte[] cdata = CmdHelper.getInstance().transToStm32CmdData2(
                                (byte) 36, 0x08, dataTransmission);
                        // Progress is sent as a "sent/total" string under id 35, such as "7/41".
                        if (controlCallBack != null)
                            controlCallBack.onDeviceStatusResult(35, p + "/" + packetCount);
                        sendCmdToPort(cdata);

                        // Replaced when an advance is seen; if none is seen, the failure branch
                        // returns before this value is used.
                        nextPacketNo = nextFrame;
                        // Polls every 100 ms, up to 180 times (18 s per frame), for the board to
                        // ask for a different frame.
                        for (int j = 0; j < 180; j++) {
                            SystemClock.sleep(100);
                            boolean frameEqLast;
                            boolean nextFrameAdvanced;
                            int latestRequested;
                            // 一次性读共享状态并做消费（清零 / 更新）都放进锁内，避免与接收线程竞争
                            synchronized (upgradeLock) {
                                frameEqLast = isCurReceiveFrameEqLast;
                                latestRequested = curUploadFileFrameNo;
                                // Any requested frame that differs from the last one handled
                                // counts, whether it is higher or lower.
                                nextFrameAdvanced = latestRequested != lastUploadFileFrameNo;
                                if (frameEqLast) {
                                    isCurReceiveFrameEqLast = false; // 消费掉该标志，下一帧重新判定
                                }
                                if (nextFrameAdvanced) {
                                    lastUploadFileFrameNo = latestRequested;
                                }
                            }

                            // 设备请求了新的帧
                            if (nextFrameAdvanced) {
                                Logger.i("[System]firmware upgrade-received advance signal: frame requested="
                                        + latestRequested + " (original lastUploadFileFrameNo updated to "
                                        + latestRequested + ")");
                                isPacketSendRet = true;
                                nextPacketNo = latestRequested;
                                break;
                            }

                            // The board asked for the same frame again, so the same packet is
                            // resent without leaving the wait loop.
                            if (frameEqLast) {
                                // 设备再次请求同一帧，重发当前数据包
                                Logger.w("[System]firmware upgrade-resend data packet frame=" + p
                                        + " retry=" + j + " requestedFrameNo=" + latestRequested
                                        + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast);
                                sendCmdToPort(cdata);
                            } else if (j == 0 || j % 20 == 0) {
                                Logger.w("[System]firmware upgrade-waiting for device 0x25 advance frame=" + p
                                        + " retry=" + j + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                        + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                        + " responseACK=" + responseACK);
                            }
                        }

                        // No new request came within 18 s, so the upgrade ends with failure.
                        if (!isPacketSendRet) {
                            Logger.e("[System]firmware upgrade-data packet send failed frame="
                                    + p + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                    + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                    + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast);
                            notifyUpgradeFailed(2023092702);
                            sendCmdToPort(new byte[]{});
                            return;
                        }
                    }
                    Logger.i("[System]firmware upgrade-upgrade file send complete");
                    // Success is reported with status 0 under its own function code, separate from
                    // the failure code.
                    CmdResultEntity cmd = new CmdResultEntity();
                    cmd.setStatus(0);
                    cmd.setFunc_code(2026032314);
                    dataCallback(cmd);
                    return;
                }
                // Reached only after every start attempt went unacknowledged.
                Logger.e("[System]firmware upgrade-start command handshake failed responseACK=" + responseACK + " curUploadFileFrameNo=" + curUploadFileFrameNo);
                notifyUpgradeFailed(2023092701);
                sendCmdToPort(new byte[]{});
            } catch (Exception e) {
                Logger.e("[System]firmware upgrade-exception: " + e.getMessage(), e);
                notifyUpgradeFailed(2023092702);
            } finally {
                // Runs on every exit from the task, so a later updateFirmwareByFile call can
                // start.
                synchronized (upgradeLock) {
                    upgradeInProgress = false;
                }
            }
        });
    }


    @Override
    public void setReceiveCallBack(ControlCallBack callBack) {
        this.controlCallBack = callBack;
    }

    @Override
    public boolean close() {
        if (timeoutExecutor != null && !timeoutExecutor.isShutdown()) {
            timeoutExecutor.shutdownNow();
            timeoutExecutor = null;
        }

        pendingCommands.clear();

        if (mSaleReceiveThread != null) {
            mSaleReceiveThread.interrupt();
            mSaleReceiveThread = null;
        }
        if (mSerialPort != null) {
            try {
                mSerialPort.getInputStream().close();
                mSerialPort.getOutputStream().close();
                mSerialPort.closeSerial();
            } catch (IOException e) {
                Logger.e("close serial port stream failed" + gson.toJson(e));
            }
        }
        isInterrupted = true;
        mSerialPort = null;
        Logger.i("communication port of Recycling machine have closed");
        return true;
    }

    @Override
    public void setWebSocket(WebSocket webSocket) {
        mWebSocket = webSocket;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    /**
     * 打开串口
     *
     * @param serialName 串口名
     * @param baudrate   波特率
     * @param flags      标志
     * @return 是否打开成功
     */
    public boolean open(String serialName, int baudrate, int flags) {
        // If the SerialPort constructor throws, this returns false before the assignment, and no
        // receive thread or checker is started.
        boolean mOpen = false;
        try {
            if (!productMode.equals("") && !productMode.equals("")) {
                SerialPort.setSuPath("/system/bin/su");
            } else {
                SerialPort.setSuPath("/system/xbin/su");
            }
            mSerialPort = new SerialPort(new File(serialName), baudrate, flags, 8, 1, 0);
        } catch (Exception e) {
            Logger.i("communication port of Recycling machine cannot open", e);
            return mOpen;
        }
        Logger.i(" communication port of Recycling machine have opened\n");
        // Cleared before the receive thread starts, because its loop runs only while this is
        // false.
        isInterrupted = false;
        // 打开串口后主动读取距离和称重传感器的状态,记录在外设状态类中
        SendWeightAndDistend();
        // Starts a new checker only when none is running, so repeated opens do not stack
        // executors.
        startTimeoutChecker();
        if (mSerialPort != null) {
            startSaleReceiveThread();
        }
        if (mSerialPort != null) mOpen = true;
        return mOpen;
    }

    /**
     * Queues, on a pool thread, distance queries for sensors 1 and 2 and a weight query for sensor
     * 1, spaced one second apart; the replies fill the peripheral status through setOtherValues.
     */
    public void SendWeightAndDistend() {
        ThreadManager.getThreadPollProxy().execute(() -> {
            RvmHelper.getInstance().getDistanceByDId(1);
            SystemClock.sleep(1000);
            RvmHelper.getInstance().getDistanceByDId(2);
            SystemClock.sleep(1000);
            RvmHelper.getInstance().getWeightByWId(1);
        });
    }

    /**
     * Any earlier receive thread is interrupted before the new one starts.
     */
    private void startSaleReceiveThread() {
        if (mSaleReceiveThread != null) {
            mSaleReceiveThread.interrupt();
            mSaleReceiveThread = null;
        }
        mSaleReceiveThread = new SaleReceiveThread();
        mSaleReceiveThread.start();
    }


    /**
     * Runs on a worker for each decoded result. Function 35 results update responseACK and may
     * roll back the next send address, 0x2D results record the entrance weight, and every result
     * then goes through handlerResultFormPort.
     */
    private void sendDataToAndroid(List<CmdResultEntity> listData) {
        for (CmdResultEntity data : listData) {
            String jsonData = gson.toJson(data);
            //控制升级状态
            if (data.getFunc_code() == 35) {
                // Status 1 means the board rejected the command (-1); any other status counts as
                // an acknowledgement (0).
                responseACK = (data.getStatus() == 1 ? -1 : 0);
                String upgradeSchedule = data.getValue();
                Logger.i("[System]firmware upgrade BackUpdata status="+ data.getStatus() + " responseACK=" + responseACK + " progress=" + upgradeSchedule);
                // 按控制板回报的进度回滚下次发送地址
                if (responseACK == 0 && upgradeSchedule != null) {
                    int sepIdx = upgradeSchedule.indexOf('|');
                    if (sepIdx > 0) {
                        try {
                            int reportedCurrent = Integer.parseInt(upgradeSchedule.substring(0, sepIdx));
                            int effectiveSectorSize = (upgradeSectorSize > 0) ? upgradeSectorSize : DEFAULT_SECTOR_SIZE;
                            if (reportedCurrent > 0 && reportedCurrent <= packetCount) {
                                int checkUpdatePosition = (reportedCurrent - 1) * effectiveSectorSize;
                                byte[] addres_1 = DataConvertUtil.intToBytesLittle(checkUpdatePosition);
                                // The sector size is stored high byte first; 128 becomes 0x00 then
                                // 0x80.
                                byte checkUpdate_sector_height = (byte) ((effectiveSectorSize >> 8) & 0xff);
                                byte checkUpdate_sector_low = (byte) (effectiveSectorSize & 0xff);
                                synchronized (upgradeLock) {
                                    curUploadFileFrameNo = reportedCurrent;
                                    isCurReceiveFrameEqLast = false;
                                    System.arraycopy(addres_1, 0, send_address, 0, 4);
                                    send_length[0] = checkUpdate_sector_height;
                                    send_length[1] = checkUpdate_sector_low;
                                }
                                Logger.i("[System]firmware upgrade BackUpdata progress rollback -> progressFrameNo=" + reportedCurrent
                                        + " addressPosition=" + checkUpdatePosition
                                        + " calcSector=" + effectiveSectorSize
                                        + " packetCount=" + packetCount
                                );
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The raw progress string from the board is passed on unchanged.
                if (controlCallBack != null) {
                    controlCallBack.onDeviceStatusResult(35, upgradeSchedule);
                }
            }

            //记录入口最新重量
            if (data.getFunc_code() == 0x2D) {
                synchronized (peripheralLock) {
                    // Only box codes 1 and 2 are recorded.
                    if (data.getBox_code() == 1) entrance1LastWeight=data.getValue();
                    if (data.getBox_code() == 2) entrance2LastWeight=data.getValue();
                }
            }
            this.handlerResultFormPort(data);
        }

    }

    /**
     * 检查称重数据是否与上次不同
     */
    private boolean checkWeightIsNotRepeat(CmdResultEntity data) {
        boolean fastDetectData = isFastDetectData();
        if (!fastDetectData) {
            return true;
        }
        synchronized (peripheralLock) {
            // 检查0x2D指令（称重重复检测）
            boolean sameWeight = false;
            if (data.getFunc_code() == 45) {
                sameWeight = (data.getBox_code() != 1 || entrance1LastWeight.equals(data.getValue()))
                        && (data.getBox_code() != 2 || entrance2LastWeight.equals(data.getValue()));
            }
            return !sameWeight;
        }
    }

    /**
     * 串口下发数据 - 分包发送
     */
    private void sendDataBySubPackage(byte[] data) {
        // Null or empty data is dropped without error.
        if (data == null || data.length == 0) return;
        int dataLen = data.length;

        // Data of up to 1024 bytes goes out in one write. Longer data is split, so 2500 bytes go
        // out as 1024, 1024 and 452. Closing the port stops the remaining chunks.
        if (dataLen <= 1024) {
            send(data);
        } else {
            int offset = 0;
            while (offset < dataLen && !isInterrupted) {
                int remainingLen = dataLen - offset;
                int currentLen = Math.min(remainingLen, 1024);
                byte[] subData = new byte[currentLen];
                System.arraycopy(data, offset, subData, 0, currentLen);
                send(subData);
                offset += currentLen;
            }
        }
    }

    private void disposable(Disposable subscriber) {
        if (subscriber != null && !subscriber.isDisposed()) {
            subscriber.dispose();
            Logger.i("[Main Board] cancel subscriber");
        }
    }

    /**
     * Does nothing when there is no port, when DEVICE_NORMAL_USE is false or when data is empty;
     * an IOException is logged and not rethrown, so callers get no failure signal.
     */
    private void send(final byte[] data) {
        if (mSerialPort == null || !IotConstants.DEVICE_NORMAL_USE || data == null || data.length <= 0)
            return;
        OutputStream mOutputStream = null;
        try {
            mOutputStream = mSerialPort.getOutputStream();
            if (mOutputStream != null) {
                if (serialTrace) {
                    Logger.i("[Recycling2SerialPort.trace] TX " + data.length + ": "
                            + DataConvertUtil.byte2HexStr(data, true));
                }
                mOutputStream.write(data);
                mOutputStream.flush();
            }
        } catch (IOException e) {
            Logger.e("send serial port data exception", e);
        }
    }

    /**
     * Results with code -55, including function 116 results relabelled -55, were already delivered
     * inside setOtherValues, so only other codes reach dataCallback here.
     */
    private void handlerResultFormPort(CmdResultEntity data) {
        if (data.getFunc_code() == -55) {
            byte[] transToStm32CmdData = CmdHelper.getInstance().transToStm32CmdData2((byte) -40, data.getStatus(), null);
        } else {
            if (data.getFunc_code() == -54) {
                byte[] transToStm32CmdData = CmdHelper.getInstance().transToStm32CmdData2((byte) -39, data.getStatus(), null);
            }
            // A 0x71 result with status 4 clears the last A distance, and status 5 clears the last
            // B distance.
            if (data.getFunc_code() == 0x71) {
                if (data.getStatus() == 4) {
                    lastADistance = "";
                }
                if (data.getStatus() == 5) {
                    lastBDistance = "";
                }
            }
            dataCallback(data);
        }
    }

    /**
     * Needs at least 21 bytes because byte 20 is read. A lock is reported as locked when its byte
     * is 0. For doors, bins, compactor, back door and light sensors, any value other than 1 counts
     * as closed, placed or active. The raw bytes 9 and 10 are also kept as hole statuses. The same
     * entity object is then handed to CmdHelper, and any exception leaves the earlier fields as
     * they were.
     */
    private void handlerOtherSysStatusDirect(byte[] data) {
        if (data == null || data.length <= 20) {
            return;
        }
        try {
            synchronized (peripheralLock) {
                peripheralStatusEntity.setUpperDoorLocked(data[9] == 0);
                peripheralStatusEntity.setLowerDoorLocked(data[10] == 0);
                peripheralStatusEntity.setUpperDoorClosed(data[11] != 1);
                peripheralStatusEntity.setLowerDoorClosed(data[12] != 1);
                peripheralStatusEntity.setLeftBinPlaced(data[13] != 1);
                peripheralStatusEntity.setRightBinPlaced(data[14] != 1);
                peripheralStatusEntity.setCompactorPlaced(data[19] != 1);
                peripheralStatusEntity.setBackDoorStatus(data[20] != 1);
                peripheralStatusEntity.markLightSensorActivated(1, data[15] != 1);
                peripheralStatusEntity.markLightSensorActivated(2, data[16] != 1);
                peripheralStatusEntity.markLightSensorActivated(3, data[17] != 1);
                peripheralStatusEntity.markLightSensorActivated(4, data[18] != 1);
                peripheralStatusEntity.setLeftHoleStatus(data[9]);
                peripheralStatusEntity.setRightHoleStatus(data[10]);
                peripheralStatusEntity.setDistanceLeftStatus(RvmHelper.getInstance().isDistanceLeftStatus());
                peripheralStatusEntity.setDistanceRightStatus(RvmHelper.getInstance().isDistanceRightStatus());
                peripheralStatusEntity.setWeightStatus(RvmHelper.getInstance().isWeightStatus());
                CmdHelper.getInstance().setPeripheralStatusEntity(peripheralStatusEntity);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 将结果数据回调给上层
     *
     * @param data 数据
     */
    private void dataCallback(CmdResultEntity data) {
        // The result is serialized only when a callback exists, so lastHandlerMsg stays unchanged
        // otherwise.
        if (controlCallBack != null) {
            lastHandlerMsg = gson.toJson(data);
            controlCallBack.onResult(lastHandlerMsg);
        }
    }


    /**
     * 判断距上次检测是否不足 1 秒
     *
     * @return boolean
     */
    public boolean isFastDetectData() {
        // With calls every 500 ms starting at t=0, the results are false, true, false, true: only
        // a false result records the time, so every call lands within one second of an accepted
        // one or restarts the window.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 1000) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * 拆分粘包数据
     * 将一块包含多包数据的字节数组按帧头 0xAA 0x55 拆分为多个独立的单包数据
     *
     * @param stickyPacket 粘包数据
     * @return 拆分后的多包数据列表（每个元素是独立的单包）
     */
    private List<byte[]> splitStickyPacket(byte[] stickyPacket) {
        // Cuts the buffer at every AA 55 pair, with each piece ending just before the next pair
        // and the last piece running to the end. Example: 20 bytes with headers at 0 and 12 give a
        // 12-byte piece and an 8-byte piece. Pieces shorter than 6 bytes are dropped, and an AA 55
        // inside a payload also starts a new piece.
        List<byte[]> singlePackets = new ArrayList<>();
        if (stickyPacket == null || stickyPacket.length < 2) {
            return singlePackets;
        }

        // 找到所有帧头的位置（0xAA 0x55）
        List<Integer> headerPositions = new ArrayList<>();
        for (int i = 0; i <= stickyPacket.length - 2; i++) {
            if (stickyPacket[i] == (byte) 0XAA && stickyPacket[i + 1] == (byte) 0X55) {
                headerPositions.add(i);
            }
        }

        // A local count of headers, separate from the upgrade field packetCount.
        int packetCount = headerPositions.size();
        if (packetCount == 0) {
            return singlePackets;
        }

        // 拆分每包数据
        for (int i = 0; i < packetCount; i++) {
            int startPos = headerPositions.get(i);
            int endPos;
            if (i == packetCount - 1) {
                // 最后一包，取到数据末尾
                endPos = stickyPacket.length - 1;
            } else {
                // 中间包，取到下一包帧头前一个字节（防止包含下一包的帧头部分）
                endPos = headerPositions.get(i + 1) - 1;
            }

            int packetLength = endPos - startPos + 1;
            // 包长度不足 6 字节则丢弃
            if (packetLength >= 6) {
                byte[] singlePacket = new byte[packetLength];
                System.arraycopy(stickyPacket, startPos, singlePacket, 0, packetLength);
                singlePackets.add(singlePacket);
            } else {
                Logger.e("[System]split produced incomplete packet, length insufficient, discard: " + startPos + "-" + endPos);
            }
        }

        return singlePackets;
    }

    /**
     * 将字节数组数据转换成 Android 可读取的包
     *
     * @param context Android context
     * @param data    字节数组数据
     * @return 转换后的对象列表
     */
    public List<CmdResultEntity> transToAndroidReadableData(Context context, byte[] data) {
        // First tries the whole buffer as one frame and splits it at headers only if that frame's
        // CRC fails, dropping any piece that also fails. Input must be at least 6 bytes long,
        // because bytes 2 to 5 are read; frames from the receive thread are at least 8 bytes.
        List<CmdResultEntity> list = new ArrayList<>();
        if (data == null || data.length == 0) {
            return list;
        }

        // 1. 优先尝试解析完整数据包
        CmdResultEntity singlePacket = processSinglePacket(context, data);
        if (singlePacket != null) {
            list.add(singlePacket);
            return list;
        }

        // 2. 解析失败则尝试拆分粘包
        List<byte[]> splitPackets = splitStickyPacket(data);
        if (splitPackets.isEmpty()) {
            Logger.e("[System]no valid packet after sticky-packet splitting, discard raw data" + DataConvertUtil.byte2HexStr(data, true));
            return list;
        }

        // 3. 处理拆分出的单包数据
        for (byte[] packetData : splitPackets) {
            CmdResultEntity cmdResult = processSinglePacket(context, packetData);
            if (cmdResult != null) {
                list.add(cmdResult);
            }
        }

        return list;
    }

    /**
     * 处理单个完整数据包
     *
     * @param context    Android context
     * @param packetData 单包字节数据
     * @return 解析后的对象，失败返回 null
     */
    private CmdResultEntity processSinglePacket(Context context, byte[] packetData) {
        // CRC 错误校验
        int crc16 = Crc16Utils.getCrcCode(packetData, 4, 0);
        if (packetData[2] != (byte) (crc16 & 0xff) || packetData[3] != (byte) ((crc16 & 0xff00) >> 8)) {
            Logger.e("[System]CRC checksum failed, discard packet: " + DataConvertUtil.byte2HexStr(packetData, true));
            return null;
        }
        // 构建命令结果对象
        CmdResultEntity cmd = new CmdResultEntity();
        cmd.setStatus(packetData[5]);
        cmd.setRaw_data(DataConvertUtil.byte2HexStr(packetData, true));

        // 功能码映射
        if (packetData[4] == (byte) 0x58) {
            // Function 0x58 is reported as 0x6E, but setOtherValues still switches on the raw byte
            // 4.
            cmd.setFunc_code(0x6E);
        } else {
            cmd.setFunc_code(packetData[4]);
        }

        // 设置其他值
        this.setOtherValues(context, packetData, cmd);
        return cmd;
    }


    /**
     * Fills in value, box code and other fields by function code, and clears any pending resend
     * for that code. An early return for a short frame still leaves cmd holding its status and
     * function code, and processSinglePacket returns it as usual.
     */
    private void setOtherValues(Context context, byte[] data, CmdResultEntity cmd) {
        if (pendingCommands.containsKey(data[4])) {
            pendingCommands.remove(data[4]);
        }
        switch (data[4]) {
            // 外设状态上报
            case -55:
                // Reports from the peripheral board are decoded into the shared status entity and
                // delivered here, because handlerResultFormPort skips code -55.
                CmdHelper.getInstance().transToStm32CmdData2((byte) -40, cmd.getStatus(), null);
                handlerOtherSysStatusDirect(data);
                cmd.setValue("");
                cmd.setFunc_code(-55);
                dataCallback(cmd);
                break;
            case -54: {
                // Two little-endian ints, at offsets 10 and 14, are joined as "first|second".
                String atMsg = DataConvertUtil.bytesToIntLittle(data, 10) + "|";
                cmd.setValue(atMsg + DataConvertUtil.bytesToIntLittle(data, 14));
            }
            break;
            case -47: {
                if (data.length < 11) return;
                // Type 0x09 reads a big-endian int at 12 and left-pads it with zeros to ten
                // digits, so 12345 becomes "0000012345"; other types read a big-endian int at 13
                // without padding.
                if (data[10] == (byte) 0X09) {
                    String code = DataConvertUtil.bytesToIntBig(data, 12) + "";

                    // 左侧补零到 10 位
                    StringBuilder codeFive = new StringBuilder();
                    if (code.length() < 10) {
                        for (int i = 0; i < 10 - code.length(); i++) {
                            codeFive.append("0");
                        }
                    }
                    code = codeFive + code;
                    cmd.setValue(code);
                } else {
                    cmd.setValue(DataConvertUtil.bytesToIntBig(data, 13) + "");
                }
                // The board numbers boxes from 0, so 1 is added to give a 1-based box code.
                cmd.setBox_code(data[8] + 1);
            }
            break;
            //解析设备IP
            case 33: {
                // The value is an IP address read from offset 8, then "|" and a hex string from
                // offset 12.
                cmd.setValue(CmdHelper.parseIpAddress(data, 8) + "|" + CmdHelper.parseHexString(data, 12, 12));
            }
            break;
            case 45: {
                cmd.setBox_code(data[8] + 1);
                // The value is the little-endian int at 13 minus the one at 9; 1500 and 1200, for
                // example, give "300".
                int subLeft = DataConvertUtil.bytesToIntLittle(data, 13) - DataConvertUtil.bytesToIntLittle(data, 9);
                cmd.setValue(subLeft + "");
            }
            break;
            // 温湿度
            case 92:
                cmd.setValue(DataConvertUtil.parseTemperature(data) + "|" + DataConvertUtil.parseHumidity(data));
                break;
            case 113:
                cmd.setBox_code(data[8]);
                // Byte 9 equal to 1 maps to status 12; anything else maps to 13.
                cmd.setStatus(data[9] == 1 ? 12 : 13);
                cmd.setPassage_num(1);
                CmdHelper.getInstance().openAndCloseScannerPower(context, cmd);
                break;
            // 光电传感器状态
            case 116:
                // Frames shorter than 15 bytes are logged and returned with no value.
                if (data.length < 15) {
                    Logger.e("[System] CMD_Photoelectricity_State data exception, length less than 15 bytes");
                    break;
                }
                // These sensors count as active only when their byte equals 1. Results go to the
                // static CmdHelper entity, not to this class's peripheralStatusEntity.
                CmdHelper.peripheralStatusEntity.markLightSensorActivated(1, data[8] == 1);
                CmdHelper.peripheralStatusEntity.markLightSensorActivated(2, data[9] == 1);
                CmdHelper.peripheralStatusEntity.markLightSensorActivated(3, data[10] == 1);
                CmdHelper.peripheralStatusEntity.markLightSensorActivated(4, data[11] == 1);
                byte[] timestampBytes = ByteToHexUtils.extractLast4Bytes(data); // 提取最后4字节（时间戳）
                int num = ByteToHexUtils.extractLastBytes(data) & 0xFF;
                long timestamp = ByteToHexUtils.bytesToTimestamp(timestampBytes, ByteOrder.BIG_ENDIAN);
                CmdHelper.peripheralStatusEntity.setTimestamp(timestamp);
                CmdHelper.peripheralStatusEntity.setNumber(num);
                cmd.setValue("");
                // Relabelled -55 and delivered directly, so handlerResultFormPort does not deliver
                // it again.
                cmd.setFunc_code(-55);

                CmdHelper.getInstance().firePeripheralUpdated();
                // 更新外围板状态
                dataCallback(cmd);
                break;
            case 118:
                if (data.length < 9) return;
                // Everything from byte 8 to the end is read as text in the platform default
                // charset and trimmed.
                byte[] valueBytes = Arrays.copyOfRange(data, 8, data.length);
                String valueReturns = new String(valueBytes).trim();
                cmd.setValue(valueReturns);
                break;
            case 121:
                cmd.setBox_code(data[8] + 1);
                cmd.setStatus(data[9]);
                cmd.setValue(data[10] + "");
                cmd.setDesc("door status");
                break;
            // 固件升级-a 开始指令应答
            case 35:
                synchronized (upgradeLock) {
                    // The same mapping as in sendDataToAndroid, applied under the lock before the
                    // result is passed on.
                    responseACK = cmd.getStatus() == 1 ? -1 : 0;
                }
                // The value has the form "current|total", which sendDataToAndroid uses to roll the
                // next send address back.
                cmd.setValue(DataConvertUtil.bytesToInt(data[6], data[7]) + 1 + "|" + packetCount);
                break;
            // 固件升级-a 设备请求数据包
            case 36:
                // Only 14-byte requests are used: 4 address bytes from offset 8 and 2 length bytes
                // from offset 12. Example: address 1280 with sector size 128 gives frame 1280 /
                // 128 + 1 = 11. Asking for the same frame as last time sets the resend flag.
                // Frames of any other length pass through with their own status and no value.
                if (data.length == 14) {
                    cmd.setStatus(1);
                    synchronized (upgradeLock) {
                        System.arraycopy(data, 8, send_address, 0, 4);
                        System.arraycopy(data, 12, send_length, 0, 2);
                        int requestedSector = DataConvertUtil.bytesToInt(send_length[1], send_length[0]);
                        // A reported sector length of 0 keeps the previous size.
                        if (requestedSector > 0) {
                            upgradeSectorSize = requestedSector;
                        }
                        int addressPosition = DataConvertUtil.bytesToIntLittle(data, 8);
                        int calcSector = (upgradeSectorSize > 0) ? upgradeSectorSize : DEFAULT_SECTOR_SIZE;
                        curUploadFileFrameNo = addressPosition / calcSector + 1;
                        Logger.i("[System]firmware upgrade 0x25 request: addressPosition=" + addressPosition
                                + " calcSector=" + calcSector
                                + " requestedSector=" + requestedSector
                                + " upgradeSectorSize=" + upgradeSectorSize
                                + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                + " packetCount=" + packetCount);
                        if (curUploadFileFrameNo == lastUploadFileFrameNo) {
                            isCurReceiveFrameEqLast = true;
                        }
                    }
                    cmd.setValue(curUploadFileFrameNo + "|" + packetCount);
                }
                break;
            // 固件升级-a 结束
            case 37:
                Logger.i("[System]firmware upgrade-upgrade end endFlag=" + (int) data[8]
                        + " raw=" + DataConvertUtil.byte2HexStr(data, true));
                if (data[8] == 1 && controlCallBack != null) {
                    controlCallBack.onDeviceStatusResult(CmdConstants.SocketDataId.UPDATE_END, "\u56fa\u4ef6\u5347\u7ea7\u6210\u529f");
                }
                // Moving the requested frame on makes the waiting upgrade loop see an advance.
                if (data[8] == 1) {
                    curUploadFileFrameNo++;
                    cmd.setValue("");
                }
                if (data[8] == 2) {
                    // End flag 2 is reported with the value "ERROR".
                    cmd.setValue("ERROR");
                }
                break;
            // 称重 / 距离数据
            case 86:
            case 87: {
                // A 0x57 frame with "80" in hex field 10 is reported as function 111 with the hex
                // string at 16. The break here leaves the whole switch, so the distance parsing
                // below is skipped.
                if (data[4] == (byte) 0x57) {
                    String[] hexArray = ByteToHexUtils.byteArrayToHexArray(data);
                    if (hexArray != null && hexArray.length > 17) {
                        String statusFlag = hexArray[10];
                        if (statusFlag != null && Objects.equals(statusFlag, "80")) {
                            cmd.setBox_code(data[8]);
                            cmd.setValue(hexArray[16]);
                            cmd.setDesc("distanceStatus");
                            cmd.setFunc_code(111);
                            break;
                        }
                    }
                }
                try {
                    if (data.length < 9) return;
                    cmd.setBox_code(data[8]);

                    int weightKg;

                    // 针对 0x56 指令的特殊处理
                    if (data[4] == (byte) 0x56) {
                        if (data.length >= 10) {
                            // Sub-command byte 9 decides the weight: 0x03 is the current weight,
                            // 0x05 is reported as 0, 0xA1 is the tare weight, and any other value
                            // is the net weight. The first three replace the function code with
                            // that byte, so 0xA1 becomes -95.
                            if (data[9] == (byte) 0X03) {
                                // 现重指令
                                weightKg = DataConvertUtil.parseNowWeight(data);
                                cmd.setFunc_code(data[9]);
                            } else if (data[9] == (byte) 0X05) {
                                weightKg = 0;
                                cmd.setFunc_code(data[9]);
                            } else if (data[9] == (byte) 0XA1) {
                                // 返回去皮重量
                                weightKg = DataConvertUtil.parsePeelWeight(data);
                                cmd.setFunc_code(data[9]);
                            } else {
                                // 净重
                                weightKg = DataConvertUtil.parseNetWeight(data);
                            }
                        } else {
                            weightKg = DataConvertUtil.parseNetWeight(data);
                        }

                        cmd.setDesc("weight");
                        RvmHelper.getInstance().setWeightStatus(true);
                        peripheralStatusEntity.setWeightStatus(true);
                        // Scale 0 updates current1Weight; any other scale updates current2Weight.
                        if (data[8] == 0x00) {
                            CmdHelper.current1Weight = weightKg;
                        } else {
                            CmdHelper.current2Weight = weightKg;
                        }
                    }
                    // 0x57 距离信息
                    else {
                        // 距离信息（需确保数据长度足够）
                        if (data.length < 19) return;
                        // Needs 19 bytes; box code 1 updates the left distance, and any other box
                        // code the right.
                        weightKg = DataConvertUtil.bytesToIntBig2(data, 15);
                        cmd.setBox_code(data[8]);
                        if (cmd.getBox_code()==1){
                            RvmHelper.getInstance().setDistanceLeftStatus(true);
                            peripheralStatusEntity.setDistanceLeftStatus(true);
                            CmdHelper.current1Distance = weightKg;
                        }else {
                            RvmHelper.getInstance().setDistanceRightStatus(true);
                            peripheralStatusEntity.setDistanceRightStatus(true);
                            CmdHelper.current2Distance = weightKg;
                        }
                        cmd.setDesc("distance");
                    }

                    cmd.setValue("" + weightKg);

                } catch (Exception e) {
                    Logger.e(gson.toJson(e));
                }
            }
            break;
            case 88:
            case 89:
                // The box code takes the raw function byte and the value takes byte 6.
                cmd.setBox_code(data[4]);
                cmd.setValue("" + (int) data[6]);
                break;
            default:
                break;
        }

    }

    private void startTimeoutChecker() {
        if (timeoutExecutor == null || timeoutExecutor.isShutdown()) {
            timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            // Runs the check at once and then 300 ms after each run ends, so a slow pass delays
            // the next one instead of overlapping it.
            timeoutExecutor.scheduleWithFixedDelay(this::checkTimeoutCommands,
                    0, 300, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 检查待发送命令中的超时任务并进行重试
     */
    private void checkTimeoutCommands() {
        // Sleeps 100 ms before each entry. A timed-out entry that may still be retried is resent
        // with its count and send time updated; one that may not is removed after the loop. Keys
        // are function codes even though the local variable is called boxCode.
        if (pendingCommands.isEmpty()) {
            return;
        }

        List<Byte> toRemove = new ArrayList<>();
        for (Map.Entry<Byte, PendingCommand> entry : pendingCommands.entrySet()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Byte boxCode = entry.getKey();
            PendingCommand ctx = entry.getValue();

            if (ctx.isTimeout()) {
                if (ctx.canRetry()) {
                    // 执行重试
                    ctx.retryCount++;
                    ctx.sendTime = System.currentTimeMillis();
                    Logger.i("command boxCode=" + boxCode + " timeout, starting resend no." + ctx.retryCount);
                    sendCmdToPort(ctx.data);
                } else {
                    // 超出重试次数，标记为失败
                    Logger.e("command boxCode=" + boxCode + " exceeded max resend count, send failed");
                    toRemove.add(boxCode);
                }
            }
        }

        // 移除失败的任务
        for (Byte boxCode : toRemove) {
            pendingCommands.remove(boxCode);
            Logger.i("removed timed-out command: boxCode=" + boxCode);
        }
    }

    /**
     * 相应数据接收线程
     */
    private class SaleReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            InputStream mInputStream = null;
            OutputStream mOutputStream = null;
            try {
                if (mSerialPort != null) {
                    mInputStream = mSerialPort.getInputStream();
                    mOutputStream = mSerialPort.getOutputStream();
                    int mReadSize;
                    int BUFF_SIZE = 256;
                    byte[] mReadBuff = new byte[BUFF_SIZE];
                    int mBuffReadIndex = 0;
                    while (!isInterrupted && mSerialPort != null && mInputStream != null) {
                        final List<byte[]> subpkg = new ArrayList<>(2);
                        synchronized (this) {
                            int readSpace = BUFF_SIZE - mBuffReadIndex;
                            try {
                                mReadSize = mInputStream.read(mReadBuff, mBuffReadIndex, readSpace);
                                if (mReadSize > 0) {
                                    if (serialTrace) {
                                        final byte[] newBytes = new byte[mReadSize];
                                        System.arraycopy(mReadBuff, mBuffReadIndex, newBytes, 0, mReadSize);
                                        Logger.i("[Recycling2SerialPort.trace] RX "
                                                + mReadSize + ": "
                                                + DataConvertUtil.byte2HexStr(newBytes, true));
                                    }
                                    mBuffReadIndex += mReadSize;

                                }
                            } catch (Exception ignored) {
                            }

                            int prefix = 0;
                            while (mBuffReadIndex >= 8) {
                                // 帧头两字节互为取反，不匹配则跳过一个字节
                                if (mReadBuff[prefix] != (byte) ~(mReadBuff[prefix + 1])) {
                                    prefix++;
                                    mBuffReadIndex--;
                                    continue;
                                }
                                int len = CmdHelper.getInstance().parseLen(mReadBuff, prefix + 5);
                                // Adds 8 bytes of overhead to the length read at offset 5; a
                                // result outside 1..256 throws away the whole buffer.
                                int realLen = len + 8;
                                if (realLen > BUFF_SIZE || realLen <= 0) {
                                    Logger.e("[System]invalid packet length: " + realLen + ", discard invalid data");
                                    mBuffReadIndex = 0;
                                    break;
                                }
                                // Returns from run, so the finally block closes the streams.
                                if (!IotConstants.DEVICE_NORMAL_USE) {
                                    return;
                                }
                                // For an incomplete frame, a later AA 55 already in the buffer
                                // cuts it short. For example, a header claiming 40 bytes with the
                                // next header 20 bytes in yields a 20-byte frame. Without such a
                                // header, the loop waits for more data.
                                if (mBuffReadIndex < realLen) {
                                    boolean contains = false;
                                    for (int k = prefix + 8; k < prefix + mBuffReadIndex - 1; k++) {
                                        if (mReadBuff[k] == (byte) 0xAA && mReadBuff[k + 1] == (byte) 0x55) {
                                            realLen = k - prefix;
                                            contains = true;
                                            break;
                                        }
                                    }
                                    if (!contains) {
                                        break;
                                    }
                                }
                                byte[] item = new byte[realLen];
                                System.arraycopy(mReadBuff, prefix, item, 0, item.length);

                                subpkg.add(item);
                                mBuffReadIndex -= item.length;
                                prefix += item.length;
                                SystemClock.sleep(2);
                            }

                            // Moves the unconsumed bytes to the start so the next read appends
                            // after them.
                            if (mBuffReadIndex > 0 && prefix >= 0) {
                                System.arraycopy(mReadBuff, prefix, mReadBuff, 0, mBuffReadIndex);
                            }
                        }
                        if (subpkg.size() > 1) {
                            Logger.i("[Recycling2SerialPort.SaleReceiveThread] "
                                    + subpkg.size() + " frames in one read, all passed on");
                        }
                        for (byte[] subPkg : subpkg) {
                            ThreadManagerRecyclingA.executeSingle(() -> {
                                List<CmdResultEntity> list = transToAndroidReadableData(context, subPkg);
                                if (list.isEmpty()) {
                                    return;
                                }
                                sendDataToAndroid(list);
                            });
                        }
                        SystemClock.sleep(1);
                    }
                }
            } catch (Exception e) {
                Logger.e("receive thread exception", e);
            } finally {
                try {
                    if (mInputStream != null)  mInputStream.close();
                    if (mOutputStream != null) mOutputStream.close();
                } catch (IOException e) {
                    Logger.e("close serial port stream exception", e);
                }
                // Reopens with the saved product mode only when close has not set isInterrupted
                // and the port reference is null.
                if (!isInterrupted && mSerialPort == null) {
                    Logger.i("[System]serial receive thread exception, attempting to reopen serial port");
                    Recycling2SerialPort.this.open(productMode);
                }
            }

        }
    }

    public static int toInt(String string) {
        return toInt(string, 0);
    }

    /**
     * Returns the default for null or unparsable text, so "12a" gives defaultValue, and
     * toInt(String) uses 0.
     */
    public static int toInt(String string, int defaultValue) {
        if (string == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

}
