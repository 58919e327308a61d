package com.caltevex.velrabex.handler;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.logic.AiBarcodeFraudHandler;
import com.caltevex.velrabex.handler.logic.CompactorLoadMonitor;
import com.caltevex.velrabex.handler.logic.EyeLightHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.MachineLockState;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.utils.SensorStatusListener;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;

import eu.velrabex.base.logging.RvmLogger;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import org.greenrobot.eventbus.EventBus;

public class L88LogicHandler implements IL88Logic{

    long compactorStartTime;
    private FragmentActivity mContext;
    private boolean isBottleDetecting;
    private int lastConveyorUnitStatus;
    private long idleConveyorStartTime;
    boolean upperDoorClosed;
    boolean lowerDoorClosed;
    boolean isSuccessful;
    boolean finishCloseDoor;
    int sysFlowDt;
    int sysLightSensor1Dt;
    boolean isCompressing;
    boolean sensor4SeenDuringSensor3;

    private volatile long lastCompactorProbeTime = 0L;


    private volatile long compactorLowSinceMs = 0L;


    private volatile boolean compactorStallLogged = false;

    /** Restart attempts made (stop->300ms->forward) during the current stall episode.
     *  Capped; exhausting them raises {@code FaultCode.COMPACTOR_NOT_RUNNING}. */
    private volatile int compactorRestartAttempts = 0;

    /** Last time a restart was issued — enforces spacing between attempts. */
    private volatile long lastCompactorRestartMs = 0L;

    /** True once the COMPACTOR_NOT_RUNNING fault has been raised for the current stall;
     *  prevents raising it again. Cleared on recovery. */
    private volatile boolean compactorFaultEscalated = false;

    /** Start time of the current uninterrupted compactor run; 0 = not running. */
    private volatile long compactorRunStartMs = 0L;

    /** End timestamp of the post-refresh spin-up grace; 0 = no grace window in effect. */
    private volatile long compactorRefreshGraceUntilMs = 0L;


    private volatile boolean compactorCommandedOn = false;


    private volatile long compactorIdleSinceMs = 0L;

    /** Phase-current band observed during the idle settle window. */
    private volatile int compactorIdleMin = 0;
    private volatile int compactorIdleMax = 0;


    private final CompactorLoadMonitor compactorLoadMonitor;

    //关门 识别
    public void isDoorClose() {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (peripheralStatusEntity == null) {
            return;
        }
        if (!peripheralStatusEntity.isUpperDoorClosed() || !peripheralStatusEntity.isLowerDoorClosed()) {
            return;
        }
        // Doors are closed — this method runs on every status frame, so the handling below
        // only fires while the door is not yet marked locked, i.e. once per fresh close.
        if (!L88CheckStatusHandler.getInstance().isDoorLocked()) {
            //1、门关闭
            //2、判断是门故障是否恢复
            unlockMachine(MachineLockState.Reason.DOOR);
            L88CheckStatusHandler.getInstance().setDoorLocked(true);

            // The door reason is already removed here, so any remaining lock comes from another
            // reason, which then sets the fault code.
            if (isLockMachine()) {
                //有其它故障
                ClientConstant.MACHINE_FAULT_CODE = faultForActiveLock();
                LogHandler.i("[L88LogicHandler.isDoorClose] doors closed, but the machine stays locked — " + ClientConstant.MACHINE_FAULT_CODE);
                //状态图上传
                BackendRequestThrHandler.getInstance().requestImmediateStatusCheck("doors closed");
            } else {
                //单单门问题
                if (L88CheckStatusHandler.getInstance().isHardwareHealthy()) {
                    //硬件健康
                    EventBus.getDefault().post(new BasicMessageEvent(28, 0));
                    //门关闭

                    ClientConstant.MACHINE_FAULT_CODE = ClientConstant.FaultCode.NO_ERROR;
                    EventBus.getDefault().post(new BasicMessageEvent(265));

                } else {
                    LogHandler.i("[L88LogicHandler.isDoorClose] doors closed, but the hardware is not healthy — keeping " + ClientConstant.MACHINE_FAULT_CODE);
                }
                //状态图上传
                BackendRequestThrHandler.getInstance().requestImmediateStatusCheck("doors closed again");
            }
        }
    }

    private void processPeripheralStatus() {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (null != peripheralStatusEntity) {
            // One-line dump of all four light sensors as a single log entry.
            String sensorLog = String.format(
                    "[L88LogicHandler] processPeripheralStatus: LightSensor - S1: %s, S2: %s, S3: %s, S4: %s",
                    peripheralStatusEntity.isLightSensor1Activated() ? "ON" : "OFF",
                    peripheralStatusEntity.isLightSensor2Activated() ? "ON" : "OFF",
                    peripheralStatusEntity.isLightSensor3Activated() ? "ON" : "OFF",
                    peripheralStatusEntity.isLightSensor4Activated() ? "ON" : "OFF");
            if (isBottleDetecting) {
                LogHandler.info(sensorLog, false);
            }


            //传送带控制 进入步骤1
            if (ClientConstant.CUR_PAGE == 0) {
                // On page 0 any blocked sensor starts the conveyor once per blocked period;
                // idleConveyorStartTime being 0 marks that it is not yet started.
                if (peripheralStatusEntity.isLightSensor1Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity) || peripheralStatusEntity.isLightSensor3Activated() || peripheralStatusEntity.isLightSensor4Activated()) {
                    //有遮挡--开启传送带
                    if (idleConveyorStartTime == 0) {
                        idleConveyorStartTime = System.currentTimeMillis();
                        lastConveyorUnitStatus = 55;
                        L88MotorHandler.getInstance().setActionForConveyorUnit(55);
                    }
                    //传送带运行超过22s则停止
                    if (System.currentTimeMillis() - idleConveyorStartTime > 22000) {
                        lastConveyorUnitStatus = 0;
                        stopActionForConveyorUnit();
                        idleConveyorStartTime = System.currentTimeMillis();
                        //等待20s检测传送带上是否有物品
                        SystemFuncHandler.getInstance().wait20sToDetectObjectOnConveyor();
                    }
                } else {
                    //没有遮挡--关闭传送带 //在传送带运转时，候继续遮挡传送带则会继续不停的旋转--必须得遮住了后分开遮挡
                    if (lastConveyorUnitStatus != 0) {
                        stopActionForConveyorUnit();
                        lastConveyorUnitStatus = 0;
                        idleConveyorStartTime = 0;
                    }
                }


            }


            if (ClientConstant.CUR_PAGE == 1) {
                if (isBottleDetecting) {
                    // Eye-light history is only fed to the fraud handler while active fraud
                    // detection is on.
                    if (AiBarcodeFraudHandler.getInstance().isActiveFraudDetection()) {
                        AiBarcodeFraudHandler.getInstance().addEyeLightHistory(peripheralStatusEntity);
                    }

                    try {
                        SensorStatusListener.getInstance().onSensorStatusUpdated(peripheralStatusEntity);
                    } catch (Exception e) {
                        // The sensor listener signals fraud by throwing; it leads to a reject only
                        // when optical eye detection is enabled, otherwise the exception is
                        // dropped.
                        if (HardwareSettingHandler.getOpticalEyeDetection()) {
                            RvmLogger.e("[sensorFrame] fraud detected");
                            getInstance().doReject(ClientConstant.WorkFlow.REJECT_FRAUD, TransactionHandler.FRAUD);
                        }
                    }
                    // Conveyor handoff applies only in workflow values 5, 6 and 13.
                    if (ClientConstant.currentWorkFlow.getValue() == 5 || ClientConstant.currentWorkFlow.getValue() == 6 || ClientConstant.currentWorkFlow.getValue() == 13) {
                        if ((peripheralStatusEntity.isLightSensor3Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity) || peripheralStatusEntity.isLightSensor4Activated())) {
                            //第二个传送带启动
                            L88MotorHandler.getInstance().setActionForConveyorUnit(44);
                        }
                        //当瓶子进入第二个传送带时候停止第一个传送带
                        if (peripheralStatusEntity.isLightSensor1Activated() && !peripheralStatusEntity.isLightSensor3Activated() && !EyeLightHandler.eye2Activated(peripheralStatusEntity) && !peripheralStatusEntity.isLightSensor4Activated()) {
                            stopActionForConveyorUnit();
                        }
                    }

                }
            }
            //关门判断
            isDoorOpened();
            // isDoorOpened runs first so a door-open frame is handled before the close check on
            // the same status.
            isDoorClose();

            // Door fields are updated after the door checks, so those checks still see the
            // previous frame's values in these fields.
            upperDoorClosed = peripheralStatusEntity.isUpperDoorClosed();

            lowerDoorClosed = peripheralStatusEntity.isLowerDoorClosed();
        }
    }




    /**
     * Fires every 2000ms while the compactor is compressing or commanded on and runs
     * {@link #checkToStopCompactor}; it shuts itself down once neither holds.
     */
    private ScheduledExecutorService compactorProbeTicker;

    public ScheduledExecutorService getCompactorProbeTicker() {
        return compactorProbeTicker;
    }

    /**
     * Start (idempotent) the periodic 2-second compactor probe. Safe to call
     * repeatedly — a no-op if the ticker is already running.
     */
    private synchronized void startCompactorProbeTicker() {
        // Returns early while a live executor exists; a shut-down one is replaced, so the ticker
        // can be restarted after stopCompactorProbeTicker.
        if (compactorProbeTicker != null && !compactorProbeTicker.isShutdown()) return;
        compactorProbeTicker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "compactor-probe-ticker");
            // Daemon thread, so the ticker alone never keeps the process alive.
            t.setDaemon(true);
            return t;
        });
        LogHandler.d("[L88LogicHandler.startCompactorProbeTicker] started, interval=2000ms");
        // Fixed delay, not fixed rate: a slow tick pushes the next one back rather than stacking
        // ticks.
        compactorProbeTicker.scheduleWithFixedDelay(() -> {
            try {
                if (isCompressing || compactorCommandedOn) {
                    // Compactor still compressing or commanded on — keep probing.
                    checkToStopCompactor();
                } else {
                    // Nothing left to probe.
                    stopCompactorProbeTicker();
                }
            } catch (Exception e) {
                RvmLogger.e("[L88LogicHandler.compactorProbeTicker] probe tick error", e);
            }
        }, 2000L, 2000L, TimeUnit.MILLISECONDS);
    }

    /** Stop the compactor probe ticker (if running). */
    private synchronized void stopCompactorProbeTicker() {
        if (compactorProbeTicker == null) return;
        LogHandler.d("[L88LogicHandler.stopCompactorProbeTicker] stopped");
        // shutdown lets the current tick finish, so calling this from inside a tick is allowed.
        compactorProbeTicker.shutdown();
        compactorProbeTicker = null;
    }

    /**
     * Fired by {@link #compactorProbeTicker}: probes the compactor health, stops the
     * compactor once it has run 90s after {@link #isBottleDetecting} cleared, and, outside
     * maintenance mode, turns off the scanner power and the AI camera when they have been
     * on for more than 90s on page 0.
     */
    public void checkToStopCompactor() {

        //具体停止压缩机的时间
        if (isCompressing || compactorCommandedOn) {
            // While compressing or commanded on, the health probe detects/restarts a
            // stalled compactor and measures the idle settle window at WELCOME.
            maybeProbeCompactorHealth();
        }
        if (isCompressing) {
            // While a bottle is being detected the 90s countdown keeps restarting, so the
            // compactor stops only 90s after detection last ended.
            if (isBottleDetecting) {
                //有物体则记录时间
                compactorStartTime = System.currentTimeMillis();
            } else {
                // 90000ms measured from the last probe that saw detection on; with 2s probes the
                // actual stop lands within about 2s after that.
                if (System.currentTimeMillis() - compactorStartTime > 90000) {
                    //超过90s，开始判定,压缩机超时并停止
                    isCompressing = false;
                    compactorCommandedOn = false;
                    L88MotorHandler.getInstance().setActionForCompactor(0);
                    compactorRunStartMs = 0L;
                    LogHandler.info("[L88LogicHandler.checkToStopCompactor] compactor stopped: 90s cycle cap reached after the transaction ended", false);
                    // Transaction ended — clear the stall state and stop the probe ticker too.
                    resetCompactorStallState();
                    stopCompactorProbeTicker();
                }            }
        }
        // In maintenance mode the compactor timeout above still applies; only the scanner and
        // camera shutdown is skipped.
        if (ClientConstant.isRunInMaintenanceModel) {//维护模式下不用进行摄像头和灯光的逻辑处理
            return;
        }
        // Uses the scanner power-on time, not the compactor time; the shutdown runs on a new
        // thread so the ticker thread is not held by camera and power calls.
        if (ClientConstant.CUR_PAGE == 0 && getInstance().lastScannerPowerStatus && System.currentTimeMillis() - getInstance().getScannerPowerOnTime() > 90000) {
            //关灯及关闭相机判定
            new Thread(() -> {
                RvmLogger.e("checkToStopCompactor turn off lights and camera");
                getInstance().openPowerToStartScanner(false);
                AiCameraHandler.getInstance().openAndCloseAiCamera(mContext, false);
            }).start();

        }
    }



    /**
     * 压缩机健康自检+自愈——检测卡顿、发故障、并尝试重启。
     * <p>
     * At most every 2000ms the phase current is read on a separate thread:
     * <ol>
     *   <li>idle at {@code WELCOME}: once the current has stayed inside a 250 band for 30s,
     *       the compactor is stopped;</li>
     *   <li>while compressing, a current at or below 250 for 4s counts as a stall: the
     *       servo/soft fault codes are read once, then the compactor is restarted
     *       (stop -> 300ms -> forward) up to 3 times, 6s apart;</li>
     *   <li>after 3 failed restarts the machine fault COMPACTOR_NOT_RUNNING is raised.</li>
     * </ol>
     */
    private synchronized void maybeProbeCompactorHealth() {
        long now = System.currentTimeMillis();
        // Throttle: calls closer than 2000ms apart return at once, so the 2s ticker and any other
        // caller share one probe rate. The stamp is taken before the worker thread starts, so
        // overlapping callers see it immediately.
        if (now - lastCompactorProbeTime < 2000L) return;
        lastCompactorProbeTime = now;

        // The live read goes over the serial bus, so it runs on its own thread instead of
        // blocking the caller.
        new Thread(() -> {
            try {
                int phaseCurrent = L88MotorHandler.getInstance().getCompactorPhaseCurrent(); // live read
                if (ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.WELCOME) {
                    // Idle at WELCOME (no bottle): settle window before stopping the compactor.
                    // The window tolerates dips; it only restarts when the current leaves the
                    // idle band (spread above 250), and once it has stayed inside the band for
                    // 30s the compactor is stopped.
                    if (compactorIdleSinceMs == 0L) {
                        compactorIdleSinceMs = now;
                        compactorIdleMin = phaseCurrent;
                        compactorIdleMax = phaseCurrent;
                        LogHandler.info("[L88LogicHandler.maybeProbeCompactorHealth] idle at WELCOME: settle window opened, phase current=" + phaseCurrent, false);
                    } else {
                        compactorIdleMin = Math.min(compactorIdleMin, phaseCurrent);
                        compactorIdleMax = Math.max(compactorIdleMax, phaseCurrent);
                        // The band is max minus min over the whole window, not distance from one
                        // reading; e.g. readings 100, 300, 360 give a spread of 260 and restart
                        // the window, while 100 to 340 stays inside.
                        if (compactorIdleMax - compactorIdleMin > 250) {
                            // Load seen (spread above 250) — not idle; restart the settle window.
                            LogHandler.info("[L88LogicHandler.maybeProbeCompactorHealth] idle at WELCOME: phase current=" + phaseCurrent + " left the band (" + compactorIdleMin + "-" + compactorIdleMax + " > 250) after " + (now - compactorIdleSinceMs) + "ms — settle window restarted", false);
                            compactorIdleSinceMs = now;
                            compactorIdleMin = phaseCurrent;
                            compactorIdleMax = phaseCurrent;
                        } else if (now - compactorIdleSinceMs >= 30000L) {
                            LogHandler.info("[L88LogicHandler.maybeProbeCompactorHealth] idle at WELCOME: phase current settled (" + compactorIdleMin + "-" + compactorIdleMax + ", range<=250) for >=30s — stopping compactor", false);
                            isCompressing = false;
                            compactorCommandedOn = false;
                            compactorIdleSinceMs = 0L;
                            L88MotorHandler.getInstance().setActionForCompactor(0);
                            compactorRunStartMs = 0L;
                            resetCompactorStallState();
                            stopCompactorProbeTicker();
                        } else {
                            LogHandler.d("[L88LogicHandler.maybeProbeCompactorHealth] idle at WELCOME: phase current=" + phaseCurrent + " settling (" + compactorIdleMin + "-" + compactorIdleMax + ") for " + (now - compactorIdleSinceMs) + "/30000ms");
                        }
                    }
                    // At WELCOME the stall and restart ladder below is never evaluated, whatever
                    // the current.
                    return;
                }
                // Not in idle: clear the settle window so the next idle period starts fresh.
                compactorIdleSinceMs = 0L;
                // compactorCommandedOn alone keeps the ticker alive but does not trigger stall
                // checks; only isCompressing does.
                if (!isCompressing) {
                    // Cycle is over — nothing to monitor. Reset stall state for the next run.
                    resetCompactorStallState();
                    return;
                }
                // 250 is the same threshold used for the idle band spread and the stall test; a
                // reading of exactly 250 counts as not running.
                boolean running = phaseCurrent > 250;
                LogHandler.info("[L88LogicHandler.maybeProbeCompactorHealth] compactor phase current=" + phaseCurrent + " running=" + running + " (threshold>250)", false);
                // The load monitor is fed only with readings taken while compressing and outside
                // WELCOME.
                feedCompactorLoadMonitor(now, phaseCurrent);

                if (running) {
                    if (compactorStallLogged) {
                        LogHandler.info("[L88LogicHandler.maybeProbeCompactorHealth] compactor phase current recovered: " + phaseCurrent + " (after " + compactorRestartAttempts + " restart attempt(s))", false);
                    }
                    resetCompactorStallState();
                    // Only a running reading can advance the refresh clock, so low periods during
                    // restarts do not count toward the 600s limit.
                    maybeRefreshCompactorRun(now, phaseCurrent);
                    return;
                }

                // Phase current at or below the threshold while compressing → stall candidate
                if (now < compactorRefreshGraceUntilMs) {
                    // Just restarted by the periodic refresh — a low current here is the motor
                    // spinning back up, not a stall.
                    LogHandler.d("[L88LogicHandler.maybeProbeCompactorHealth] phase current=" + phaseCurrent
                            + " within the post-refresh spin-up grace (" + (compactorRefreshGraceUntilMs - now) + "ms left) "
                            + "— stall evaluation skipped");
                    return;
                }
                // The low-current timer starts at the first low reading and is cleared only by
                // resetCompactorStallState, so any reading above 250 ends the stall episode.
                if (compactorLowSinceMs == 0L) {
                    compactorLowSinceMs = now;
                }
                long stalledMs = now - compactorLowSinceMs;
                // A stall needs 4000ms of continuous low current, i.e. at least three probes 2s
                // apart (e.g. low at t=0, 2000, 4000).
                if (stalledMs < 4000L) {
                    // Not yet low for 4s — wait for further probes.
                    return;
                }

                // Confirmed stall: log it and read the servo/soft fault codes ONCE per stall episode.
                if (!compactorStallLogged) {
                    compactorStallLogged = true;
                    LogHandler.warn("[L88LogicHandler.maybeProbeCompactorHealth] COMPACTOR STALL: commanded forward but no phase current for ~"
                            + (int) (stalledMs / 1000) + "s — check motor/VFD/fuse/jam. Reading servo fault codes:");
                    L88MotorHandler.getInstance().getCompactorServoFaultCode();
                    L88MotorHandler.getInstance().getCompactorSoftFaultCode();
                }
                // Recovery ladder: a stop -> forward restart per attempt, at least 6s apart;
                // once 3 attempts are spent, raise the machine fault once.
                if (compactorFaultEscalated) return;
                // Restarts are spaced at least 6000ms apart; with the 2s probe rate that is
                // roughly every third probe, so the three attempts span about 12s after the 4s
                // stall confirmation.
                if (now - lastCompactorRestartMs < 6000L) return;

                // Attempts 1, 2 and 3 each restart; the fourth spaced probe that still sees a
                // stall escalates instead, and compactorFaultEscalated keeps the fault from being
                // raised again until a reset.
                if (compactorRestartAttempts < 3) {
                    compactorRestartAttempts++;
                    lastCompactorRestartMs = now;
                    LogHandler.warn("[L88LogicHandler.maybeProbeCompactorHealth] restarting compactor (attempt "
                            + compactorRestartAttempts + "/3): stop -> forward");
                    L88MotorHandler.getInstance().setActionForCompactor(0);
                    // The 300ms pause between stop and forward gives the drive time to settle
                    // before reversing the command; it blocks only this probe thread.
                    SystemClock.sleep(300);
                    L88MotorHandler.getInstance().setActionForCompactor(1);
                    // Restart the run clock for the fresh forward command.
                    compactorRunStartMs = 0L;
                } else {
                    compactorFaultEscalated = true;
                    LogHandler.warn("[L88LogicHandler.maybeProbeCompactorHealth] compactor still not running after "
                            + "3 restart attempts — raising machine fault "
                            + "COMPACTOR_NOT_RUNNING");
                    L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.COMPACTOR_NOT_RUNNING);
                }
            } catch (Exception e) {
                RvmLogger.e("[L88LogicHandler.maybeProbeCompactorHealth] probe error", e);
            }
        }, "compactor-health-probe").start();
    }

    /**
     * Periodic refresh of a continuously-running compactor: once a run has gone 600s,
     * stop it, wait 500ms and re-issue forward. Restamps {@link #compactorRunStartMs}
     * and arms a 6s spin-up grace during which stall evaluation is skipped.
     */
    private void maybeRefreshCompactorRun(long now, int phaseCurrent) {
        if (compactorRunStartMs == 0L) {
            // First sight of this run — stamp its start.
            compactorRunStartMs = now;
            return;
        }
        long runMs = now - compactorRunStartMs;
        // 600000ms is 10 minutes of uninterrupted running before a stop, 500ms pause, forward
        // cycle.
        if (runMs < 600000L) return;
        LogHandler.info("[L88LogicHandler.maybeRefreshCompactorRun] compactor ran "
                + runMs / 1000 + "s uninterrupted (limit 600s), phase current=" + phaseCurrent
                + " — refreshing: stop -> 500ms -> forward", false);
        L88MotorHandler.getInstance().setActionForCompactor(0);
        // This sleep runs on the probe worker thread and blocks it for 500ms.
        SystemClock.sleep(500);
        L88MotorHandler.getInstance().setActionForCompactor(1);
        compactorRunStartMs = System.currentTimeMillis();
        // Grace ends 6000ms after the re-issued forward, covering about three probes of spin-up.
        compactorRefreshGraceUntilMs = compactorRunStartMs + 6000L;
        // Clearing the stall state here means low readings right after the refresh start a new
        // episode with no restart attempts used.
        resetCompactorStallState();
    }

    /** Clears the state of the current stall episode. */
    private void resetCompactorStallState() {
        compactorLowSinceMs = 0L;
        compactorStallLogged = false;
        compactorRestartAttempts = 0;
        lastCompactorRestartMs = 0L;
        compactorFaultEscalated = false;
    }



    public boolean isSuccessful() {
        return isSuccessful;
    }

    public boolean isFinishCloseDoor() {
        return finishCloseDoor;
    }

    public int getSysFlowDt() {
        return sysFlowDt;
    }

    public int getSysLightSensor1Dt() {
        return sysLightSensor1Dt;
    }

    public long getCompactorStartTime() {
        return compactorStartTime;
    }

    public boolean isCompressing() {
        return isCompressing;
    }

    public boolean isSensor4SeenDuringSensor3() {
        return sensor4SeenDuringSensor3;
    }

    public long getLastCompactorProbeTime() {
        return lastCompactorProbeTime;
    }

    public long getCompactorLowSinceMs() {
        return compactorLowSinceMs;
    }

    public boolean isCompactorStallLogged() {
        return compactorStallLogged;
    }

    public int getCompactorRestartAttempts() {
        return compactorRestartAttempts;
    }

    public long getLastCompactorRestartMs() {
        return lastCompactorRestartMs;
    }

    public boolean isCompactorFaultEscalated() {
        return compactorFaultEscalated;
    }

    public long getCompactorRunStartMs() {
        return compactorRunStartMs;
    }

    public long getCompactorRefreshGraceUntilMs() {
        return compactorRefreshGraceUntilMs;
    }

    public boolean isCompactorCommandedOn() {
        return compactorCommandedOn;
    }

    public long getCompactorIdleSinceMs() {
        return compactorIdleSinceMs;
    }

    public CompactorLoadMonitor getCompactorLoadMonitor() {
        return compactorLoadMonitor;
    }

    private void feedCompactorLoadMonitor(long now, int phaseCurrent) {
        // With monitoring disabled the monitor receives no readings at all, so its history does
        // not advance.
        if (!ThrMachineInfo.settingsMap.isCompactorMonitoringEnabled()) return;

        compactorLoadMonitor.onPhaseCurrent(now, phaseCurrent);
        if (!compactorLoadMonitor.evaluate(now)) return;

        String msg = "compactor turns but does not compact: " + compactorLoadMonitor.noWorkRun() + " containers in a row without compaction load (phase current stayed in its idle band) — check the compactor for a jam";
        LogHandler.warn("[L88LogicHandler.feedCompactorLoadMonitor] " + msg);
        // A failed audit report is only logged; it never interrupts the health probe.
        try {
            L88ThrHttpMethods.getInstance().sendAuditLog("warn", "PL" + Constants.DEVICE_CODE + " " + msg, true);
        } catch (Exception e) {
            RvmLogger.e("[L88LogicHandler.feedCompactorLoadMonitor] could not report: " + e, e);
        }
    }
}
