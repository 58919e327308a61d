/*
 * Runs a hardware self-check: on InitRequested it reads each configured parameter in list order,
 * one at a time, and waits for a matching ParameterReported or that parameter's deadline timer
 * before moving on. Progress is posted as InitStarted, ParameterStarted, ParameterOk or
 * ParameterFailed, and finally InitCompleted, which is ready only if no blocking parameter failed.
 * The inspection light is switched on for the run; at the end it goes off, detection is paused and
 * the barcode scanners are disabled. All work happens in onEvent, so the bus's single drain loop
 * keeps steps from overlapping.
 */
package com.torlarex.velrabex.algorithm.hardware;

import com.torlarex.velrabex.algorithm.AlgorithmLog;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.algorithm.port.TimerPort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.HardwareGroup;
import com.torlarex.velrabex.events.HardwareParameter;
import com.torlarex.velrabex.events.InputEvent;

import java.util.ArrayList;
import java.util.List;

public final class HardwareInit implements EventBus.Listener {

    private static final String TIMER_DEADLINE = "hwinit:deadline";
    private static final String TIMER_RETRY = "hwinit:retry";

    private final EventBus bus;
    private final HardwarePort port;
    private final TimerPort timer;
    private final List<HardwareParameter> parameters;

    private boolean running;
    private boolean lightOn;
    /**
     * -1 before the first step; next pre-increments it, so step 0 is announced as 1 of n.
     */
    private int index = -1;
    private final List<HardwareParameter> failed = new ArrayList<>();

    public HardwareInit(EventBus bus, HardwarePort port, TimerPort timer,
                        List<HardwareParameter> parameters) {
        this.bus = bus;
        this.port = port;
        this.timer = timer;
        this.parameters = new ArrayList<>(parameters);
        bus.subscribe(this);
    }

    public boolean isRunning() {
        return running;
    }

    public List<HardwareParameter> failedParameters() {
        return new ArrayList<>(failed);
    }

    @Override
    public void onEvent(Event event) {
        // Handled whether or not a run is active; start ignores it during a run, so a repeated
        // request does not restart.
        if (event instanceof HardwareEvent.InitRequested) {
            start();
            return;
        }
        if (!running) {
            return;
        }
        if (event instanceof HardwareEvent.ParameterReported) {
            HardwareEvent.ParameterReported report = (HardwareEvent.ParameterReported) event;
            // Drops answers for any other parameter, such as one arriving after its deadline
            // already moved the run on.
            if (!report.parameterId.equals(current().id)) {
                log().debug("[HardwareInit.onEvent] ignoring late report for " + report.parameterId);
                return;
            }
            // A not-ok report without a value still gets a reason text.
            if (report.ok) pass(report.value); else fail(report.value != null ? report.value : "reported not ok");
            return;
        }
        if (event instanceof InputEvent.TimerFired) {
            String token = ((InputEvent.TimerFired) event).token;
            // The deadline fails the step even while retries are still going.
            if (TIMER_DEADLINE.equals(token)) {
                fail("no answer within " + current().timeoutMillis + " ms");
            } else if (TIMER_RETRY.equals(token) && retries(current())) {
                log().debug("[HardwareInit.onEvent] retrying " + current().id);
                port.read(current().id);
                timer.schedule(TIMER_RETRY, current().retryMillis);
            }
        }
    }

    // Re-reads only make sense when they fit before the deadline.
    private static boolean retries(HardwareParameter parameter) {
        return parameter.retryMillis < parameter.timeoutMillis;
    }

    private void start() {
        if (running) {
            return;
        }
        running = true;
        failed.clear();
        index = -1;
        log().info("[HardwareInit.start] hardware init started, " + parameters.size() + " parameters");
        switchLightOn();
        bus.post(new HardwareEvent.InitStarted(parameters.size()));
        next();
    }

    private void next() {
        // Clearing both timers first keeps a retry or deadline left from the previous step from
        // acting on this one.
        timer.cancel(TIMER_RETRY);
        timer.cancel(TIMER_DEADLINE);
        // With no parameters the first call finishes at once and InitCompleted reports ready with
        // no failures.
        if (++index >= parameters.size()) {
            finish();
            return;
        }
        HardwareParameter parameter = current();
        lightUpForInspection(parameter);
        bus.post(new HardwareEvent.ParameterStarted(parameter, index + 1, parameters.size()));
        // ParameterStarted, posted from inside dispatch, is only queued, so listeners see it after
        // this read has been issued.
        port.read(parameter.id);
        if (retries(parameter)) {
            timer.schedule(TIMER_RETRY, parameter.retryMillis);
        }
        timer.schedule(TIMER_DEADLINE, parameter.timeoutMillis);
    }

    private void switchLightOn() {
        if (lightOn) {
            return;
        }
        try {
            port.setInspectionLight(true);
            // Set only on success, so after a failed switch-on lightUpForInspection tries again at
            // the next parameter outside BACKEND and ELECTRONICS.
            lightOn = true;
            log().info("[HardwareInit.switchLightOn] inspection light on");
        } catch (Throwable failure) {
            log().warn("[HardwareInit.switchLightOn] could not switch the light on: " + failure);
        }
    }

    private void lightUpForInspection(HardwareParameter parameter) {
        if (lightOn) {
            return;
        }
        // BACKEND and ELECTRONICS steps never turn the light on themselves.
        boolean backendOnly = parameter.group == HardwareGroup.BACKEND
                || parameter.group == HardwareGroup.ELECTRONICS;
        if (!backendOnly) {
            switchLightOn();
        }
    }

    private void lightOff() {
        if (!lightOn) {
            return;
        }
        // Cleared before the call, so a switch-off that throws is not retried.
        lightOn = false;
        log().info("[HardwareInit.lightOff] inspection light off");
        try {
            port.setInspectionLight(false);
        } catch (Throwable failure) {
            log().warn("[HardwareInit.lightOff] could not switch the light off: " + failure);
        }
    }

    private void disableScanners() {
        try {
            port.setBarcodeScannersEnabled(false);
            log().info("[HardwareInit.disableScanners] barcode scanners off, the run is over");
        } catch (Throwable failure) {
            log().warn("[HardwareInit.disableScanners] could not switch the scanners off: " + failure);
        }
    }

    private void pauseDetection() {
        try {
            port.setDetectionPaused(true);
            log().info("[HardwareInit.pauseDetection] AI detection paused, the run is over");
        } catch (Throwable failure) {
            log().warn("[HardwareInit.pauseDetection] could not pause the detection: " + failure);
        }
    }

    private void pass(String value) {
        HardwareParameter parameter = current();
        log().info("[HardwareInit.pass] " + parameter.label + " ok"
                + (value != null ? ": " + value : ""));
        bus.post(new HardwareEvent.ParameterOk(parameter, index + 1, parameters.size(), value));
        next();
    }

    private void fail(String value) {
        HardwareParameter parameter = current();
        failed.add(parameter);
        log().warn("[HardwareInit.fail] " + parameter.label + " FAILED: " + value);
        bus.post(new HardwareEvent.ParameterFailed(parameter, index + 1, parameters.size(), value));
        next();
    }

    private void finish() {
        running = false;
        timer.cancel(TIMER_RETRY);
        timer.cancel(TIMER_DEADLINE);
        lightOff();

        pauseDetection();
        disableScanners();
        // Failures of non-blocking parameters are counted but do not make the result NOT READY.
        boolean allBlockingPass = true;
        for (HardwareParameter p : failed) {
            if (p.blocking) {
                allBlockingPass = false;
                break;
            }
        }
        log().info("[HardwareInit.finish] hardware init finished — "
                + (allBlockingPass ? "READY" : "NOT READY") + ", " + failed.size() + " failed");
        bus.post(new HardwareEvent.InitCompleted(allBlockingPass, new ArrayList<>(failed)));
    }

    private HardwareParameter current() {
        // Clamps index into range, so index -1 yields the first parameter; it is only reached
        // during a run, which needs a non-empty list.
        return parameters.get(Math.max(0, Math.min(index, parameters.size() - 1)));
    }

    private static AlgorithmLog log() {
        return AlgorithmLog.Holder.get();
    }
}
