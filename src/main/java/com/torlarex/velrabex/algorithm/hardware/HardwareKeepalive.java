package com.torlarex.velrabex.algorithm.hardware;

import com.torlarex.velrabex.algorithm.AlgorithmLog;
import com.torlarex.velrabex.algorithm.Clock;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.algorithm.port.TimerPort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.KeepaliveCheck;
import com.torlarex.velrabex.events.ReadinessItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps asking the hardware port for the keepalive checks and publishes
 * which of them are still answering. Each tick asks the most overdue row.
 * While a hardware init runs the ticks pause; results reported by the init
 * are taken over as answers, and InitCompleted resumes the ticks.
 */
public final class HardwareKeepalive implements EventBus.Listener {

    private static final String TIMER_TICK = "keepalive:tick";

    /** How often the queue is re-examined. */
    private static final long TICK_MILLIS = 1000L;

    private final EventBus bus;
    private final HardwarePort port;
    private final TimerPort timer;
    private final Clock clock;
    private final List<KeepaliveCheck> checks;

    /**
     * Insertion order follows the checks list, which decides ties in mostOverdue and the order of
     * items(). A duplicate id keeps only the later check's state, while checks.size() still counts
     * both.
     */
    private final Map<String, State> states = new LinkedHashMap<String, State>();
    private boolean running;
    private boolean pausedByInit;
    /**
     * Starts below any possible count so the first publishIfChanged always posts, even when
     * nothing is alive.
     */
    private int lastAliveCount = -1;

    private static final class State {
        final KeepaliveCheck check;
        /** Answer pending. */
        boolean waiting;
        long lastAskedMillis;
        long lastAnswerMillis;
        boolean ok = true;
        String value;
        /** Answered by a result of the current init run. */
        boolean adoptedThisRun;

        State(KeepaliveCheck check) {
            this.check = check;
        }

        /** Due once a pending answer is older than the stale window, or
         *  when never asked or the interval since the last ask has passed. */
        boolean due(long now) {
            // While waiting, a row is asked again only once the stale window has passed since the
            // ask, so one lost answer does not stop polling. Otherwise a never-asked row
            // (lastAskedMillis 0) is due at once.
            return waiting
                    ? now - lastAskedMillis >= check.staleMillis
                    : lastAskedMillis == 0L || now - lastAskedMillis >= check.intervalMillis;
        }

        boolean alive(long now) {
            if (lastAnswerMillis == 0L) {
                return false;
            }
            // Strictly greater, so an answer exactly staleMillis old still counts as alive.
            if (now - lastAnswerMillis > check.staleMillis) {
                return false;
            }
            return ok;
        }

        /** Why a row is or is not alive: never answered, silent for how
         *  long, or the last reported value. */
        String detail(long now) {
            if (lastAnswerMillis == 0L) {
                return "no answer yet";
            }
            long quiet = now - lastAnswerMillis;
            if (quiet > check.staleMillis) {
                // Whole seconds, truncated: 15 999 ms of silence shows as "15 s".
                return "silent for " + (quiet / 1000) + " s";
            }
            if (!ok) {
                return value != null ? value : "reported not ok";
            }
            // May be null for a row that is ok but reported no value.
            return value;
        }
    }

    public HardwareKeepalive(EventBus bus, HardwarePort port, TimerPort timer,
                             Clock clock, List<KeepaliveCheck> checks) {
        this.bus = bus;
        this.port = port;
        this.timer = timer;
        this.clock = clock;
        // Copied so later changes to the caller's list do not change what is watched.
        this.checks = new ArrayList<KeepaliveCheck>(checks);
        for (KeepaliveCheck check : this.checks) {
            states.put(check.id, new State(check));
        }
        // Subscribed from construction, so init results are adopted even before start().
        bus.subscribe(this);
    }

    public boolean isRunning() {
        return running && !pausedByInit;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        log().info("[HardwareKeepalive.start] watching " + checks.size() + " checks");
        // During an init the first tick is left to InitCompleted.
        if (!pausedByInit) {
            tick();
        }
    }

    /** Stop watching. Does not forget the last answers. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        timer.cancel(TIMER_TICK);
        log().info("[HardwareKeepalive.stop] stopped");
    }

    @Override
    public void onEvent(Event e) {
        // An init is running: pause the tick and forget which rows the
        // previous init answered.
        if (e instanceof HardwareEvent.InitStarted) {
            pausedByInit = true;
            // Cancelling here and rescheduling only in tick() means no tick can fire mid-init.
            timer.cancel(TIMER_TICK);
            for (State s : states.values()) {
                s.adoptedThisRun = false;
            }
            return;
        }
        // Init results are taken over as answers, before the isRunning gate.
        else if (e instanceof HardwareEvent.ParameterOk) {
            HardwareEvent.ParameterOk ok = (HardwareEvent.ParameterOk) e;
            adopt(ok.parameter.id, true, ok.value);
            return;
        }
        else if (e instanceof HardwareEvent.ParameterFailed) {
            HardwareEvent.ParameterFailed failed = (HardwareEvent.ParameterFailed) e;
            adopt(failed.parameter.id, false, failed.reason);
            return;
        }
        else if (e instanceof HardwareEvent.InitCompleted) {
            pausedByInit = false;
            long now = clock.nowMillis();
            // Rows answered by this init count as answered now.
            for (State s : states.values()) {
                if (s.adoptedThisRun) {
                    // Staleness of adopted rows counts from the end of the init, not from when
                    // each result arrived. A long init therefore does not make them stale at once.
                    s.lastAnswerMillis = now;
                }
            }
            // InitCompleted also starts watching if it was never started or was stopped.
            if (!running) {
                start();
            } else {
                tick();
            }
            return;
        }
        else if (!isRunning()) {
            return;
        }
        // Answer to a tick's read; only taken while the row is waiting for it.
        else if (e instanceof HardwareEvent.ParameterReported) {
            HardwareEvent.ParameterReported r = (HardwareEvent.ParameterReported) e;
            State state = states.get(r.parameterId);
            // Reports nobody asked for, or that arrive after a stale retry already replaced the
            // ask, change nothing.
            if (state != null && state.waiting) {
                state.waiting = false;
                long now = clock.nowMillis();
                state.lastAnswerMillis = now;
                state.ok = r.ok;
                state.value = r.value;
                if (state.check.reading) {
                    bus.post(new HardwareEvent.LiveReading(state.check, r.ok, r.value, now));
                }
                publishIfChanged();
            }
        }
        else if (e instanceof InputEvent.TimerFired
                && TIMER_TICK.equals(((InputEvent.TimerFired) e).token)) {
            tick();
        }
    }

    /** Takes an init result for a watched row as a fresh answer. */
    private void adopt(String parameterId, boolean ok, String value) {
        State state = states.get(parameterId);
        if (state == null) {
            return;
        }
        state.waiting = false;
        // Setting the ask time as well keeps an adopted row from being due until its interval has
        // passed.
        state.lastAskedMillis = clock.nowMillis();
        state.lastAnswerMillis = state.lastAskedMillis;
        state.ok = ok;
        state.value = value;
        state.adoptedThisRun = true;
        if (state.check.reading) {
            bus.post(new HardwareEvent.LiveReading(
                    state.check, ok, value, state.lastAnswerMillis));
        }
    }

    public List<ReadinessItem> items() {
        long now = clock.nowMillis();
        List<ReadinessItem> out = new ArrayList<ReadinessItem>();
        for (State s : states.values()) {
            out.add(new ReadinessItem(s.check.id, s.check.label,
                    s.alive(now), s.detail(now)));
        }
        return out;
    }

    public boolean isAllCriticalAlive() {
        long now = clock.nowMillis();
        for (State s : states.values()) {
            if (s.check.critical && !s.alive(now)) {
                return false;
            }
        }
        return true;
    }

    private void tick() {
        long now = clock.nowMillis();
        // Ask the row whose interval is most overdue. Equal deficits break
        // in list order.
        State target = mostOverdue(now);
        if (target != null) {
            // Marked waiting before the read so an answer posted synchronously from inside read()
            // passes the waiting check.
            target.waiting = true;
            target.lastAskedMillis = now;
            try {
                port.read(target.check.id);
            } catch (Throwable t) {
                // The read call itself broke: record the row as not ok.
                target.waiting = false;
                target.ok = false;
                target.value = "read failed: " + t;
                // A failed call counts as an answer with ok false, so the row shows not alive with
                // the exception text. It is asked again after its normal interval.
                target.lastAnswerMillis = now;
                log().warn("[HardwareKeepalive.tick] " + target.check.id
                        + " read failed: " + t);
            }
        }
        publishIfChanged();
        // Rescheduled on every tick, whether or not a row was due, so the queue is re-examined
        // each TICK_MILLIS.
        timer.schedule(TIMER_TICK, TICK_MILLIS);
    }

    private State mostOverdue(long now) {
        State best = null;
        long bestScore = 0L;
        for (State s : states.values()) {
            if (!s.due(now)) {
                continue;
            }
            long score = s.lastAskedMillis == 0L
                    ? Long.MAX_VALUE - states.size()   // rows never asked, in order
                    : now - s.lastAskedMillis - s.check.intervalMillis;
            // Strict > keeps the earlier row on a tie. The best == null test lets a first due row
            // with a negative score be picked.
            if (best == null || score > bestScore) {
                best = s;
                bestScore = score;
            }
        }
        return best;
    }

    private void publishIfChanged() {
        List<ReadinessItem> items = items();
        int alive = 0;
        for (ReadinessItem it : items) {
            if (it.ready) alive++;
        }
        // Only the count is compared: a different set of silent rows with the same count posts
        // nothing.
        if (alive == lastAliveCount) {
            return;
        }
        // The first publish is logged at info; later, silent rows are a warning.
        boolean firstRun = lastAliveCount < 0;
        lastAliveCount = alive;
        boolean all = alive == items.size();
        String critical = silentLabels(items, true);
        String info = "[HardwareKeepalive.publishIfChanged] " + alive + "/" + items.size()
                + (all ? " — everything answering" : " — silent: " + silentLabels(items, false));
        if (!all && !firstRun) {
            log().warn(info);
        } else {
            log().info(info);
        }
        bus.post(new HardwareEvent.KeepaliveChanged(
                all, critical == null, alive, items.size(), items, critical));
    }

    /** Labels of the rows not answering, comma separated, or null if none;
     *  criticalOnly limits them to critical checks. */
    private String silentLabels(List<ReadinessItem> items, boolean criticalOnly) {
        StringBuilder sb = new StringBuilder();
        for (ReadinessItem it : items) {
            if (it.ready) {
                continue;
            }
            if (criticalOnly) {
                State s = states.get(it.id);
                if (s == null || !s.check.critical) {
                    continue;
                }
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(it.label);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static AlgorithmLog log() {
        return AlgorithmLog.Holder.get();
    }
}
