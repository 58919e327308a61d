package com.caltevex.velrabex.handler;

import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.google.gson.Gson;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.BarcodeHandler;
import com.caltevex.velrabex.handler.logic.CompactorLoadMonitor;
import com.caltevex.velrabex.handler.logic.MachineLockState;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.Containers;

/**
 * This class only holds state. Every setter assigns the given reference directly, so the caller
 * and this handler share the same list, map and executor objects.
 */
public class L88LogicHandler implements IL88Logic {

    // ========== 限流间隔 700ms ==========
    private static final long THROTTLE_INTERVAL = 700L;

    // ========== 光电防抖器参数 ==========
    private static long DEBOUNCE_DELAY = 1000L;

    // ========== 分拣动作取值 ==========
    private static int SORTER_MIDDLE = 2;
    /**
     * The three sorter values are 1 for left, 2 for middle and 3 for right. These static fields
     * are not final, so reassigning one changes it for every instance.
     */
    private static int LEFT_TRASH_BIN = 1;
    private static int RIGHT_TRASH_BIN = 3;

    // ========== 当前实例参数: 被回收瓶子当前状态 ==========
    public static double speed = 450.0;
    /**
     * Static fields such as this one, speed and voucherId are shared by every instance and every
     * thread, so a second handler would overwrite the first one's values.
     */
    public static String dmCode="";
    // 称重设备状态
    private int weightStatus = -1;
    // AI返回结果
    private int aiResult = -1;
    /**
     * Starts as null until assigned, so readers must handle the null case.
     */
    public static String voucherId;
    // 上一次瓶子接收成功状态
    private boolean isReceiveBottleSuccessLastTimes = false;
    // 上一次传送带单元状态
    private int lastConveyorUnitStatus;
    // 传送带空闲起始时间
    private long idleConveyorStartTime;
    // 光电4 离开计数
    private int eye4outCounter = 0;
    // 关门流程是否完成
    boolean finishCloseDoor;

    // 当前瓶子的分拣动作（默认中间）
    private int sorterActionCmd = SORTER_MIDDLE;

    // 控件
    private TextView tvBottleWeight;
    private ScheduledExecutorService mExecutorService;
    /** 分拣拍照订单号 */
    private String sorterPictureOrderId;
    /** 瓶子条码信息 */
    private BarCodeInfo curBarCodeInfo;

    // 电源状态
    private boolean isFirstPowerOn;
    private long scannerPowerOnTime;
    private boolean lastScannerPowerStatus;

    // 是否正在检测瓶子
    private boolean isBottleDetecting = false;
    // 最后一次执行时间
    private long lastExecutionTime;
    // 是否成功
    boolean isSuccessful = false;

    // 条码处理器
    private final BarcodeHandler barcodeHandler;
    private final Handler handler;
    /**
     * Boxed, so it is null until setCountTask is called.
     */
    private Integer countTask;
    private int metalFrequency=0;
    private static final int METAL_THRESHOLD = 50;

    // ---------- 压缩机运行最小电流 ----------
    private static final int COMPACTOR_MIN_RUNNING_CURRENT = 250;

    // ---------- 防抖去重时间窗 ----------
    private static final long DEBOUNCE_INTERVAL_MS = 500;
    /**
     * Volatile so that a change made from another thread is seen by the consumer loop without
     * taking a lock.
     */
    private volatile boolean isConsumerRunning; // 🔴 终止开关
    Map<String, BarCodeInfo> barcodeScanCacheMap;
    private String currentBottleBarCode = "";
    ControlCallBack controlCallBack;
    boolean sensor4SeenDuringSensor3;
    
    private boolean closeCheckDevice;
    /**
     * Starts as an empty map. setMachineStatus replaces the reference, so anyone holding the old
     * map will not see later changes.
     */
    private HashMap<String, String> machineStatus = new HashMap<>();

    // ---------- 机器锁状态 ----------
    private final MachineLockState lockState = new MachineLockState();

    public void setCompactorRunStartMs(long compactorRunStartMs) {
        this.compactorRunStartMs = compactorRunStartMs;
    }
    public void setCompactorStallLogged(boolean compactorStallLogged) {
        this.compactorStallLogged = compactorStallLogged;
    }
    /**
     * Takes an absolute time in milliseconds, not a duration.
     */
    public void setCompactorRefreshGraceUntilMs(long compactorRefreshGraceUntilMs) {
        this.compactorRefreshGraceUntilMs = compactorRefreshGraceUntilMs;
    }
    public void setCompactorCommandedOn(boolean compactorCommandedOn) {
        this.compactorCommandedOn = compactorCommandedOn;
    }
    public void setCompactorFaultEscalated(boolean compactorFaultEscalated) {
        this.compactorFaultEscalated = compactorFaultEscalated;
    }
    public void setUpperDoorClosed(boolean upperDoorClosed) {
        this.upperDoorClosed = upperDoorClosed;
    }
    public void setLowerDoorClosed(boolean lowerDoorClosed) {
        this.lowerDoorClosed = lowerDoorClosed;
    }
    public void setSysFlowDt(int sysFlowDt) {
        this.sysFlowDt = sysFlowDt;
    }
    public void setSysLightSensor1Dt(int sysLightSensor1Dt) {
        this.sysLightSensor1Dt = sysLightSensor1Dt;
    }
    public void setContainers(Containers containers) {
        this.containers = containers;
    }
    public void setErrorMessage(Map<String, Object> errorMessage) {
        this.errorMessage = errorMessage;
    }
    public void setLastCompactorProbeTime(long lastCompactorProbeTime) {
        this.lastCompactorProbeTime = lastCompactorProbeTime;
    }
    public void setLastCompactorRestartMs(long lastCompactorRestartMs) {
        this.lastCompactorRestartMs = lastCompactorRestartMs;
    }
    public void setCompactorIdleSinceMs(long compactorIdleSinceMs) {
        this.compactorIdleSinceMs = compactorIdleSinceMs;
    }
    public void setCompactorIdleMin(int compactorIdleMin) {
        this.compactorIdleMin = compactorIdleMin;
    }
    public void setCompactorIdleMax(int compactorIdleMax) {
        this.compactorIdleMax = compactorIdleMax;
    }
    /**
     * Replaces the reference only. An executor that was set earlier is not shut down here.
     */
    public void setCompactorProbeTicker(ScheduledExecutorService compactorProbeTicker) {
        this.compactorProbeTicker = compactorProbeTicker;
    }
    public void setCompactorStartTime(long compactorStartTime) {
        this.compactorStartTime = compactorStartTime;
    }
    public void setCompressing(boolean isCompressing) {
        this.isCompressing = isCompressing;
    }
    public void setCompactorLowSinceMs(long compactorLowSinceMs) {
        this.compactorLowSinceMs = compactorLowSinceMs;
    }
    public void setCompactorRestartAttempts(int compactorRestartAttempts) {
        this.compactorRestartAttempts = compactorRestartAttempts;
    }
    /**
     * Stores the caller's map, so entries added by either side are seen by both.
     */
    public void setBarcodeScanCacheMap(Map<String, BarCodeInfo> barcodeScanCacheMap) {
        this.barcodeScanCacheMap = barcodeScanCacheMap;
    }
    public void setCurrentBottleBarCode(String currentBottleBarCode) {
        this.currentBottleBarCode = currentBottleBarCode;
    }
    public void setLastExecutionTime(long lastExecutionTime) {
        this.lastExecutionTime = lastExecutionTime;
    }
    public void setCurBarCodeInfo(BarCodeInfo curBarCodeInfo) {
        this.curBarCodeInfo = curBarCodeInfo;
    }
    public void setReceiveBottleSuccessLastTimes(boolean isReceiveBottleSuccessLastTimes) {
        this.isReceiveBottleSuccessLastTimes = isReceiveBottleSuccessLastTimes;
    }
    public void setWeightStatus(int weightStatus) {
        this.weightStatus = weightStatus;
    }
    /**
     * Assigns the capitalised field VoucherContainer. The name differs from the parameter only in
     * case.
     */
    public void setVoucherContainer(Integer voucherContainer) {
        VoucherContainer = voucherContainer;
    }
    public void setBarcodeContainer(Integer barcodeContainer) {
        BarcodeContainer = barcodeContainer;
    }
    public void setRejectedContainer(Integer rejectedContainer) {
        RejectedContainer = rejectedContainer;
    }
    public void setAiResult(int aiResult) {
        this.aiResult = aiResult;
    }

    /**
     * 当前瓶子的分拣动作。
     */
    public void setSorterActionCmd(int sorterActionCmd) {
        this.sorterActionCmd = sorterActionCmd;
    }
    public void setEye4BlockedSinceMs(long eye4BlockedSinceMs) {
        this.eye4BlockedSinceMs = eye4BlockedSinceMs;
    }
    public void setEye4StuckLogged(boolean eye4StuckLogged) {
        this.eye4StuckLogged = eye4StuckLogged;
    }
    public void setCloseDoor(boolean closeDoor) {
        isCloseDoor = closeDoor;
    }
    public void setCloseCheckDevice(boolean closeCheckDevice) {
        this.closeCheckDevice = closeCheckDevice;
    }
    /**
     * The stored view must be updated on the UI thread by whoever uses it.
     */
    public void setTvBottleWeight(TextView tvBottleWeight) {
        this.tvBottleWeight =  tvBottleWeight;
    }
    public void setGson(Gson gson) { this.gson = gson; }
    public void setControlCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
    }
    /**
     * Storing a new thread does not stop or join the one set before.
     */
    public void setConveyorStartThread(Thread conveyorStartThread) {
        this.conveyorStartThread = conveyorStartThread;
    }
    public void setCountTask(Integer countTask) {
        this.countTask = countTask;
    }
    public void setLastOpenTime(long lastOpenTime) {
        this.lastOpenTime = lastOpenTime;
    }
    public void setFirstPowerOn(boolean firstPowerOn) {
        isFirstPowerOn = firstPowerOn;
    }
    public void setScannerPowerOnTime(long scannerPowerOnTime) {
        this.scannerPowerOnTime = scannerPowerOnTime;
    }
    public void setLastScannerPowerStatus(boolean lastScannerPowerStatus) {
        this.lastScannerPowerStatus = lastScannerPowerStatus;
    }
    public void setBottleDetecting(boolean bottleDetecting) {
        isBottleDetecting = bottleDetecting;
    }
    public void setBinFullEndTriggered(boolean binFullEndTriggered) {
        this.binFullEndTriggered = binFullEndTriggered;
    }
    public void setMetalFrequency(int metalFrequency) {
        this.metalFrequency = metalFrequency;
    }
    public void setConsumerRunning(boolean consumerRunning) {
        isConsumerRunning = consumerRunning;
    }
    /**
     * Storing a new thread does not stop or join the one set before.
     */
    public void setSendConsumerThread(Thread sendConsumerThread) {
        this.sendConsumerThread = sendConsumerThread;
    }
    public void setProcessing(Processing processing) {
        this.processing = processing;
    }
    public void setPostingEntity(PostingEntity postingEntity) {
        this.postingEntity = postingEntity;
    }
    public void setSuccessful(boolean successful) {
        isSuccessful = successful;
    }
    /**
     * Stores the caller's list, so changes made by either side are seen by both.
     */
    public void setMonitorImg(List<String> monitorImg) {
        this.monitorImg = monitorImg;
    }
    /**
     * Holding the activity reference keeps it reachable for as long as this handler lives.
     */
    public void setMContext(FragmentActivity mContext) {
        this.mContext = mContext;
    }
    /**
     * Replaces the reference only. The previous executor keeps running unless it is shut down
     * elsewhere.
     */
    public void setMExecutorService(ScheduledExecutorService mExecutorService) {
        this.mExecutorService = mExecutorService;
    }
    /**
     * A null argument replaces the default empty map with null.
     */
    public void setMachineStatus(HashMap<String, String> machineStatus) {
        this.machineStatus = machineStatus;
    }
    public void setIdleConveyorStartTime(long idleConveyorStartTime) {
        this.idleConveyorStartTime = idleConveyorStartTime;
    }
    public void setLastConveyorUnitStatus(int lastConveyorUnitStatus) {
        this.lastConveyorUnitStatus = lastConveyorUnitStatus;
    }
    public void setLastStayOnBeltForwardMs(long lastStayOnBeltForwardMs) {
        this.lastStayOnBeltForwardMs = lastStayOnBeltForwardMs;
    }
    public void setMaxHeight(Integer maxHeight) {
        this.maxHeight = maxHeight;
    }
    public void setMaxWeight(Integer maxWeight) {
        this.maxWeight = maxWeight;
    }
    public void setMinHeight(Integer minHeight) {
        this.minHeight = minHeight;
    }
    public void setMinWeight(Integer minWeight) {
        this.minWeight = minWeight;
    }
    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }
    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }
    public void setEye4outCounter(int eye4outCounter) {
        this.eye4outCounter = eye4outCounter;
    }
    public void setFinishCloseDoor(boolean finishCloseDoor) {
        this.finishCloseDoor = finishCloseDoor;
    }
    public void setSorterPictureOrderId(String sorterPictureOrderId) {
        this.sorterPictureOrderId = sorterPictureOrderId;
    }
    public void setSensor4SeenDuringSensor3(boolean sensor4SeenDuringSensor3) {
        this.sensor4SeenDuringSensor3 = sensor4SeenDuringSensor3;
    }
    public void setStopTrackCountdownRequested(boolean stopTrackCountdownRequested) {
        this.stopTrackCountdownRequested = stopTrackCountdownRequested;
    }

    /**
     * Volatile makes each write visible to other threads, but read-modify-write updates such as
     * incrementing this counter are still not atomic.
     */
    private volatile int compactorRestartAttempts;
    private volatile boolean compactorStallLogged;
    boolean upperDoorClosed;
    boolean lowerDoorClosed;
    int sysFlowDt;
    int sysLightSensor1Dt;
    boolean isCompressing;

    /** 回收提交数据 */
    PostingEntity postingEntity;
    private Thread sendConsumerThread; // 发送消费线程
    private final Runnable closeDoorTask;
    private volatile long lastCompactorProbeTime;
    private volatile boolean compactorCommandedOn;
    private volatile long compactorRefreshGraceUntilMs;
    private volatile long lastCompactorRestartMs;
    private volatile long compactorLowSinceMs;
    private volatile long compactorRunStartMs;
    private Processing processing;
    private final CompactorLoadMonitor compactorLoadMonitor;
    /**
     * Starts with a default instance. setGson replaces it.
     */
    Gson gson = new Gson();

    // 发送队列
    private final BlockingQueue<String> sendQueue;
    // 工作锁
    public final ReentrantLock workLock;
    /**
     * Final references that are never assigned by a setter, so each must be set once when the
     * object is built.
     */
    private final Map<String, Long> lastRejectTimeMap;
    private final List<String> unIron;
    private final List<String> Iron;

    private static final int REJECT_WORKFLOW_VALUE = 5;

    /**
     * Public, so outside code can lock on this directly. It is a separate lock from workLock, so
     * holding one does not exclude work guarded by the other.
     */
    public final ReentrantLock StatusLock;
    private FragmentActivity mContext;
    private ScheduledExecutorService compactorProbeTicker;
    private volatile int compactorIdleMin;
    private volatile int compactorIdleMax;

    /**
     * Shares the value 250 with COMPACTOR_MIN_RUNNING_CURRENT but is a separate constant, so the
     * two can change independently.
     */
    private static final int COMPACTOR_IDLE_STABLE_RANGE = 250;
    /**
     * 30000 ms is 30 seconds.
     */
    private static final long COMPACTOR_IDLE_STOP_MS = 30000L;
    long compactorStartTime;

    // 留在传送带时前进的最小间隔
    private static final long STAY_ON_BELT_FORWARD_MIN_INTERVAL_MS = 500L;

    // 监控照片容器
    private  List<String> monitorImg;

    // 当前容器状态
    Containers containers;

    /**
     * These boxed limits and container ids start as null. Unboxing one before it is set throws
     * NullPointerException.
     */
    private Integer VoucherContainer;
    private Integer BarcodeContainer;
    private Integer RejectedContainer;
    Integer minWeight;
    Integer maxWeight;
    Integer maxHeight;
    Integer maxLength;
    Integer minLength;

    // ========== 传送带启动线程 ==========
    private Thread conveyorStartThread;
    private long lastOpenTime;

    Map<String, Object> errorMessage;
    /**
     * Zero means no forward step has been recorded yet, so the first comparison against the 500 ms
     * minimum interval passes.
     */
    private long lastStayOnBeltForwardMs = 0L;
    /**
     * Package-private static, so other classes in the same package can read it.
     */
    static final int DM_FIELD_MAX_LENGTH = 50;

    Integer minHeight;
    // 是否关柜门
    private boolean isCloseDoor;
    private long eye4BlockedSinceMs;
    private boolean eye4StuckLogged;
    /**
     * 2000 ms between probes, which is half of COMPACTOR_STALL_MS.
     */
    private static final long COMPACTOR_PROBE_INTERVAL_MS = 2000L;
    private static final long COMPACTOR_STALL_MS = 4000L;
    /**
     * The retry spacing of 6000 ms equals COMPACTOR_REFRESH_GRACE_MS, and both are 1.5 times
     * COMPACTOR_STALL_MS (4000 ms).
     */
    private static final long COMPACTOR_RESTART_RETRY_MS = 6000L;
    /**
     * 600000 ms is 10 minutes.
     */
    private static final long COMPACTOR_MAX_RUN_MS = 600000L;


    /**
     * With three attempts spaced 6 s apart, retries cover at least 18 s.
     */
    private static final int COMPACTOR_MAX_RESTART_ATTEMPTS = 3;
    private volatile boolean compactorFaultEscalated;
    private static final long COMPACTOR_REFRESH_GRACE_MS = 6000L;

    private static final long COMPACTOR_REFRESH_PAUSE_MS = 500L;
    /**
     * 3000 ms is 3 seconds.
     */
    private static final long EYE4_STUCK_MS = 3000L;

    private volatile long compactorIdleSinceMs;
    private volatile boolean binFullEndTriggered;


    private volatile boolean stopTrackCountdownRequested;

}
