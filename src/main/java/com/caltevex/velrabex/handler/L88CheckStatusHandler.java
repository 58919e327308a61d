/*
 * Runs the start-up health check of the machine's boards and peripherals, and keeps the resulting
 * fault state in step with the workflow, UI events and backend. checkMachineStatus initializes,
 * opens the serial ports and runs a one-time synchronous check on worker threads, while an ONVIF
 * search looks for two monitoring cameras. CheckOtherBoardStatus walks nine checks in a fixed
 * order, writes each result into otherDevStatus and stops at the first failure. Each failure goes
 * through changeMachineFaultCode, which records a running log, switches the workflow or posts a
 * dialog event, and reports the fault to the backend three seconds later from the main-looper
 * handler. Whether a device is still answering is judged from last-answer timestamps and
 * scan-board firmware versions that other code stores through the setters. Bin distance requests
 * are limited to one sequence at a time, and lamp commands run in order on a single thread.
 */
package com.caltevex.velrabex.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.caltevex.onvif.dev.OnvifDevice;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.entity.DetectItem;
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.entity.MachineStatusEntity;
import com.caltevex.velrabex.handler.logic.EyeLightHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.handler.thirdpary.ThrTransactionHandler;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.velrabex.utils.printer.PrinterManager;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.MetalDetectionSerialPort;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.SerialTestManager;

import eu.velrabex.base.logging.RvmLogger;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.UploadRunningLogEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.pocvideo.ipcutil.MonitorDisplayManager;
import caltevex.velrabex.pocvideo.ipcutil.OnvifUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * @LogicName 机器一体逻辑层
 */
public class L88CheckStatusHandler implements OnvifUtil.OnDetectMonitorCallback {
    /**
     * Labels indexed like otherDevStatus. failingChecks pairs the two arrays by position, so this
     * order must match the nine slots written by CheckOtherBoardStatus.
     */
    static final String[] CHECK_NAMES = {
            "motherboard-link", "weight+rangefinders", "scan-boards", "metal-board", "ai-camera",
            "doors/bins/terminal", "printer", "photo-eyes", "network+services"
    };
    Gson gson = new Gson();
    /**
     * 30 seconds. checkDisconnect uses it for the motherboard, the weight sensor and the metal
     * board: an answer older than this counts as a lost connection.
     */
    private static final int DISCONNECT_THRESHOLD = 30 * 1000;
    /**
     * Used both as the first delay and as the gap between polls in startDistancePolling.
     */
    private static final long DISTANCE_POLL_INTERVAL_MS = 5_000L;
    /**
     * Extra time after the second distance request during which distanceInFlight stays set, so no
     * new measurement sequence can start.
     */
    private static final long DISTANCE_SETTLE_MS = 500L;
    /**
     * Number of consecutive polls with a blocked photo eye before it becomes a fault. With 2, the
     * streak goes 1 on the first blocked poll (tolerated) and 2 on the next (fault).
     */
    private static final int SENSOR_FAULT_STREAK_MIN = 2;
    private FragmentActivity mContext;
    /**
     * Set false when start-up begins and true when checkMachineStatusOnceTime finishes, whether or
     * not the machine turned out normal.
     */
    private boolean isCheckEnd = false;
    /**
     * Cleared only when the start-up check finds the machine normal. A failing start-up leaves it
     * true.
     */
    private boolean isNeedCheckALL = true;
    /**
     * Within this class it changes only through setMachineNormal, which reacts only to real
     * changes.
     */
    private boolean isMachineNormal = false;
    //false ：没有第方后台or后台不认识机器，true：有第三方（有第三方,但是请求正常,都属于true）
    private boolean isExistThirdServers = true;
    private volatile boolean hardwareHealthy = false;
    private boolean isDirectionJudgment = false;
    /**
     * One slot per check, in CHECK_NAMES order. Slots 0 to 6 start false and 7 and 8 start true,
     * so before the first check failingChecks names the first seven checks.
     */
    private boolean[] otherDevStatus = new boolean[]{false, false, false, false, false, false, false, true, true};
    private MachineStatusEntity machineStatusEntity = new MachineStatusEntity();
    /**
     * Bound to the main looper, so the delayed camera and fault-report tasks below run on the UI
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private boolean isDoorLocked = true;
    /**
     * Starts as closed, so checkLastLowerDoorStatus sees no change, and does not measure, while
     * the door stays closed from start-up.
     */
    private boolean lastLowerDoorStatus = true;
    /**
     * These last-answer times are set by other code through the setters. While one is still 0,
     * checkDisconnect and checkDistanceDisconnect report that device as disconnected.
     */
    private long lastMotherBoardReceiveTime = 0;
    private long lastWeightSensorReceiveTime = 0;
    private long lastLeftDistanceReceiveTime = 0;
    private long lastRightDistanceReceiveTime = 0;
    /**
     * Filled in through the setters when a scan board reports its firmware. While the barcode
     * check is enabled, an empty version fails slot 2 and powers both scanners off.
     */
    private String scanBoardFWVer = "";
    private String scanBoardFWVerB = "";
    ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Number of consecutive CheckOtherBoardStatus passes that found a photo eye active. It resets
     * to 0 on any clear pass.
     */
    private int sensorBlockedStreak = 0;
    /**
     * fromModule, errorCode and reportId are filled by changeMachineFaultCode and read later by
     * sendErrorCodeToServer. imageUrl comes only from setImageUrl.
     */
    String imageUrl = null, fromModule, errorCode, reportId;
    /**
     * A single entity reused for every record: UploadRunningLog overwrites its fields, stores it
     * and uploads it each time.
     */
    UploadRunningLogEntity uploadRunningLog = new UploadRunningLogEntity();
    // 确保同一时刻只有一个测距请求在路上
    private final AtomicBoolean distanceInFlight = new AtomicBoolean(false);

    // 串行锁，防止灯光指令并发
    public final ReentrantLock lampLock = new ReentrantLock();
    // 单线程执行器，保证灯光指令顺序
    private final ExecutorService lampExecutor = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so a queued lamp command does not keep the process alive. Commands run
        // one at a time, in the order they were submitted.
        Thread t = new Thread(r, "inside-lamp");
        t.setDaemon(true);
        return t;
    });
    /**
     * Null until startDistancePolling runs, and set back to null by stopDistancePolling so polling
     * can start again.
     */
    private ScheduledExecutorService distancePoller;

    /**
     * The constructor is public, but the rest of this class reaches shared state through
     * getInstance(); a separately constructed object would not share that state.
     */
    public L88CheckStatusHandler() {
    }

    /**
     * The holder class is initialized on the first call, and class initialization guarantees every
     * caller gets the same instance.
     */
    public static L88CheckStatusHandler getInstance() {
        return L88CheckStatusHandlerHolder.ToDiLogicHandler;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Called by OnvifUtil for a camera position. The URL is logged even when found is false, but
     * only a found camera becomes the recorder's RTSP source. The position's status is stored
     * either way, and the search loop in startToDetectCCTDev waits on that status.
     */
    @Override
    public void onSuccess(int position, boolean found, String url) {
        LogHandler.info("[System] detected a monitoring device: " + url, true);
        if (found) {
            CCTVVideoRecorder.getInstance().setRtspUrl(url);
        }
        MonitorDisplayManager.getInstance().setMonitorStatus(position, found, url);
    }

    public void checkMachineStatus(FragmentActivity context) {
        // Other methods need this activity later, for example for mContext.getString in
        // UploadRunningLog and for turning the AI camera on and off.
        this.mContext = context;
        //check status
        ThreadManager.getThreadPollProxy().execute(() -> {
            // All of these steps run in one pool task, so the once-time check starts only after
            // init and opening the serial ports have returned.
            isCheckEnd = false;
            L88InitHandler.getInstance().init(mContext);
            LogHandler.info("---SYSTEM_STARTUP---");
            L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.SYSTEM_STARTUP);
            initSerialPort();
            checkMachineStatusOnceTime();
        });
        //open monitoring
        startToDetectCCTDev(mContext);
    }

    public void initSerialPort() {
        // The control-board and scanner paths are pushed to RvmHelper only when a control-board
        // port is configured. Otherwise RvmHelper keeps whatever paths it already had.
        LocalConfigEntity localConfigEntity = LocalConfigManager.getInstance().getLocalConfigEntity();
        if (!TextUtils.isEmpty(localConfigEntity.getControlBoardSerialPort())) {
            RvmHelper.getInstance().setSerialPortPath(
                    localConfigEntity.getControlBoardSerialPort(),
                    localConfigEntity.getBarScannerBoardSerialPort(),
                    localConfigEntity.getBarScannerBoardSerialPort2());
        }
        RvmHelper.getInstance().initDev(mContext, 1);
        // Control-board and meter-port answers both go to the same L88LogicHandler callback.
        RvmHelper.getInstance().addControlCallBack(L88LogicHandler.getInstance().getControlCallBack());
        SerialTestManager.getInstance().openMeterPort(mContext, localConfigEntity.getMeterBoardSerialPort());
        SerialTestManager.getInstance().setSerialPortCallback(L88LogicHandler.getInstance().getControlCallBack());
    }

    public void checkMachineStatusOnceTime() {
        // Runs on its own thread and does not report back to the caller; the result is read later
        // through isCheckEnd, isMachineNormal and the WELCOME_CODE event.
        new Thread(() -> {
            // startSyncDetect always runs because it is the left operand. A false
            // isExistThirdServers makes the machine not normal even when every hardware check
            // passes.
            boolean status = L88InitHandler.getInstance().startSyncDetect() && isExistThirdServers;
            if (status) {
                //激活锁
                ClientConstant.MACHINE_FAULT_CODE = L88LogicHandler.getInstance().faultForActiveLock();
            }
            // isMachineNormal starts false, so a failing first check is a no-op here: nothing is
            // logged and no running log is written.
            setMachineNormal(status);
            // Sends action 0 to both the conveyor and the compactor after the check, whatever its
            // result.
            L88MotorHandler.getInstance().setActionForConveyorUnit(0);
            L88MotorHandler.getInstance().setActionForCompactor(0);


            if (!ClientConstant.isRunInMaintenanceModel) {
                // Lamp off is skipped in maintenance mode. The command is queued on the lamp
                // thread, so this thread does not wait for it.
                L88CheckStatusHandler.getInstance().powerOnInsideLamp(false);
            }
            RvmHelper.getInstance().getWeightByWId(3);
            // Marked done before the normal branch below, so the check counts as ended even when
            // the machine is not normal.
            isCheckEnd = true;
            BackendRequestThrHandler.getInstance().startRecursiveTwoHourTimer();
            LogHandler.info("[System] Machine status check completed, is normal: " + isMachineNormal, false);
            DatabaseOverviewHandler.logAndReport();
            if (isMachineNormal) {
                isNeedCheckALL = false;
                // WELCOME_CODE is posted only after a passing check. After a failing one, the
                // fault path decides what is shown.
                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WELCOME_CODE));
            }

        }).start();
    }

    public void startToDetectCCTDev(Context context) {
        // Entries 0 and 2 of Constants.monitoringIp become search positions 0 and 1, the indexes
        // used in MONITOR_STATUS and onSuccess.
        OnvifUtil.setMonitoringIp(new String[]{Constants.monitoringIp[0], Constants.monitoringIp[2]});
        OnvifDevice.getInstance().setProtocolVer(10);
        OnvifUtil.setOnDetectMonitorCallback(this);
        ThreadManager.getThreadPollProxy().execute(() -> {
            //5 min
            long startTime = System.currentTimeMillis();
            boolean isCompleteSearch = false;
            //循环搜索摄像头
            while (System.currentTimeMillis() - startTime < 5 * 60 * 1000 && !isCompleteSearch) {
                long startForDevTime = System.currentTimeMillis();
                if (!MonitorDisplayManager.getInstance().MONITOR_STATUS[0]) {
                    OnvifUtil.findDev(context, 0);
                    // Polls every 100 ms until onSuccess marks the position found or 20 s have
                    // passed. A miss makes the next pass call findDev again.
                    while (!MonitorDisplayManager.getInstance().MONITOR_STATUS[0] &&
                            System.currentTimeMillis() - startForDevTime < 20 * 1000) {
                        SystemClock.sleep(100);
                    }
                } else if (!MonitorDisplayManager.getInstance().MONITOR_STATUS[1]) {
                    OnvifUtil.findDev(context, 1);
                    while (!MonitorDisplayManager.getInstance().MONITOR_STATUS[1] &&
                            System.currentTimeMillis() - startForDevTime < 20 * 1000) {
                        SystemClock.sleep(100);
                    }
                }
                // The search ends early only when both cameras are found. Otherwise it stops after
                // 5 minutes.
                isCompleteSearch = MonitorDisplayManager.getInstance().MONITOR_STATUS[0] &&
                        MonitorDisplayManager.getInstance().MONITOR_STATUS[1];
            }
        });
    }


    private boolean checkDisconnect(long receivedTime) {

        long currentTimeMillis = System.currentTimeMillis();
        // True when the last answer is more than 30 s old. Example: an answer 31 000 ms ago gives
        // true, and a time of 0 always gives true.
        return (currentTimeMillis - receivedTime) > DISCONNECT_THRESHOLD;
    }

    /**
     * Five minutes. The rangefinders are never given less time than this to answer.
     */
    static final long DISTANCE_DISCONNECT_FLOOR_MILLIS = 5 * 60 * 1000;

    static long distanceDisconnectWindowMillis(int rangingInterval) {
        // Returns the larger of interval × 5 min / 2 and 5 min. Example: interval 4 gives 4 × 300
        // 000 / 2 = 600 000 ms; interval 1 gives 150 000, so the 300 000 floor wins. The product
        // is computed in long.
        return Math.max(rangingInterval * DISTANCE_DISCONNECT_FLOOR_MILLIS / 2,
                DISTANCE_DISCONNECT_FLOOR_MILLIS);
    }

    private boolean checkDistanceDisconnect(long receivedTime) {
        long windowMillis = distanceDisconnectWindowMillis(HardwareSettingHandler.getRangingInterval());
        // Same as checkDisconnect, but the allowed age is the ranging window instead of 30 s.
        return (System.currentTimeMillis() - receivedTime) > windowMillis;
    }

    private static long ageSeconds(long receivedTime) {
        // Whole seconds, rounded down, used only in the log lines below. A time of 0 gives the
        // seconds since the epoch.
        return (System.currentTimeMillis() - receivedTime) / 1000;
    }

    static boolean isReadyForSensorStreak(int streak) {
        // True while the streak is below 2, meaning a blocked eye is still tolerated. Example: a
        // streak of 1 gives true, and 2 gives false.
        return streak < SENSOR_FAULT_STREAK_MIN;
    }

    static int nextSensorStreak(boolean sensorBlocked, int currentStreak) {
        // Adds one for each consecutive blocked poll and goes back to 0 on the first clear one.
        return sensorBlocked ? currentStreak + 1 : 0;
    }

    public int getSensorBlockedStreak() {
        return sensorBlockedStreak;
    }

    public void setSensorBlockedStreak(int sensorBlockedStreak) {
        this.sensorBlockedStreak = sensorBlockedStreak;
    }

    /**
     * Checks the nine slots in order. Each check writes its slot, and the first failure sets a
     * fault code and returns false, so later slots keep their earlier values. The requests queued
     * just below run on a pool thread and are not awaited, so this pass judges freshness from
     * answers that arrived before it.
     */
    boolean CheckOtherBoardStatus() {
        LogHandler.d("[L88CheckStatusHandler.checkOtherBoardStatus]");
        ThreadManager.getThreadPollProxy().execute(() -> {
            RvmHelper.getInstance().getDevIdAndEnableEntrance(true, false);
            // 500 ms gaps between serial commands. The two distance requests are sent only when
            // ClientConstant.NewBoard is "1029".
            SystemClock.sleep(500);
            RvmHelper.getInstance().getWeightByWId(1);
            if ("1029".equals(ClientConstant.NewBoard)) {
                SystemClock.sleep(500);
                RvmHelper.getInstance().getDistanceByStatus(1);
                SystemClock.sleep(500);
                RvmHelper.getInstance().getDistanceByStatus(2);
            }
        });
        // Slot 0 needs a motherboard answer within the last 30 s and a non-empty MAC address.
        otherDevStatus[0] = !checkDisconnect(lastMotherBoardReceiveTime) && !TextUtils.isEmpty(Constants.MAC_ADDRESS);
        if (!otherDevStatus[0]) {
            getInstance().changeMachineFaultCode(ClientConstant.FaultCode.MOTHERBOARD_CONNECTION_FAILED);
            return false;
        }
        //rangefinder weight_sense light_sense
        boolean leftDistanceOk;
        boolean rightDistanceOk;
        // When no peripheral status exists yet, slot 1 is not recomputed here and keeps its
        // earlier value, and both distance flags are set false.
        if (CmdHelper.getInstance().getPeripheralStatusEntity() != null) {
            // The weight sensor only counts while the weight check is enabled.
            boolean weightOk = AppConfigHandler.getInstance().enabledWeightCheck()
                    ? !checkDisconnect(lastWeightSensorReceiveTime) : true;

            // With ClientConstant.OldBoard equal to "1029", both rangefinders pass without looking
            // at their timestamps.
            if ("1029".equals(ClientConstant.OldBoard)) {
                leftDistanceOk = true;
                rightDistanceOk = true;
            } else if (HardwareSettingHandler.haveTwoBox()) {
                // With two bins, each side passes if ThrMachineInfo marks that bin as ignored or
                // if its rangefinder answered within the ranging window.
                leftDistanceOk = ThrMachineInfo.ignoreBinLeft || !checkDistanceDisconnect(lastLeftDistanceReceiveTime);
                rightDistanceOk = ThrMachineInfo.ignoreBinRight || !checkDistanceDisconnect(lastRightDistanceReceiveTime);
            } else {
                leftDistanceOk = ThrMachineInfo.ignoreBinLeft || !checkDistanceDisconnect(lastLeftDistanceReceiveTime);
                // single bin: there is no right rangefinder to check
                rightDistanceOk = true;
            }

            otherDevStatus[1] = weightOk && leftDistanceOk && rightDistanceOk;
        } else {
            LogHandler.info("[System] did not get the status of the control board peripherals", true);
            leftDistanceOk = false;
            rightDistanceOk = false;
        }
        // Reads the peripheral status again. For each sensor that failed, a new reading is
        // requested so a later pass can see a fresh timestamp, and slot 1 is recomputed with the
        // same rule.
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (peripheralStatusEntity != null) {
            boolean b = AppConfigHandler.getInstance().enabledWeightCheck() ? !checkDisconnect(lastWeightSensorReceiveTime) : true;
            if (!b) {
                RvmHelper.getInstance().getWeightByWId(1);
            }
            if (!leftDistanceOk) {
                RvmHelper.getInstance().getDistanceByDId(1);
            }
            if (!rightDistanceOk) {
                RvmHelper.getInstance().getDistanceByDId(2);
            }
            otherDevStatus[1] = b && leftDistanceOk && rightDistanceOk;
        }
        // Names the first failing sensor in the order weight, left, right. If none of them is
        // failing now, slot 1 is set true and the checks go on. With no peripheral status at all,
        // the fault is the motherboard peripherals exception.
        if (!otherDevStatus[1]) {
            RvmLogger.e("控制板外设状态异常");
            peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
            if (peripheralStatusEntity != null) {
                boolean weightFailed = AppConfigHandler.getInstance().enabledWeightCheck()
                        ? checkDisconnect(lastWeightSensorReceiveTime) : false;
                if (weightFailed) {
                    RvmLogger.w("[L88CheckStatusHandler] weight sensor timed out. lastAnswer="
                            + ageSeconds(lastWeightSensorReceiveTime) + "s ago, window=30s");
                    getInstance().changeMachineFaultCode(ClientConstant.FaultCode.WEIGHT_Failed);
                } else if (!leftDistanceOk) {
                    RvmLogger.w("[L88CheckStatusHandler] left rangefinder timed out. lastAnswer="
                            + ageSeconds(lastLeftDistanceReceiveTime) + "s ago, window="
                            + distanceDisconnectWindowMillis(HardwareSettingHandler.getRangingInterval()) / 1000
                            + "s");
                    getInstance().changeMachineFaultCode(ClientConstant.FaultCode.Distance_left_sensor_Failed);
                } else if (!rightDistanceOk) {
                    RvmLogger.w("[L88CheckStatusHandler] right rangefinder timed out. lastAnswer="
                            + ageSeconds(lastRightDistanceReceiveTime) + "s ago, window="
                            + distanceDisconnectWindowMillis(HardwareSettingHandler.getRangingInterval()) / 1000
                            + "s");
                    getInstance().changeMachineFaultCode(ClientConstant.FaultCode.Distance_right_sensor_Failed);
                } else {
                    otherDevStatus[1] = true;
                }
            } else {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.MOTHERBOARD_PERIPHERALS_STATUS_EXCEPTION);
            }
        }
        if (!otherDevStatus[1]) {
            return false;
        }
        boolean scannerLiveA = true;
        boolean scannerLiveB = true;
        boolean hasVerA = true;
        boolean hasVerB = true;
        // With the barcode check disabled, all four flags stay true and slot 2 passes. With it
        // enabled, slot 2 needs both live flags and both firmware versions.
        if (AppConfigHandler.getInstance().enabledBarcodeCheck()) {
            scannerLiveA = !RvmHelper.getInstance().getScanALive();
            scannerLiveB = !RvmHelper.getInstance().getScanBLive();
            hasVerA = !TextUtils.isEmpty(scanBoardFWVer);
            hasVerB = !TextUtils.isEmpty(scanBoardFWVerB);
            otherDevStatus[2] = scannerLiveB && scannerLiveA && hasVerA && hasVerB;
            if (!hasVerA || !hasVerB) {
                // Turns off the power of both scanners when either firmware version is missing.
                RvmHelper.getInstance().turnOnOrOffScannerPower(1, false);
                RvmHelper.getInstance().turnOnOrOffScannerPower(2, false);
            }
        } else {
            otherDevStatus[2] = true;
        }
        if (!otherDevStatus[2]) {
            // Board A is blamed first, if either of its flags failed. Board B is blamed only when
            // A is fine. Example: A fine and B's version empty gives
            // SCAN_B_BOARD_CONNECTION_FAILED.
            if (scannerLiveA && hasVerA) {
                if (scannerLiveB && hasVerB) {
                    getInstance().changeMachineFaultCode(ClientConstant.FaultCode.SCAN_BOARD_CONNECTION_FAILED);
                } else {
                    RvmLogger.w("[L88CheckStatusHandler] scan board B not answering. live=" + scannerLiveB
                            + " firmwareVersion=" + (!TextUtils.isEmpty(scanBoardFWVerB) ? scanBoardFWVerB : "missing"));
                    getInstance().changeMachineFaultCode(ClientConstant.FaultCode.SCAN_B_BOARD_CONNECTION_FAILED);
                }
            } else {
                RvmLogger.w("[L88CheckStatusHandler] scan board A not answering. live=" + scannerLiveA
                        + " firmwareVersion=" + (!TextUtils.isEmpty(scanBoardFWVer) ? scanBoardFWVer : "missing"));
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.SCAN_A_BOARD_CONNECTION_FAILED);
            }
            return false;
        }
        // Slot 3 uses the metal board's heartbeat time kept by MetalDetectionSerialPort, with the
        // same 30 s rule.
        otherDevStatus[3] = !checkDisconnect(MetalDetectionSerialPort.lasMetalBoardHeatTime);
        if (!otherDevStatus[3]) {
            getInstance().changeMachineFaultCode(ClientConstant.FaultCode.METAL_BOARD_CONNECTION_FAILED);
            return false;
        }
        // Slot 4 passes once the AI camera handler reports that it got permission for the first
        // time.
        otherDevStatus[4] = AiCameraHandler.getInstance().isFirstHaveGetPermission();
        if (!otherDevStatus[4]) {
            getInstance().changeMachineFaultCode(ClientConstant.FaultCode.CAMERA_CONNECTION_FAILED);
            return false;
        }
        //下门状态：上锁或未锁
        if (peripheralStatusEntity != null) {
            // Slot 5 joins lower and upper door locks, the compactor microswitch, the upper, lower
            // and back doors being closed, both bins not full, and the payment terminal. With no
            // peripheral status it passes.
            DetectItem item = new DetectItem(4, "检查下门状态", "Checking Lower Door Status",
                    "", "", 5 * 1000L, 4 * 1000L);
            boolean statusLDL = L88InitHandler.getInstance().checkLowerDoorLocked(item);
            boolean statusUDL = L88InitHandler.getInstance().checkUpperDoorLocked(item);
            boolean compactorHome = L88InitHandler.getInstance().CheckCompactorMicroswitch(item);
            boolean upperDoorStatus = L88InitHandler.getInstance().checkUpperDoorClosed(item);
            boolean lowerDoorStatus = L88InitHandler.getInstance().checkLowerDoorClosed(item);
            boolean backDoorStatus = L88InitHandler.getInstance().checkBackDoorClosed(item);
            //detect box full？
            boolean isBinFull = AppConfigHandler.getInstance().isBin1Full();
            boolean isBinFull2 = AppConfigHandler.getInstance().isBin2Full();
            boolean paymentTerminalConnected = L88InitHandler.getInstance().checkEDCTerminal(item);
            otherDevStatus[5] = statusLDL && statusUDL && upperDoorStatus && lowerDoorStatus
                    && backDoorStatus && compactorHome && !isBinFull && !isBinFull2
                    && paymentTerminalConnected;
        } else {
            otherDevStatus[5] = true;
        }
        if (!otherDevStatus[5]) {
            // Each check is asked again, one by one, in the same order, and the first failing one
            // names the fault. If none fails on this second reading, no fault code is set, but the
            // method still returns false.
            DetectItem item = new DetectItem(4, "检查下门状态", "Checking Lower Door Status", "",
                    "", 5 * 1000L, 4 * 1000L);
            if (!L88InitHandler.getInstance().checkLowerDoorLocked(item)) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.LOWER_NOT_LOCKED);
            } else if (!L88InitHandler.getInstance().checkUpperDoorLocked(item)) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.UPPER_NOT_LOCKED);
            } else if (!L88InitHandler.getInstance().CheckCompactorMicroswitch(item)) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.COMPACTOR_MICRO_SWITCH);
            } else if (!L88InitHandler.getInstance().checkUpperDoorClosed(item)) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.UPPER_DOOR_NOT_CLOSED);
            } else if (!L88InitHandler.getInstance().checkLowerDoorClosed(item)) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.LOWER_DOOR_NOT_CLOSED);
            } else if (!L88InitHandler.getInstance().checkBackDoorClosed(item)) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.BACK_DOOR_NOT_CLOSED);
            } else if (AppConfigHandler.getInstance().isBin1Full()) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.FULL);
            } else if (AppConfigHandler.getInstance().isBin2Full()) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.FULL);
            } else if (!L88InitHandler.getInstance().checkEDCTerminal(item)) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.PAYMENT_TERMINAL_CONNECTION_FAILED);
            }
            return false;
        }
        // Slot 6 runs only when printer checking is enabled. Printer status 0 or 200 passes; any
        // other status becomes the error code.
        if (HardwareSettingHandler.checkPrinter()) {
            try {
                int printerStatus = PrinterManager.getInstance().getPrinterStatus();
                // Pass the current printer status on to the third-party transaction handler.
                ThrTransactionHandler.getInstance().onPrinterStatus(printerStatus);
                if (printerStatus != 0 && printerStatus != 200) {
                    otherDevStatus[6] = false;
                    String statusMsgEn = PrinterManager.getPrintStatusDesc(printerStatus);
                    String statusMsgZh = PrinterManager.getPrintStatusDescZH(printerStatus);
                    RvmLogger.i("[系统]打印小票失败 状态码："+printerStatus);
                    // These setters change the shared PRINTER_FAILED constant. If it is already
                    // the current fault, changeMachineFaultCode returns at once and the new text
                    // is not reported.
                    ClientConstant.FaultCode.PRINTER_FAILED.setErrorMsgEn(String.format("Printer Error: %1$s", statusMsgEn));
                    ClientConstant.FaultCode.PRINTER_FAILED.setErrorMsgZh(String.format("打印机错误: %1$s", statusMsgZh));
                    ClientConstant.FaultCode.PRINTER_FAILED.setErrorCode(printerStatus);
                    getInstance().changeMachineFaultCode(ClientConstant.FaultCode.PRINTER_FAILED);
                } else {
                    otherDevStatus[6] = true;
                }
            } catch (Exception e) {
                otherDevStatus[6] = false;
                ClientConstant.FaultCode.PRINTER_FAILED.setErrorMsgEn(String.format("Printer Error: %1$s", e.getMessage()));
                ClientConstant.FaultCode.PRINTER_FAILED.setErrorMsgZh(String.format("打印机错误: %1$s", e.getMessage()));
                // An exception while reading the printer is reported with error code 206 and the
                // exception message.
                ClientConstant.FaultCode.PRINTER_FAILED.setErrorCode(206);
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.PRINTER_FAILED);
                RvmLogger.i("[系统]打印：失败，错误码 == "+e.getMessage());
            }
        } else {
            otherDevStatus[6] = true;
        }
        if (!otherDevStatus[6]) {
            return false;
        }
        // Slot 7 trace: the first blocked pass makes the streak 1, keeps the slot true, logs, and
        // goes on to slot 8. A second consecutive blocked pass makes the streak 2, sets the slot
        // false, and raises a fault for the first active eye in the order 1, 2, 3, 4.
        boolean triggered = getSensorStatus();
        sensorBlockedStreak = nextSensorStreak(triggered, sensorBlockedStreak);
        otherDevStatus[7] = isReadyForSensorStreak(sensorBlockedStreak);
        if (triggered && otherDevStatus[7]) {
            RvmLogger.i("[L88CheckStatusHandler.CheckOtherBoardStatus] photo-eye active (streak "
                    + sensorBlockedStreak + "/" + SENSOR_FAULT_STREAK_MIN
                    + ") — deferring the fault AND staying ready for one more poll");
        } else if (triggered) {
            if (CmdHelper.getInstance().getPeripheralStatusEntity().isLightSensor1Activated()) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.DIFFUSE_SENSOR_1_FAILED);
            } else if (EyeLightHandler.eye2Activated(CmdHelper.getInstance().getPeripheralStatusEntity())) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.DIFFUSE_SENSOR_2_FAILED);
            } else if (CmdHelper.getInstance().getPeripheralStatusEntity().isLightSensor3Activated()) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.DIFFUSE_SENSOR_3_FAILED);
            } else if (CmdHelper.getInstance().getPeripheralStatusEntity().isLightSensor4Activated()) {
                getInstance().changeMachineFaultCode(ClientConstant.FaultCode.DIFFUSE_SENSOR_4_FAILED);
            }
            return false;
        }
        // One fault is chosen for slot 8, in the order server, network, template, third-party
        // server, barcode database, third-party barcode database, AI. It is set before the slot
        // itself is computed.
        if (!L88InitHandler.getInstance().isCheckServerConnected()) {
            getInstance().changeMachineFaultCode(ClientConstant.FaultCode.Server_Not_Connected);
        } else if (!BaseActivity.isNetConnect()) {
            getInstance().changeMachineFaultCode(ClientConstant.FaultCode.Network_Connection_Failed);
        } else if (!L88InitHandler.getInstance().isCheckTemplateUpdated()) {
            getInstance().changeMachineFaultCode(ClientConstant.FaultCode.Template_Updated_Failed);
        } else if (!L88InitHandler.getInstance().isCheckThirdServerConnected()) {
            getInstance().changeMachineFaultCode(ClientConstant.FaultCode.Third_Server_Connection_Failed);
        } else if (!L88InitHandler.getInstance().isCheckBarcodeDatabaseUpdated()) {
            getInstance().changeMachineFaultCode(ClientConstant.FaultCode.Barcode_Database_Update_Failed);
        } else if (!L88InitHandler.getInstance().isCheckThirdBarcodeDatabaseUpdated()) {
            getInstance().changeMachineFaultCode(ClientConstant.FaultCode.Third_Barcode_Database_update_failed);
        } else if (!L88InitHandler.getInstance().isCheckAIStarted()){
            getInstance().changeMachineFaultCode(ClientConstant.FaultCode.AI_Not_Started);
        }
        otherDevStatus[8] = BaseActivity.isNetConnect() && L88InitHandler.getInstance().isCheckServerConnected() && L88InitHandler.getInstance().isCheckTemplateUpdated() && L88InitHandler.getInstance().isCheckThirdServerConnected() && L88InitHandler.getInstance().isCheckBarcodeDatabaseUpdated() && L88InitHandler.getInstance().isCheckThirdBarcodeDatabaseUpdated() && L88InitHandler.getInstance().isCheckAIStarted();
        if (!otherDevStatus[8]) {
            return false;
        }
        // Every slot has been confirmed true before this point, since each failure returned
        // earlier, so this evaluates to true.
        return otherDevStatus[0] && otherDevStatus[1] && otherDevStatus[2] && otherDevStatus[3]
                && otherDevStatus[4] && otherDevStatus[5] && otherDevStatus[6] && otherDevStatus[7]
                && otherDevStatus[8];
    }


    /**
     * 光感判断
     */
    public boolean getSensorStatus() {
        // True when any of the four photo eyes is active. Eye 2 is read through
        // EyeLightHandler.eye2Activated rather than directly from the entity.
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        return peripheralStatusEntity.isLightSensor1Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity) ||
                peripheralStatusEntity.isLightSensor3Activated() || peripheralStatusEntity.isLightSensor4Activated();
    }

    public void setLastWeightSensorReceiveTime(long lastWeightSensorReceiveTime) {
        this.lastWeightSensorReceiveTime = lastWeightSensorReceiveTime;
    }

    public void setLastLeftDistanceReceiveTime(long lastDistanceReceiveTime) {
        this.lastLeftDistanceReceiveTime = lastDistanceReceiveTime;
    }

    public void setMContext(FragmentActivity mContext) {
        this.mContext = mContext;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Gson getGson() {
        return gson;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    public FragmentActivity getMContext() {
        return mContext;
    }

    public boolean isCheckEnd() {
        return isCheckEnd;
    }

    public void setCheckEnd(boolean checkEnd) {
        isCheckEnd = checkEnd;
    }

    public boolean isNeedCheckALL() {
        return isNeedCheckALL;
    }

    public void setNeedCheckALL(boolean needCheckALL) {
        isNeedCheckALL = needCheckALL;
    }

    public boolean isMachineNormal() {
        return isMachineNormal;
    }

    public boolean isExistThirdServers() {
        return isExistThirdServers;
    }

    public void setExistThirdServers(boolean existThirdServers) {
        // Only a real change is logged. The new value takes effect at the next
        // checkMachineStatusOnceTime.
        if (isExistThirdServers == existThirdServers) {
            return;
        }
        isExistThirdServers = existThirdServers;
        RvmLogger.i("[L88CheckStatusHandler.setExistThirdServers] third-party backend "
                + (existThirdServers ? "answers again" : "does not know this machine")
                + " — workflow " + ClientConstant.currentWorkFlow);
    }

    public boolean isHardwareHealthy() {
        return hardwareHealthy;
    }

    public void setHardwareHealthy(boolean hardwareHealthy) {
        this.hardwareHealthy = hardwareHealthy;
    }

    public void setMachineNormal(boolean machineNormal) {
        // Does nothing when the value does not change. Becoming normal clears the StatusHandler
        // exception.
        if (isMachineNormal == machineNormal) {
            return;
        }
        isMachineNormal = machineNormal;
        if (machineNormal) {
            //状态来源 各个板卡异常导致->机器状态异常，只有正常了，同步
            StatusHandler.getInstance().setHasException(false);
            StatusHandler.getInstance().setExceptionDetail(null);
        }
        RvmLogger.i("[L88CheckStatusHandler.setMachineNormal] machine "
                + (machineNormal ? "NORMAL" : "not normal")
                + " — fault " + ClientConstant.MACHINE_FAULT_CODE
                + ", workflow " + ClientConstant.currentWorkFlow);
        // Not normal without a classified fault: record the reason once here.
        if (!machineNormal
                && ClientConstant.MACHINE_FAULT_CODE == ClientConstant.FaultCode.NO_ERROR
                && mContext != null) {
            UploadRunningLog(false, "machineNotNormalNoFault");
        }
    }

    public void setDoorLocked(boolean doorLocked) {
        // Only a real change is stored and logged.
        if (isDoorLocked == doorLocked) {
            return;
        }
        isDoorLocked = doorLocked;
        RvmLogger.i("[L88CheckStatusHandler.setDoorLocked] doors "
                + (doorLocked ? "locked" : "NOT locked")
                + " — workflow " + ClientConstant.currentWorkFlow);
    }

    public boolean isDirectionJudgment() {
        return isDirectionJudgment;
    }

    public void setDirectionJudgment(boolean directionJudgment) {
        isDirectionJudgment = directionJudgment;
    }

    public boolean[] getOtherDevStatus() {
        // Returns the array itself, so a caller writing into it changes the slots this class
        // reads.
        return otherDevStatus;
    }

    public void setOtherDevStatus(boolean[] otherDevStatus) {
        this.otherDevStatus = otherDevStatus;
    }

    public MachineStatusEntity getMachineStatusEntity() {
        return machineStatusEntity;
    }

    public void setMachineStatusEntity(MachineStatusEntity machineStatusEntity) {
        this.machineStatusEntity = machineStatusEntity;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    //0: MOTHERBOARD, 1: WEIGHT+RANGING, 2: SCAN_A/B, 3: METAL_BOARD, 4: CAMERA,
    //5: DOORS/BIN/TERMINAL, 6: PRINTER, 7: LIGHT, 8: NETWORK + SERVICES
    public boolean getOtherDevStatusS(int position) {
        // No range check: a position outside 0 to 8 throws ArrayIndexOutOfBoundsException.
        return otherDevStatus[position];
    }

    static String failingChecks(boolean[] checks) {
        // Joins the names of the false slots with ", ", up to the shorter array. Example: {true,
        // false, true, false} gives "weight+rangefinders, metal-board". When nothing fails it
        // returns "none".
        StringBuilder failing = new StringBuilder();
        for (int i = 0; i < checks.length && i < CHECK_NAMES.length; i++) {
            if (!checks[i]) {
                if (failing.length() > 0) failing.append(", ");
                failing.append(CHECK_NAMES[i]);
            }
        }
        return failing.length() == 0 ? "none" : failing.toString();
    }

    public String failingChecks() {
        return failingChecks(otherDevStatus);
    }

    public boolean isDoorLocked() {
        return isDoorLocked;
    }

    public boolean isLastLowerDoorStatus() {
        return lastLowerDoorStatus;
    }

    public void setLastLowerDoorStatus(boolean lastLowerDoorStatus) {
        this.lastLowerDoorStatus = lastLowerDoorStatus;
    }

    public void checkLastLowerDoorStatus() {
        // Reacts only to a change in the lower door since the last call. A change to closed starts
        // a bin distance measurement. With no peripheral status, nothing changes.
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (peripheralStatusEntity != null) {
            boolean lowerDoorClosed = peripheralStatusEntity.isLowerDoorClosed();
            if (lowerDoorClosed != lastLowerDoorStatus) {
                lastLowerDoorStatus = lowerDoorClosed;
                LogHandler.info("[L88CheckStatusHandler.checkLastLowerDoorStatus] lower door "
                        + (lowerDoorClosed ? "CLOSED — measuring bin fill level" : "OPENED"), false);
                if (lowerDoorClosed) {
                    getDistance();
                }
            }
        }
    }

    public long getLastMotherBoardReceiveTime() {
        return lastMotherBoardReceiveTime;
    }

    public void setLastMotherBoardReceiveTime(long lastMotherBoardReceiveTime) {
        this.lastMotherBoardReceiveTime = lastMotherBoardReceiveTime;
    }

    public long getLastWeightSensorReceiveTime() {
        return lastWeightSensorReceiveTime;
    }

    public long getLastLeftDistanceReceiveTime() {
        return lastLeftDistanceReceiveTime;
    }

    public long getLastRightDistanceReceiveTime() {
        return lastRightDistanceReceiveTime;
    }

    public void setLastRightDistanceReceiveTime(long lastRightDistanceReceiveTime) {
        this.lastRightDistanceReceiveTime = lastRightDistanceReceiveTime;
    }

    public void setOtherDevStatus(int num, boolean status) {
        // Same as getOtherDevStatusS: no range check on num.
        otherDevStatus[num] = status;
    }

    public String getScanBoardFWVer() {
        return scanBoardFWVer;
    }

    public void setScanBoardFWVer(String scanBoardFWVer) {
        this.scanBoardFWVer = scanBoardFWVer;
    }

    public String getScanBoardFWVerB() {
        return scanBoardFWVerB;
    }

    public void setScanBoardFWVerB(String scanBoardFWVerB) {
        this.scanBoardFWVerB = scanBoardFWVerB;
    }

    public String getFromModule() {
        return fromModule;
    }

    public void setFromModule(String fromModule) {
        this.fromModule = fromModule;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    /**
     * 改变FaultCode
     *
     * @param faultCode
     */
    public void changeMachineFaultCode(ClientConstant.FaultCode faultCode) {
        // A fault equal to the current one is ignored entirely: no log, no events, no report.
        // Otherwise the running log is written, the global fault is set, events are posted, and
        // the workflow changes or the dialog event is sent. The report is sent 3 s later.
        if (ClientConstant.MACHINE_FAULT_CODE == faultCode) {
            return;
        }
        // Digits of the local time in yyyyMMddHHmmss format, followed by the epoch time in
        // seconds.
        reportId = DateUtil.getTimeByFormat("yyyyMMddHHmmss") + System.currentTimeMillis() / 1000;
        //如果因为某些原因，机器的状态,有问题了，生成记录，防止重启之后，机器状态异常。知道没有问题之后，才生成正常的记录
        UploadRunningLog(false, faultCode.getFlag());

        ClientConstant.MACHINE_FAULT_CODE = faultCode;
        EventBus.getDefault().post(new BasicMessageEvent(274));
        // Any new fault marks initialization as not finished in AppConfigHandler.
        AppConfigHandler.getInstance().setFinishInit(false);
        // Bin full while a deposit is still unfinished: keep the current screen —
        // the FULL state takes hold once the start screen returns.
        ClientConstant.WorkFlow faultFlow = ClientConstant.faultCodeMap.get(faultCode);
        boolean holdFullForDeposit = faultFlow != null
                && faultFlow.equals(ClientConstant.WorkFlow.FULL)
                && L88LogicHandler.getInstance().isDepositUnfinished();
        if (holdFullForDeposit) {
            RvmLogger.i("[L88CheckStatusHandler.changeMachineFaultCode] bin full while the deposit"
                    + " is still unfinished (workflow " + ClientConstant.currentWorkFlow
                    + ") — keeping the screen, the FULL state follows once the start screen returns");
        }
        if (faultFlow != null && !holdFullForDeposit) {
            L88LogicHandler.getInstance().setCloseCheckDevice(false);
            L88LogicHandler.getInstance().setWorkFlow(
                    "L88CheckStatusHandler.changeMachineFaultCode:" + faultCode,
                    faultFlow);
        } else {
            //调用全局弹框显示
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.RVM_STATUS_CHECK_FINISHED, false));
        }
        //发送故障信号
        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.LOCK_MACHINE, 1));
        // The module falls back to the fault's flag. The error code is the numeric code as text,
        // except for PLC_FAILED, which sends its English message instead.
        this.fromModule = faultCode.getFromModule() != null ? faultCode.getFromModule() : faultCode.getFlag();
        this.errorCode = String.valueOf(faultCode.getErrorCode());
        if(faultCode.equals(ClientConstant.FaultCode.PLC_FAILED) ){
            this.errorCode = faultCode.getErrorMsgEn();
        }
        // The lamp and AI camera are powered here only when no bottle detection is running. Bottle
        // detection already has them on.
        if (!L88LogicHandler.getInstance().isBottleDetecting()) {
            L88CheckStatusHandler.getInstance().powerOnInsideLamp(true);
            //AI相机上电 开启辨别相机
            AiCameraHandler.getInstance().openAndCloseAiCamera(mContext, true);
        }
        handler.postDelayed(() -> {
            AiCameraHandler.getInstance().setEntranceStatus(6, true);
        }, 1000);
        // Reads the report fields when it runs, not when it was posted. A second fault within 3 s
        // overwrites them, so both delayed sends carry the latest fault.
        handler.postDelayed(() -> {
            if (!L88LogicHandler.getInstance().isBottleDetecting() && !ClientConstant.isRunInMaintenanceModel) {
                //AI相机断电 关闭辨别相机
                AiCameraHandler.getInstance().openAndCloseAiCamera(mContext, false);
            }
            RvmLogger.i("发送机器故障信息");
            sendErrorCodeToServer();
        }, 3000);
    }


    public void sendErrorCodeToServer() {
        // Sends nothing until all three fields are set. They start null and are filled only by
        // changeMachineFaultCode.
        if (!TextUtils.isEmpty(fromModule) && !TextUtils.isEmpty(errorCode) && !TextUtils.isEmpty(reportId)) {
            //websocket
            WebSocketMsgHandler.getInstance().uploadDeviceErrorMsg("");
            //http
            BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.Report_Exception_Data, reportId, fromModule, errorCode, imageUrl);
            LogHandler.info("[System] Sent machine fault information to the backend: " + fromModule + " , " + errorCode + " , " + imageUrl, true);
        }
    }


    public void uploadSorterPicture() {
        // The flag is set before the camera is powered. Entrance status 5 is set 1 s later on the
        // main thread, and the camera is not switched off here.
        ClientConstant.isUploadSorterPicture = true;
        if (!L88LogicHandler.getInstance().isBottleDetecting()) {
            L88CheckStatusHandler.getInstance().powerOnInsideLamp(true);
            //AI相机上电 开启辨别相机
            AiCameraHandler.getInstance().openAndCloseAiCamera(mContext, true);
        }
        handler.postDelayed(() -> {
            RvmLogger.i("开始拍分拣照片");
            AiCameraHandler.getInstance().setEntranceStatus(5, true);
        }, 1000);
    }

    public UploadRunningLogEntity getUploadRunningLog() {
        return uploadRunningLog;
    }

    public void setUploadRunningLog(UploadRunningLogEntity uploadRunningLog) {
        this.uploadRunningLog = uploadRunningLog;
    }

    //上传机器运行日志
    public void UploadRunningLog(Boolean isNormal, String reason) {
        // A normal record clears the machine-status map, so every reason can be logged again. A
        // not-normal reason already in the map is skipped, so each fault is logged once until the
        // next normal record. A null isNormal fails on unboxing.
        if (isNormal) {
            L88LogicHandler.getInstance().getMachineStatus().clear();
        }

        if (L88LogicHandler.getInstance().getMachineStatus().containsKey(reason)){
            return;
        }
        if(!isNormal){
            L88LogicHandler.getInstance().getMachineStatus().put(reason, System.currentTimeMillis() + "");
        }
        RvmLogger.i("[L88CheckStatusHandler.uploadRunningLog] isNormal:"+isNormal+" reason:"+reason);
        Date date = new Date();
        // The order id is the sum of two readings of the current time in milliseconds, taken a
        // moment apart.
        uploadRunningLog.setOrderId((date.getTime()) + System.currentTimeMillis());
        uploadRunningLog.setStatus(isNormal ? "normal" : "stop");
        uploadRunningLog.setReason(reason);
        String exFormat = mContext.getString(R.string.machine_out_of_order);
        uploadRunningLog.setRemark(isNormal ? "" : String.format(exFormat, ClientConstant.MACHINE_FAULT_CODE.getErrorMsgEn()));
        uploadRunningLog.setTimestamp(System.currentTimeMillis());
        try {
            // Links this record to the previously stored one through preOrderId. A database error
            // is only logged, and the upload below still runs.
            UploadRunningLogEntity logEntity = DataSourceOperator.getInstance().getUploadRunningLogEntityDaoListUnique();
            if (logEntity != null) {
                uploadRunningLog.setPreOrderId(logEntity.getOrderId());
            }
            DataSourceOperator.getInstance().insertUploadRunningLogEntityToDb(uploadRunningLog);
        } catch (Exception e) {
            RvmLogger.e(JSON.toJSONString(e));
        }
        sendDeviceStatus();
    }


    public void sendDeviceStatus() {
        BackendRequestHandler.getInstance().uploadRunningLogHttps(uploadRunningLog);
    }


    public AtomicBoolean getDistanceInFlight() {
        return distanceInFlight;
    }

    public void getDistance() {
        // Only one measurement sequence can run at a time. A call made while one is in flight
        // returns at once and is not queued.
        if (!distanceInFlight.compareAndSet(false, true)) {
            LogHandler.d("[L88CheckStatusHandler.getDistance] measurement already in flight — skipped");
            return;
        }
        ThreadManager.getThreadPollProxy().execute(() -> {
            try {
                LogHandler.d("[L88CheckStatusHandler.getDistance] get bin fill level");
                // Left rangefinder first, right 1 s later, then a 500 ms settle. The finally block
                // releases the flag even when a request throws.
                RvmHelper.getInstance().getDistanceByDId(1);
                SystemClock.sleep(1000);
                RvmHelper.getInstance().getDistanceByDId(2);
                SystemClock.sleep(DISTANCE_SETTLE_MS);
            } finally {
                distanceInFlight.set(false);
            }
        });
    }

    public ScheduledExecutorService getDistancePoller() {
        return distancePoller;
    }

    public void setDistancePoller(ScheduledExecutorService distancePoller) {
        this.distancePoller = distancePoller;
    }

    public synchronized void startDistancePolling() {
        // Does nothing while a poller is running. synchronized keeps start and stop from racing on
        // the field.
        if (distancePoller != null && !distancePoller.isShutdown()) {
            return;
        }

        distancePoller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "bin-distance-poller");
            t.setDaemon(true);
            return t;
        });

        LogHandler.d("[L88CheckStatusHandler.startDistancePolling] started, interval="
                + DISTANCE_POLL_INTERVAL_MS + "ms");

        // 固定延迟：下一次在本次完成后 DISTANCE_POLL_INTERVAL_MS ms 再执行
        distancePoller.scheduleWithFixedDelay(() -> {
            // Measures while bottle detection runs or a bin is full, and stops polling itself once
            // neither holds. The catch keeps one failing run from cancelling every later one.
            try {
                if (L88LogicHandler.getInstance().isBottleDetecting()
                        || AppConfigHandler.getInstance().isBinFull()) {
                    getDistance();
                } else {
                    stopDistancePolling();
                }
            } catch (Exception e) {
                RvmLogger.e("[L88CheckStatusHandler.distancePoller] poll error", e);
            }
        }, DISTANCE_POLL_INTERVAL_MS, DISTANCE_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopDistancePolling() {
        if (distancePoller == null) return;
        LogHandler.d("[L88CheckStatusHandler.stopDistancePolling] stopped");
        // shutdown lets a running poll finish but starts no more. The field is set to null so
        // startDistancePolling can create a fresh poller.
        distancePoller.shutdown();
        distancePoller = null;
    }

    public ReentrantLock getLampLock() {
        return lampLock;
    }

    public ExecutorService getLampExecutor() {
        return lampExecutor;
    }

    public void powerOnInsideLamp(boolean on) {
        RvmLogger.i("[L88CheckStatusHandler.powerOnInsideLamp]：isOn=" + (on ? "true" : "false") + " (queued)");
        // The lock covers only handing the task to the executor. The command is sent twice, 500 ms
        // apart, and calls take effect in the order they were made.
        lampLock.lock();
        try {
            lampExecutor.execute(() -> {
                RvmHelper.getInstance().powerOnInsideLamp(on);
                SystemClock.sleep(500);
                RvmHelper.getInstance().powerOnInsideLamp(on);
                RvmLogger.i("[L88CheckStatusHandler.powerOnInsideLamp] serial write done: isOn=" + on);
            });
        } finally {
            lampLock.unlock();
        }
    }

    /**
     * Reports a fault to the backend without changing the machine fault code, workflow or screen,
     * and without an image. Sharing the machine-status map with UploadRunningLog means each flag
     * is sent once until a normal running log clears the map. Local variables leave the fields
     * used by sendErrorCodeToServer untouched.
     */
    public void unShowErrorCode(ClientConstant.FaultCode faultCode) {
        if (L88LogicHandler.getInstance().getMachineStatus().containsKey(faultCode.getFlag())){
            return;
        }
        L88LogicHandler.getInstance().getMachineStatus().put(faultCode.getFlag(), System.currentTimeMillis() + "");
        String fromModule = faultCode.getFromModule() != null ? faultCode.getFromModule() : faultCode.getFlag();
        String errorCode = String.valueOf(faultCode.getErrorCode());
        String reportId = DateUtil.getTimeByFormat("yyyyMMddHHmmss") + System.currentTimeMillis() / 1000;
        if (!TextUtils.isEmpty(fromModule) && !TextUtils.isEmpty(errorCode) && !TextUtils.isEmpty(reportId)) {
            //http
            BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.Report_Exception_Data, reportId, fromModule, errorCode,null);
            LogHandler.info("[System] 扫码版错误码: " + fromModule + " , " + errorCode, true);
        }
    }


    private static final class L88CheckStatusHandlerHolder {
        static final L88CheckStatusHandler ToDiLogicHandler = new L88CheckStatusHandler();
    }
}
