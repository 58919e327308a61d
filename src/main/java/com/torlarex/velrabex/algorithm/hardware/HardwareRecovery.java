package com.torlarex.velrabex.algorithm.hardware;

import com.torlarex.velrabex.algorithm.AlgorithmLog;
import com.torlarex.velrabex.algorithm.Clock;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.algorithm.port.ScopedTimerPort;
import com.torlarex.velrabex.algorithm.port.TimerPort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.HardwareParameter;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rechecks the blocking parameters that failed hardware init, after a delay, until they recover.
 *
 * <p>
 * Action parameters move the machine, so a failed one is only reported and never rechecked; the
 * operator has to run the hardware check again. Readable parameters are rechecked one at a time,
 * never while a deposit is running, with a delay that starts at {@link #FIRST_RECHECK_MILLIS} and
 * doubles up to {@link #MAX_RECHECK_MILLIS}.
 */
public final class HardwareRecovery implements EventBus.Listener {

    /** First recheck after init finishes, then doubling, capped. */
    static final long FIRST_RECHECK_MILLIS   = 30_000;
    /** Slowest the loop ever gets. */
    static final long   MAX_RECHECK_MILLIS    = 5 * 60_000;
    /** How long to wait while a deposit or a recheck is running before looking again. */
    static final long   BUSY_RETRY_MILLIS     = 5_000;

    /**
     * Token of the per-read deadline; only one read is outstanding at a time, so one fixed token
     * is enough.
     */
    static final String TIMER_DEADLINE = "recovery:deadline";
    /**
     * Token of the recheck loop; scheduling it again replaces nothing unless the timer port does
     * so, so ticks may overlap and tick() must tolerate a spurious call.
     */
    static final String TIMER_TICK     = "recovery:tick";

    private final EventBus bus;
    private final HardwarePort port;
    private final TimerPort       timer;
    private final Clock clock;

    /**
     * Everything that failed, and is still unresolved.
     *  One entry per parameter.
     */
    private final Map<String, Fault> faults = new LinkedHashMap<>();

    /** Set while init runs; failures reported outside it are ignored. */
    private boolean         initRunning;
    private boolean                 depositRunning;
    /**
     * The fault whose read is outstanding, or null; while set, no other recheck starts and only a
     * report for its id is accepted.
     */
    private Fault                  awaiting;

    public HardwareRecovery(
            final EventBus bus,
            final HardwarePort port,
            final TimerPort       timer,
            final Clock clock) {
        this.bus  = bus;
        this.port = port;
        // Every timer goes through the scoped port, so cancelAll() on a new init touches only this
        // class's timers.
        this.timer = new ScopedTimerPort(timer);
        this.clock    = clock == null ? Clock.SYSTEM : clock;
        bus.subscribe(this);
    }

    public List<HardwareParameter> outstanding() {
        List<HardwareParameter> out = new ArrayList<>();
        for (Fault f : faults.values()) out.add(f.parameter);
        return out;
    }

    @Override
    public void onEvent(final Event event) {
        if (event instanceof HardwareEvent.InitStarted) {
            initRunning = true;
            // A new init discards all rechecks in flight, including a pending deadline, so an old
            // answer cannot clear a fault from this run.
            timer.cancelAll();
            faults.clear();
            awaiting = null;
            return;
        }

        if (event instanceof HardwareEvent.ParameterFailed) {
            // Failures outside init are ignored, so a parameter that fails again later is never
            // added here.
            if (!initRunning) return;
            HardwareParameter parameter = ((HardwareEvent.ParameterFailed) event).parameter;
            // Only blocking parameters are tracked; action faults among them are reported but not rechecked.
            if (parameter.blocking) {
                // A repeated failure of the same id during one init replaces its entry and resets
                // its attempts and backoff.
                faults.put(parameter.id, new Fault(parameter, clock.nowMillis() + FIRST_RECHECK_MILLIS));
            }
            return;
        }

        if (event instanceof HardwareEvent.InitCompleted) {
            initRunning = false;
            onInitCompleted();
            return;
        }

        if (event instanceof InputEvent.DepositStarted) {
            depositRunning = true;
            return;
        }
        if (event instanceof OutputEvent.DepositEnded) {
            depositRunning = false;
            return;
        }

        if (event instanceof HardwareEvent.ParameterReported) {
            HardwareEvent.ParameterReported reported = (HardwareEvent.ParameterReported) event;
            // Only a report for the parameter being rechecked answers it.
            if (awaiting == null || !awaiting.parameter.id.equals(reported.parameterId)) return;
            timer.cancel(TIMER_DEADLINE);
            answered(awaiting, reported.ok, reported.value);
            return;
        }

        if (event instanceof InputEvent.TimerFired) {
            String id = ((InputEvent.TimerFired) event).token;
            // A deadline that fires after the report arrived finds awaiting null and does nothing.
            if (TIMER_DEADLINE.equals(id) && awaiting != null) {
                answered(awaiting, false, "no answer within " + awaiting.parameter.timeoutMillis + " ms");
                return;
            }
            if (TIMER_TICK.equals(id)) tick();
        }
    }

    /**
     * Init finished.
     *  Whatever is still faulted is checked from the
     *  delay on.
     */
    private void onInitCompleted() {
        if (faults.isEmpty()) {
            // Posted even with no faults, so listeners learn the startup check passed.
            publish();
            return;
        }
        // Action faults never recover by themselves. Say so plainly so the operator knows what needs help.
        for (Fault f : faults.values()) {
            if (f.parameter.isAction()) {
                log().warn("[HardwareRecovery.onInitCompleted] " + f.parameter.label
                                + " failed — it moves the machine, so it is not rechecked automatically; run the hardware check again");
            }
        }
        List<HardwareParameter> readable = rechecking();
        if (!readable.isEmpty()) {
            log().info("[HardwareRecovery.onInitCompleted] rechecking " + labels(readable)
                            + " from " + (FIRST_RECHECK_MILLIS / 1000) + " s on, until they pass");
            // The first tick comes FIRST_RECHECK_MILLIS after init completes, while each fault's
            // nextCheckAt was set when it failed; tick() waits out any gap.
            timer.schedule(TIMER_TICK, FIRST_RECHECK_MILLIS);
        }
        publish();
    }

    /**
     * One recheck.
     *
     * <p>
     * Calls nothing in {@code port} but {@link HardwarePort#read}.
     */
    private void tick() {
        // A tick left over from before a new init does nothing; onInitCompleted schedules afresh.
        if (initRunning) return;

        // Busy with a deposit or another recheck: look again soon.
        if (depositRunning || awaiting != null) {
            timer.schedule(TIMER_TICK, BUSY_RETRY_MILLIS);
            return;
        }

        // The most overdue readable fault, one at a time.
        Fault due = null;
        for (Fault f : faults.values()) {
            if (f.parameter.isAction()) continue;
            // Strictly earlier wins, so among equal times the first inserted fault is chosen.
            if (due != null && f.nextCheckAt >= due.nextCheckAt) continue;
            due = f;
        }
        // Only action faults are left; the loop stops until the next init.
        if (due == null) return;

        long now = clock.nowMillis();
        if (due.nextCheckAt > now) {
            timer.schedule(TIMER_TICK, due.nextCheckAt - now);
            return;
        }

        // Set before the read, because a port may post its report synchronously from inside
        // read().
        awaiting = due;
        due.attempts++;
        log().info("[HardwareRecovery.tick] rechecking " + due.parameter.label
                        + " (attempt " + due.attempts + ")");
        // The deadline is armed before read() so a synchronous answer can cancel it.
        timer.schedule(TIMER_DEADLINE, due.parameter.timeoutMillis);
        try {
            port.read(due.parameter.id);
        } catch (Throwable t) {
            // A port that throws instead of reporting must still take the failure path,
            // or `awaiting` would stay set and nothing would recheck again.
            timer.cancel(TIMER_DEADLINE);
            answered(due, false, "read failed: " + t);
        }
    }

    /**
     * The read came back — or did not, which is the same thing from here.
     * @param detail what came back, or why nothing did; may be {@code null}.
     */
    private void answered(final Fault fault, final boolean ok, String detail) {
        awaiting = null;
        if (ok) {
            faults.remove(fault.parameter.id);
            log().info("[HardwareRecovery.answered] " + fault.parameter.label + " recovered after "
                            + fault.attempts + " recheck(s)" + (detail != null ? ": " + detail : ""));
            bus.post(new HardwareEvent.ParameterRecovered(fault.parameter, detail));
            publish();
        } else {
            // Doubling starts from FIRST_RECHECK_MILLIS, so the first failed recheck waits 60 s,
            // then 120 s, 240 s, then 300 s from then on.
            fault.backoffMillis = Math.min(MAX_RECHECK_MILLIS, fault.backoffMillis * 2);
            fault.nextCheckAt   = clock.nowMillis() + fault.backoffMillis;
            log().info("[HardwareRecovery.answered] " + fault.parameter.label + " still failing"
                            + (detail != null ? ": " + detail : "") + " — next recheck in "
                            + (fault.backoffMillis / 1000) + " s");
        }
        // A short tick picks the next due fault; tick() then reschedules for the exact wait if
        // none is due yet.
        if (!rechecking().isEmpty()) timer.schedule(TIMER_TICK, 1_000);
    }

    private List<HardwareParameter> rechecking() {
        List<HardwareParameter> out = new ArrayList<>();
        for (Fault f : faults.values()) if (!f.parameter.isAction()) out.add(f.parameter);
        return out;
    }

    private void publish() {
        // Sends both lists so listeners can tell faults that are being rechecked from ones needing
        // the operator.
        bus.post(new HardwareEvent.StartupFaultsChanged(outstanding(), rechecking()));
    }

    private static String labels(final List<HardwareParameter> parameters) {
        StringBuilder out = new StringBuilder();
        for (HardwareParameter parameter : parameters) {
            if (out.length() > 0) out.append(", ");
            out.append(parameter.label);
        }
        return out.toString();
    }

    private static AlgorithmLog log() { return AlgorithmLog.Holder.get(); }

    private static final class Fault {
        final HardwareParameter parameter;
        /** Millis on {@link Clock}. */
        long nextCheckAt;
        long backoffMillis = FIRST_RECHECK_MILLIS;
        int  attempts;

        Fault(final HardwareParameter parameter, final long nextCheckAt) {
            this.parameter  = parameter;
            this.nextCheckAt = nextCheckAt;
        }
    }

}
