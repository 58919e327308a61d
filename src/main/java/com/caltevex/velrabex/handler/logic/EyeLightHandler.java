package com.caltevex.velrabex.handler.logic;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.BackendRequestThrHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.L88MotorHandler;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.utils.SensorStatusListener;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;

import eu.velrabex.base.logging.RvmLogger;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;

import org.greenrobot.eventbus.EventBus;

public class EyeLightHandler {

    // ──────────────────────────────────────────────────────────────────────────
    // EYE 4 "BLOCKED, CANNOT CLOSE" WATCHER
    //
    // Before closing the door the machine waits for photo-eye 4 to clear. If
    // eye 4 is STILL blocked after this timeout the door cannot close, so the
    // machine drops into DOOR_BLOCKED and a watcher thread waits for the
    // obstruction to clear, then closes the door and clears the fault.
    // ──────────────────────────────────────────────────────────────────────────

    /** How long eye 4 may stay blocked before we give up trying to close the door. */
    private static final long EYE4_CLEAR_TIMEOUT_MS = 30_000L;

    /** While waiting out the timeout, how often we nudge the conveyor to dislodge the object. */
    private static final long EYE4_NUDGE_INTERVAL_MS = 1_000L;

    /** Base poll step; the wait loops sleep ten times this. */
    private static final int CHECK_INTERVALL = 10;

    final int RETRY_INTERVAL = 100;
    private PeripheralStatusEntity sensors;
    private boolean lightSensor1Activated = false;
    private boolean lightSensor3Activated = false;
    private boolean lightSensor4Activated = false;
    private boolean lightSensor2Activated = false; // Eye 2 status tracking

    /**
     * Detect "is eye 2 currently activated" while honoring the
     * {@link ThrMachineInfo#ignoreEye2} override. When eye 2 is set to
     * be ignored, this returns {@code false} regardless of the actual
     * sensor reading.
     *
     * @param peripherals decoded peripheral status (may be null)
     * @return the eye-2 sensor reading; always false if eye 2 is being
     *         ignored, or if {@code peripherals} is null
     */
    public static boolean eye2Activated(PeripheralStatusEntity peripherals) {
        if (peripherals == null) {
            return false;
        }
        // When eye 2 is ignored it always reads as off, so it counts neither for fraud checks nor
        // for allLightsOff.
        if (ThrMachineInfo.ignoreEye2) {
            return false;
        }
        return peripherals.isLightSensor2Activated();
    }

    public boolean isLight1() {
        return lightSensor1Activated;
    }

    public boolean isLight2() {
        return lightSensor2Activated;
    }

    public boolean isLight3() {
        return lightSensor3Activated;
    }

    public boolean isLight4() {
        return lightSensor4Activated;
    }

    /**
     * Log current eye sensor states for debugging
     */
    private void logEyeState() {
        LogHandler.debug(String.format("[EyeLightHandler] LightSensor - S1: %s, S2: %s, S3: %s, S4: %s",
                lightSensor1Activated ? "ON" : "OFF",
                lightSensor2Activated ? "ON" : "OFF",
                lightSensor3Activated ? "ON" : "OFF",
                lightSensor4Activated ? "ON" : "OFF"
        ));
    }

    public boolean invalidFraudLights() {
        LogHandler.debug("[EyeLightHandler].invalidFraudLights check");
        logEyeState();
        // Eye 1 is left out here; only eyes 2, 3 and 4 count. Eye 2 is already false when
        // ThrMachineInfo.ignoreEye2 is set.
        return (isLight2() || isLight3() || isLight4());
    }

    public void checkEyeLightFraud() {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (peripheralStatusEntity != null) {
            boolean eye1State = peripheralStatusEntity.isLightSensor1Activated();
            boolean eye2State = eye2Activated(peripheralStatusEntity);
            boolean eye3State = peripheralStatusEntity.isLightSensor3Activated();
            boolean eye4State = peripheralStatusEntity.isLightSensor4Activated();
            boolean fraudDetected = false;

            if (FraudDetectionHandler.getInstance().isActiveFraudDetection()) {
                RvmLogger.d("[EyeLightHandler] add eyelight history");
                fraudDetected = FraudDetectionHandler.getInstance().addEyeLightHistory(
                        eye1State, eye2State, eye3State, eye4State);
                // The fraud path runs only when fraud detection is active, the eye-light history
                // reports fraud and the multithreading check passes; even then, Processing
                // switches to REJECT_FRAUD only if trowFraud returns true.
                if (fraudDetected && HardwareSettingHandler.checkMultithreading()) {
                    TransactionHandler.getInstance().setAIResultFraud(true);
                    if (TransactionHandler.getInstance().trowFraud()) {
                        RvmLogger.d("[EyeLightHandler] eye fraud detected");
                        L88LogicHandler.getInstance().changeProcessing(Processing.REJECT_FRAUD);
                    }
                }
            }

            // Update current states after the fraud check
            lightSensor1Activated = eye1State;
            // The stored states are updated after the fraud check, so the check above sees only
            // the fresh reading and never this object's previous state.
            lightSensor2Activated = eye2State;
            lightSensor3Activated = eye3State;
            lightSensor4Activated = eye4State;
        }
    }

    // Instance factory
    public static EyeLightHandler getInstance() {
        return Holder.handler;
    }

    private static final class Holder {
        static final EyeLightHandler handler = new EyeLightHandler();
    }

    public EyeLightHandler() {
        LogHandler.d("[EyeLightHandler] constructor called: ");
        sensors = CmdHelper.getInstance().getPeripheralStatusEntity();
        // No sensor data available: keep all eye states off.
        if (sensors == null) {
            return;
        }
        lightSensor1Activated = sensors.isLightSensor1Activated();
        lightSensor2Activated = eye2Activated(sensors);
        lightSensor3Activated = sensors.isLightSensor3Activated();
        lightSensor4Activated = sensors.isLightSensor4Activated();
        // Any eye reading on at construction is only logged; nothing here aborts a transaction.
        if (!allLightsOff()) {
            LogHandler.error("[EyeLightHandler] Object on belt detected... abort transaction");
        }
    }

    /**
     * Check if all four eye sensors are off
     *
     * @return true if all sensors are off, false if any sensor is on
     */
    public boolean allLightsOff() {
        return !lightSensor1Activated && !lightSensor2Activated &&
                !lightSensor3Activated && !lightSensor4Activated;
    }

    /**
     * On a background thread, waits for eye 4 to clear, closes the door
     * and then runs the given callback.
     */
    public void closeDoorBy4EyeLight(Runnable callBackFunc) {
        LogHandler.debug("[EyeLightHandler] closeDoorBy4EyeLight");

        new Thread(() -> {
            long eyeBlockedDeadline = System.currentTimeMillis() + EYE4_CLEAR_TIMEOUT_MS;
            long eye4BlockedSince = System.currentTimeMillis();
            if (sensors == null) {
                sensors = CmdHelper.getInstance().getPeripheralStatusEntity();
            }
            // Read before the loop so the "cleared after" log appears only when eye 4 was blocked
            // at the start; if it was already clear the loop body never runs.
            boolean wasBlocked = sensors != null && sensors.isLightSensor4Activated();
            long lastNudgeTime = 0;

            // This polls the same PeripheralStatusEntity captured earlier, so it only
            // sees changes if that object is updated in place. If no sensor data is
            // available, sensors is null and eye 4 is treated as clear.
            while (sensors != null && sensors.isLightSensor4Activated()) {
                // Not yet closing the door — the machine waits here for the blocking
                // object to clear. While it is blocked, nudge the conveyor so any
                // obstruction is dislodged.
                if (System.currentTimeMillis() >= eyeBlockedDeadline) {
                    // Still blocked past the full 30 s window — give up on closing the
                    // door; a stuck object is in the way. Hand off to the watcher.
                    reportEye4StuckBlocked();
                    return;
                }
                try {
                    // CHECK_INTERVALL * 10 gives a 100 ms poll, so there are about ten polls per 1
                    // s nudge interval.
                    Thread.sleep(CHECK_INTERVALL * 10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
                long now = System.currentTimeMillis();
                // lastNudgeTime starts at 0, so the first nudge fires right after the first 100 ms
                // sleep; after that, nudges come at most once per EYE4_NUDGE_INTERVAL_MS.
                if (now - lastNudgeTime >= EYE4_NUDGE_INTERVAL_MS) {
                    L88MotorHandler.getInstance().setActionForConveyorUnit(44);
                    lastNudgeTime = now;
                }
            }

            if (wasBlocked) {
                LogHandler.info("[EyeLightHandler.closeDoorBy4EyeLight] photo-eye 4 cleared after "
                        + (System.currentTimeMillis() - eye4BlockedSince) + " ms — closing the door", false);
            }

            // Eye 4 is clear. Before closing, wait until the minimum waiting time has
            // elapsed, counted from the moment eye 4 deactivated.
            long minimumWaitingTime = 1000;

            // Time at which eye 4 deactivated
            long eye4DeactivationTime = SensorStatusListener.getInstance().getLightSensor4DeactivatedStartTime();
            // With a deactivation time of 0, minimumWaitEnd is 1000 ms after the epoch, which is
            // already past, so the wait loop below never runs and the door closes at once.
            if (eye4DeactivationTime == 0) {
                // Deactivation time not set: the minimum wait below is effectively skipped
                LogHandler.warn("[EyeLightHandler] 传感器4未激活起始时间未设置，跳过最小关门时间等待");
            }

            // Example: eye 4 deactivated at t=5000 gives an end of 6000; checked at t=5400, the
            // loop sleeps 100 ms per step until the time reaches 6000.
            long minimumWaitEnd = eye4DeactivationTime + minimumWaitingTime;
            long currentTimestamp = System.currentTimeMillis();

            // Wait until minimum waiting time has elapsed since eye 4 deactivation
            while (currentTimestamp < minimumWaitEnd) {
                try {
                    // Calculate remaining time and sleep
                    long remainingTime = minimumWaitEnd - currentTimestamp;
                    // Sleeps are capped at 100 ms, so the progress log is written about every 100
                    // ms and the last sleep is only the remaining time.
                    long sleepTime = Math.min(remainingTime, CHECK_INTERVALL * 10);
                    Thread.sleep(sleepTime);
                    currentTimestamp = System.currentTimeMillis();
                    LogHandler.debug(String.format(
                        "[EyeLightHandler] 等待最小关门时间... 已等待: %dms, 剩余: %dms",
                        currentTimestamp - eye4DeactivationTime,
                        minimumWaitEnd - currentTimestamp
                    ));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    LogHandler.error("[EyeLightHandler] 等待最小关门时间线程被中断" + ex);
                    return;
                }
            }

            // The minimum waiting time has elapsed — close the door (unless it is
            // already closed), then continue with the caller's routine.
            LogHandler.info(String.format("[EyeLightHandler] 满足最小关门时间（已等待: %dms），执行关门",
                    currentTimestamp - eye4DeactivationTime));
            // The close command is sent only when the door is not already closed, so the callback
            // runs either way without a second close.
            if (!L88MotorHandler.getInstance().isDoorClosed()) {
                L88MotorHandler.getInstance().setActionForSorter(2); //close door
            }
            // callBackFunc runs only after a successful clear; the timeout and interrupt paths
            // return early, so on those paths the callback never runs.
            callBackFunc.run();

        }).start();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // EYE 4 "BLOCKED, CANNOT CLOSE" WATCHER (helpers)
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Eye 4 is still blocked {@link #EYE4_CLEAR_TIMEOUT_MS} after the machine
     * tried to close the door, so report
     * {@link ClientConstant.FaultCode#DOOR_BLOCKED} and start
     * {@link #waitForEye4ToClear()} to bring the machine back automatically.
     */
    private void reportEye4StuckBlocked() {
        LogHandler.error("[EyeLightHandler.reportEye4StuckBlocked] photo-eye 4 still blocked after "
                + EYE4_CLEAR_TIMEOUT_MS + " ms — the door cannot be closed, something is in it. "
                + "Machine out of service until it clears.", false);
        // The fault code is set before the watcher starts, so the machine is already in
        // DOOR_BLOCKED while the watcher waits.
        L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.DOOR_BLOCKED);
        waitForEye4ToClear();
    }

    /**
     * The "eye 4 blocked" watcher. Re-checks eye 4 every second; as soon as it
     * reads free (or no sensor data is available) it closes the door, resets the
     * fault code to {@link ClientConstant.FaultCode#NO_ERROR}, posts the UI
     * update events and requests an immediate status check.
     */
    private void waitForEye4ToClear() {
        new Thread(() -> {
            final long blockedSince = System.currentTimeMillis();
            // Here a null sensors value is handled and ends the wait at once, so the door is
            // closed and the fault cleared even without sensor data.
            while (sensors != null && sensors.isLightSensor4Activated()) {
                try {
                    Thread.sleep(1_000L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            LogHandler.info("[EyeLightHandler.waitForEye4ToClear] photo-eye 4 free again after "
                    + (System.currentTimeMillis() - blockedSince)
                    + " ms of DOOR_BLOCKED — closing the door and clearing the fault", false);
            // Close the door first, then clear the fault and update the UI.
            if (!L88MotorHandler.getInstance().isDoorClosed()) {
                L88MotorHandler.getInstance().setActionForSorter(2); //close door
            }
            // The fault is cleared by writing the field directly instead of going through
            // changeMachineFaultCode, which was used to set it.
            ClientConstant.MACHINE_FAULT_CODE = ClientConstant.FaultCode.NO_ERROR;
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.LOCK_MACHINE, 0));
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WELCOME_CODE));
            BackendRequestThrHandler.getInstance().requestImmediateStatusCheck("photo-eye 4 free again");
        }, "eye4-blocked-watcher").start();
    }
}
