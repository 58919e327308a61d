package com.caltevex.velrabex.handler;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.AiBarcodeFraudHandler;
import com.caltevex.velrabex.handler.logic.BarcodeHandler;
import com.caltevex.velrabex.handler.logic.ClosedDoorHandler;
import com.caltevex.velrabex.handler.logic.CompactorLoadMonitor;
import com.caltevex.velrabex.handler.logic.EyeLightHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.MachineLockState;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.logic.WeightHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.utils.SensorStatusListener;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;

import eu.velrabex.base.logging.RvmLogger;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;
import org.greenrobot.eventbus.EventBus;

public class L88LogicHandler implements IL88Logic {
    private static int SORTER_MIDDLE = 2;

    private final BarcodeHandler barcodeHandler;
    private final CompactorLoadMonitor compactorLoadMonitor;
    private final Handler handler;
    private final Runnable closeDoorTask;

    public static String dmCode = "";
    private Integer BarcodeContainer;
    private Processing processing;
    int sysFlowDt;
    private String currentBottleBarCode = "";
    private Integer RejectedContainer;
    boolean isCompressing;
    int sysLightSensor1Dt;
    private boolean closeCheckDevice;
    Containers containers;
    private int aiResult = -1;
    boolean isSuccessful;
    private volatile long compactorRunStartMs;
    private volatile boolean compactorCommandedOn;
    private volatile int compactorIdleMin;
    private volatile int compactorIdleMax;
    private Integer VoucherContainer;
    private int eye4outCounter;
    private boolean isReceiveBottleSuccessLastTimes;
    private volatile boolean stopTrackCountdownRequested;
    private Thread conveyorStartThread;
    private boolean isBottleDetecting;
    private volatile boolean binFullEndTriggered;

    /**
     * This is called once the door is reported not blocked. It accepts pending attempts directly,
     * or starts motor phase-current detection when fraud checking is needed, and then chooses the
     * next state from the eye lights.
     */
    private void finishCheckDoorClose() {
        LogHandler.debug("[L88LogicHandler] checkBlockedDoor: door not blocked");
        TransactionHandler.getInstance().validContainerPassedDoor();
        if (!ClientConstant.IsNeedCheckFraud) {
            TransactionHandler.getInstance().acceptPendingAttempts();
        } else {
            L88MotorHandler.getInstance().startToDetectPhaseCurrent();
        }

        SensorStatusListener.getInstance().stopDetection();
        // With all lights off, a new barcode collection starts only after a successful item;
        // otherwise the item is still in view and the flow waits for pick-up.
        if (EyeLightHandler.getInstance().allLightsOff()) {
            if (isSuccessful) {
                resetBarcodeCollection();
                setWorkFlow(ClientConstant.WorkFlow.READY_TWO);
            }

            changeProcessing(Processing.WAIT_LIGHT_SENSOR1);
        } else {
            setWorkFlow(ClientConstant.WorkFlow.WAIT_PICK_UP);
        }

    }

    /**
     * This does nothing while compactor monitoring is turned off in the settings, and it passes
     * the current wall-clock time in milliseconds to the monitor.
     */
    public void onContainerAcceptedForCompaction() {
        if (!ThrMachineInfo.settingsMap.isCompactorMonitoringEnabled()) {
            return;
        }
        compactorLoadMonitor.onContainerAccepted(System.currentTimeMillis());
    }

    public int getCompactorIdleMin() {
        return compactorIdleMin;
    }

    public int getCompactorIdleMax() {
        return compactorIdleMax;
    }

    public Integer getVoucherContainer() {
        return VoucherContainer;
    }

    public Integer getBarcodeContainer() {
        return BarcodeContainer;
    }

    public Integer getRejectedContainer() {
        return RejectedContainer;
    }

    public Handler getHandler() {
        return handler;
    }

    public Runnable getCloseDoorTask() {
        return closeDoorTask;
    }

    public boolean isStopTrackCountdownRequested() {
        return stopTrackCountdownRequested;
    }

    public Thread getConveyorStartThread() {
        return conveyorStartThread;
    }

    public void stopActionForConveyorUnit() {
        stopCountdown();
        L88MotorHandler.getInstance().setActionForConveyorUnit(0);
    }

    public void reverseActionForConveyorUnit() {
        LogHandler.debug("[L88LogicHandler] reverseActionForConveyorUnit");
        L88MotorHandler.getInstance().setActionForConveyorUnit(44);
    }

    public void startTrack() {
        LogHandler.debug("[L88LogicHandler.startTrack] Start conveyor belt acceleration process");
        stopCountdown();
        stopTrackCountdownRequested = false;
        // The belt is started in steps 3, 2, 1 with 100 ms between them after a 200 ms delay; the
        // steps stop early if stopCountdown sets the flag or interrupts the thread.
        conveyorStartThread = new Thread(() -> {
            try {
                Thread.sleep(200);
                for (int countdown = 3; countdown >= 1; --countdown) {
                    if (stopTrackCountdownRequested || Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    L88MotorHandler.getInstance().setActionForConveyorUnit(countdown);
                    if (countdown > 1) {
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException ignored) {
                // The interrupt flag is set again so the thread's interrupted state is kept after
                // the sleep is interrupted.
                Thread.currentThread().interrupt();
            }
        }, "conveyor-start-thread");
        conveyorStartThread.start();
    }

    public void stopCountdown() {
        // The flag is set before the interrupt so that a countdown between its checks still stops
        // at the next step.
        stopTrackCountdownRequested = true;
        // The thread reference is cleared only when the thread is still alive.
        if (conveyorStartThread != null && conveyorStartThread.isAlive()) {
            conveyorStartThread.interrupt();
            conveyorStartThread = null;
        }
    }

    public void initWeight() {
        LogHandler.debug("[L88LogicHandler].initWeight...");
        WeightHandler.getInstance().zeroTheWeight();
    }

    private void sendProcessingDataToThr() {
        StatusHandler.getInstance().sendTransactionStatus(StatusHandler.RvmStatus.PROCESSING.name());
    }

    public void startNewTransaction() {
        // When the bin is already full, event 263 is posted and no workflow, motor or loop is
        // started.
        if (AppConfigHandler.getInstance().isBinFull()) {
            LogHandler.d("[L88LogicHandler.startNewTransaction] bin full before start transaction.");
            EventBus.getDefault().post(new BasicMessageEvent(263));
            return;
        }

        setWorkFlow(ClientConstant.WorkFlow.INIT_WORKFLOW);
        resetBarcodeCollection();
        LogHandler.info("[L88LogicHandler].startNewTransaction...");
        LogHandler.info("[L88LogicHandler.startNewTransaction] App version: 2.7.17.20260924-1039 (versionCode 2556)");
        // OpenCV is loaded only when blocked-door checking is on; a load failure is logged and the
        // transaction still goes on.
        if (HardwareSettingHandler.checkBlockedDoor()) {
            try {
                System.loadLibrary("opencv_java4");
                LogHandler.i("[OpenCV] loaded");
            } catch (UnsatisfiedLinkError e) {
                RvmLogger.e("[OpenCV] load failed", e);
            }

        }

        initTradeEntiy();
        clearData();
        sendProcessingDataToThr();
        startSendConsumer();
        changeProcessing(Processing.WAIT_LIGHT_SENSOR1);
        if (AppConfigHandler.getInstance().enabledAiCheck()) {
            LogHandler.debug("[L88LogicHandler].startNewTransaction multithreading active.. add AI listener.");
            AiCameraHandler.getInstance().setEntranceStatus(3, false);
        }

        closeCheckDevice = true;
        isBottleDetecting = true;
        binFullEndTriggered = false;
        L88CheckStatusHandler.getInstance().startDistancePolling();
        L88MotorHandler.getInstance().setActionForSorter(SORTER_MIDDLE);
        EventBus.getDefault().post(new BasicMessageEvent(261, "barcode:"));
        WebSocketDataManager.getInstance().sendBarcodeEntityData("");
        // With blocked-door checking on, INIT_WORKFLOW waits 1500 ms before going on; otherwise it
        // goes on at the first tick.
        if (HardwareSettingHandler.checkBlockedDoor()) {
            sysFlowDt = 1500;
        } else {
            sysFlowDt = 0;
        }

        // The compactor is switched on for the whole transaction, and compactorCommandedOn records
        // that so the loop can stop it through checkToStopCompactor.
        L88MotorHandler.getInstance().setActionForCompactor(1);
        compactorCommandedOn = true;
        startCompactorProbeTicker();
        LogHandler.info("[L88LogicHandler].startProcess new transaction");
        setWorkFlow(ClientConstant.WorkFlow.INIT_WORKFLOW);
        ThreadManager.executeSingle(() -> {
            long lastTickTime = SystemClock.elapsedRealtime();

            // The loop runs on a single executor thread and polls roughly every 10 ms until
            // isBottleDetecting turns false; each tick first counts sysFlowDt down by the real
            // elapsed time, then dispatches on the current workflow.
            while (isBottleDetecting) {
                SystemClock.sleep(10L);
                long currentTickTime = SystemClock.elapsedRealtime();
                long timeDelta = currentTickTime - lastTickTime;
                // sysFlowDt is read once into a local so that the comparison and the subtraction
                // use the same value within a tick.
                int flowDt = sysFlowDt;
                // sysFlowDt is a countdown in milliseconds that never goes below zero: with 1500
                // left and a 12 ms tick it becomes 1488, and with 8 left it becomes 0. Branches
                // that set it wait for it to reach 0 before acting again.
                if (flowDt > timeDelta) {
                    sysFlowDt = flowDt - (int) timeDelta;
                } else {
                    sysFlowDt = 0;
                }

                checkToStopCompactor();
                // cases are WorkFlow ordinals
                int workFlowOrdinal = ClientConstant.currentWorkFlow.ordinal();
                // These case numbers are WorkFlow ordinals, so reordering the WorkFlow constants
                // changes which branch runs for each state.
                switch (workFlowOrdinal) {
                    case 11:
                        if (sysFlowDt == 0) {
                            LogHandler.d("[L88LogicHandler.initWorkflow] check bin full and continue to READY_ONE");
                            if (AppConfigHandler.getInstance().isBinFull()) {
                                EventBus.getDefault().post(new BasicMessageEvent(263));
                                // Returning here ends the polling loop without running the exit
                                // steps after it, so AI fraud detection is not stopped and media
                                // is not finished on this path.
                                return;
                            }

                            PeripheralStatusEntity status = CmdHelper.getInstance().getPeripheralStatusEntity();
                            if (status.isLightSensor4Activated()) {
                                LogHandler.info("[L88LogicHandler] light 4 activated. belt reverse for BlockedDoorReference Image");
                                reverseActionForConveyorUnit();
                                // The belt runs in reverse for 500 ms and the sensor is checked
                                // again, so the reference image is only taken once light sensor 4
                                // is clear.
                                sysFlowDt = 500;
                            } else {
                                LogHandler.d("[L88LogicHandler.initWorkflow] continue to READY_ONE");
                                if (HardwareSettingHandler.checkBlockedDoor()) {
                                    ClosedDoorHandler.getInstance().createReferenceImage();
                                }

                                setWorkFlow(ClientConstant.WorkFlow.READY_ONE);
                                TransactionVideoHandler.getInstance().startNewVideo();
                            }
                        }
                        break;
                    case 8:
                        if (AppConfigHandler.getInstance().enabledBarcodeCheck()) {
                            if (!TextUtils.isEmpty(currentBottleBarCode)) {
                                checkBottleCodeIsExist();
                            } else if (!TextUtils.isEmpty(dmCode)) {
                                checkDmCodeIsExist();
                            } else {
                                if (sysFlowDt == 0) {
                                    aiResult = -1;
                                    LogHandler.info("[System] Waiting for the bottle to be scanned...");
                                    barcodeHandler.reset();
                                    WeightHandler.getInstance().resetWeight();
                                    AiBarcodeFraudHandler.getInstance().startFraudDetection();
                                    // 5000 ms is kept for scanning; until it reaches 0 this block
                                    // does not reset the barcode, weight or fraud detection again,
                                    // while checkIfObjectStayOnBelt still runs every tick.
                                    sysFlowDt = 5000;
                                    stopActionForConveyorUnit();
                                    L88CheckStatusHandler.getInstance().powerOnInsideLamp(true);
                                }

                                checkIfObjectStayOnBelt();
                            }
                        } else if (sysFlowDt == 0) {
                            LogHandler.info("[System] Barcode check is disabled, processing:" + processing);
                            PeripheralStatusEntity status = CmdHelper.getInstance().getPeripheralStatusEntity();
                            if (status.isLightSensor1Activated() || EyeLightHandler.eye2Activated(status)) {
                                containers = TransactionHandler.setDefaultContainer();
                                setWorkFlow(ClientConstant.WorkFlow.PROCESSING);
                            }
                        }
                        break;
                    case 9:
                        processBottleReceiveStatus(true,
                                JSON.parseObject(JSON.toJSONString(containers), Containers.class));
                        break;
                    case 17:
                    case 19:
                    case 21:
                    case 20:
                        processObjectReject(true);
                        break;
                    case 53:
                        if (sysFlowDt == 0) {
                            LogHandler.d("[L88LogicHandler.FULL] bin full reached. continue to finish screen");
                            processObjectReject(false);
                        }
                        break;
                    case 18:
                    case 14:
                    case 15:
                    case 13:
                    case 16:
                    case 12:
                    case 23:
                        processObjectReject(false);
                        break;
                    // The rejected item counts as gone only when light sensor 1, eye 2 and light
                    // sensor 3 are all clear; otherwise the flow moves to WAIT_PICK_UP.
                    case 38: {
                        PeripheralStatusEntity status = CmdHelper.getInstance().getPeripheralStatusEntity();
                        if (!status.isLightSensor1Activated()
                                && !EyeLightHandler.eye2Activated(status)
                                && !status.isLightSensor3Activated()) {
                            changeProcessing(Processing.WAIT_LIGHT_SENSOR1);
                            stopActionForConveyorUnit();
                            setWorkFlow(ClientConstant.WorkFlow.READY_AFTER_REJECT);
                            isReceiveBottleSuccessLastTimes = false;
                            // The 50 ms set here delays the READY_AFTER_REJECT branch by at least
                            // that long before it returns to READY_ONE.
                            sysFlowDt = 50;
                            RvmLogger.i("[System] Bottle rejected. Count: "
                                    + TransactionHandler.getInstance().getCountRejected()
                                    + "  Barcode: " + containers.getBarcode());
                            EventBus.getDefault().post(new BasicMessageEvent(264, "weight:0g"));
                            EventBus.getDefault().post(new BasicMessageEvent(261, "barcode:"));
                            WebSocketDataManager.getInstance().sendWeightEntityData(0);
                            WebSocketDataManager.getInstance().sendBarcodeEntityData("");
                            EventBus.getDefault().post(new BasicMessageEvent(259));
                            break;
                        }
                        // The workflow is assigned directly here, so only RvmLogger is updated and
                        // the other steps that setWorkFlow performs are skipped.
                        ClientConstant.currentWorkFlow = ClientConstant.WorkFlow.WAIT_PICK_UP;
                        RvmLogger.setWorkflow(String.valueOf(ClientConstant.currentWorkFlow));
                        sysLightSensor1Dt = 0;
                        break;
                    }
                    case 27:
                        if (TextUtils.isEmpty(currentBottleBarCode)) {
                            if (barcodeHandler.hasPendingBarcode()) {
                                // While a barcode is still pending, nothing else runs on this
                                // tick, so neither the belt check nor the fall-through reset
                                // happens.
                                break;
                            }

                            checkIfObjectStayOnBelt();
                        } else {
                            checkBottleCodeIsExist();
                            if (!ClientConstant.IsNeedCheckFraud) {
                                EventBus.getDefault().post(new BasicMessageEvent(259));
                            }
                            break;
                        }
                        // falls through
                    case 39:
                        if (sysFlowDt == 0) {
                            // Setting 100 ms before switching to READY_ONE keeps these steps from
                            // repeating on the next tick.
                            sysFlowDt = 100;
                            LogHandler.d("[L88LogicHandler] stop AI on READY_AFTER_REJECT");
                            AiCameraHandler.getInstance().setEntranceStatus(3, false);
                            resetBarcodeCollection();
                            setWorkFlow(ClientConstant.WorkFlow.READY_ONE);
                            if (isReceiveBottleSuccessLastTimes && TextUtils.isEmpty(currentBottleBarCode)) {
                            }

                            if (!ClientConstant.IsNeedCheckFraud) {
                                EventBus.getDefault().post(new BasicMessageEvent(259));
                            }
                        }
                        break;
                    case 22:
                        if (sysFlowDt == 0) {
                            // The belt and compactor are stopped and the compactor state flags
                            // cleared before the machine is locked, so checkToStopCompactor has no
                            // running compactor to track.
                            stopActionForConveyorUnit();
                            L88MotorHandler.getInstance().setActionForCompactor(0);
                            compactorRunStartMs = 0L;
                            isCompressing = false;
                            compactorCommandedOn = false;
                            LogHandler.debug("[L88LogicHandler] DOOR_BLOCKED reached");
                            L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.DOOR_BLOCKED);
                            lockMachine(MachineLockState.Reason.DOOR);
                            EventBus.getDefault().post(new BasicMessageEvent(28, 1));
                            EventBus.getDefault().post(new BasicMessageEvent(263));
                        }
                        break;
                    case 32:
                        if (sysFlowDt == 0) {
                            closeCheckDevice = false;
                            LogHandler.debug("[L88LogicHandler.startProcess.FAULT] fault mid-transaction -> end transaction to finish screen");
                            EventBus.getDefault().post(new BasicMessageEvent(263));
                        }
                        break;
                    case 24:
                        if (sysFlowDt == 0) {
                            EventBus.getDefault().post(new BasicMessageEvent(263));
                        }
                        break;
                    case 45:
                    case 46:
                        if (sysFlowDt == 0) {
                            if (!L88MotorHandler.getInstance().isDoorClosed()) {
                                // Sorter position 2 is the value of SORTER_MIDDLE; it is only sent
                                // here when the door is not reported closed.
                                L88MotorHandler.getInstance().setActionForSorter(2);
                            }

                            EventBus.getDefault().post(new BasicMessageEvent(263));
                        }
                        break;
                    default:
                        break;
                }

                lastTickTime = currentTickTime;
            }

            // These steps run only when isBottleDetecting is cleared, not when the loop returns
            // early.
            LogHandler.info("[System] Exit bottle check");
            if (AppConfigHandler.getInstance().enabledAiCheck()) {
                AiBarcodeFraudHandler.getInstance().stopFraudDetection();
            }

            AttemptMediaPurgeHandler.getInstance().finishTransactionMedia();
        });
    }

    public int getEye4outCounter() {
        return eye4outCounter;
    }

}
