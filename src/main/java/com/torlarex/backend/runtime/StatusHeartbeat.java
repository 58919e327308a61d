package com.torlarex.backend.runtime;

import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.MachineStatusReport;
import com.torlarex.backend.api.SessionExpiredException;
import com.torlarex.backend.api.StatusReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Sends the machine's status snapshot to every backend.
 *
 * Two tempos: a slow periodic tick and a fast debounced send triggered
 * when something changes, so a change shows up in seconds.
 */
public final class StatusHeartbeat {

    /** Periodic tick. */
    public static final long PERIOD_SECONDS = 300;

    /** Debounce for event-driven sends: a burst of changes yields one message. */
    static final long DEBOUNCE_MILLIS = 3000;

    private final Supplier<ActiveBackends> backends;
    private final Supplier<MachineSession> session;
    private final OutboxDrainer.SessionRenewal renewal;
    private final Supplier<MachineStatusReport> snapshot;
    private final Consumer<String> log;

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> pending;

    public StatusHeartbeat(Supplier<ActiveBackends> backends, Supplier<MachineSession> session,
                           OutboxDrainer.SessionRenewal renewal,
                           Supplier<MachineStatusReport> snapshot, Consumer<String> log) {
        this.backends = backends;
        this.session = session;
        this.renewal = renewal;
        this.snapshot = snapshot;
        this.log = log;
    }

    /**
     * Idempotent: a second start while running keeps the existing executor, so the periodic tick
     * is never scheduled twice.
     */
    public synchronized void start() {
        if (executor != null) return;
        // A daemon thread, so a heartbeat still queued never keeps the JVM alive on exit.
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "status-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, a slow send pushes the next tick back rather than letting ticks pile
        // up; the first tick comes one full period (300 s) after start.
        executor.scheduleWithFixedDelay(this::sendQuietly, PERIOD_SECONDS,
                PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * shutdownNow also cancels a pending debounced send. After stop, poke is a no-op until start
     * is called again.
     */
    public synchronized void stop() {
        if (executor != null) executor.shutdownNow();
        executor = null;
        pending = null;
    }

    /** Something changed: send soon, once, however many changes pile up. */
    public synchronized void poke() {
        // Pokes before start or after stop are dropped rather than scheduled on a dead executor.
        if (executor == null || executor.isShutdown()) return;
        // A send already waiting absorbs this poke: ten changes within 3000 ms produce one
        // message.
        if (pending != null && !pending.isDone()) return;
        pending = executor.schedule(this::sendQuietly,
                DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void sendQuietly() {
        try {
            sendNow();
        } catch (Throwable t) {
            // Must never throw out of the scheduled executor (it would
            // cancel the periodic tick).
            log.accept("[StatusHeartbeat.sendQuietly] " + t);
        }
    }

    /**
     * Send the snapshot to every backend: primary and each mirror.
     * Returns how many backends took it. A backend that fails is logged,
     * not retried — the next tick (or the next change) carries a fresher
     * snapshot anyway.
     */
    public int sendNow() {
        ActiveBackends active = backends.get();
        MachineSession current = session.get();
        // Without a backend set or a session there is nothing to address; this counts as zero
        // sent, not an error.
        if (active == null || current == null) return 0;
        // One snapshot is taken for all backends, so primary and mirrors receive the same report.
        MachineStatusReport report = snapshot.get();
        int sent = 0;
        List<Backend> targets = new java.util.ArrayList<>();
        targets.add(active.primary);
        targets.addAll(active.mirrors);
        for (Backend backend : targets) {
            StatusReporter reporter = backend.status();
            // A backend without a status reporter is skipped and not counted.
            if (reporter == null) continue;
            try {
                try {
                    reporter.report(current, report);
                } catch (SessionExpiredException expired) {
                    // Without a renewal hook, the expiry falls through to the outer catch and is
                    // logged like any other failure.
                    if (renewal == null) throw expired;
                    log.accept("[StatusHeartbeat.sendNow] " + backend.key()
                            + " rejected the session — logging in again");
                    // The renewed session replaces current for the remaining backends too, so
                    // later targets do not each hit the same expiry.
                    current = renewal.renew();
                    // Retried once only; a second failure, including another expiry, reaches the
                    // outer catch.
                    reporter.report(current, report);
                }
                sent++;
            } catch (com.torlarex.backend.api.BackendException | RuntimeException e) {
                log.accept("[StatusHeartbeat.sendNow] " + backend.key()
                        + " did not take " + report + ": "
                        + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }
        if (sent > 0) {
            log.accept("[StatusHeartbeat.sendNow] " + report
                    + " → " + sent + " backend(s)");
        }
        return sent;
    }
}
