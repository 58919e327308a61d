package com.torlarex.backend.runtime;

import com.google.gson.Gson;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.SessionExpiredException;
import com.torlarex.backend.api.TransactionReceipt;
import com.torlarex.backend.api.TransactionReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Delivers the outbox in the background — and routes its `_unrouted` entries as
 * the active backend set becomes known.
 *
 * <p>The outbox moves opaque JSON payloads; the drainer doesn't know what a
 * report is. A <em>courier</em> does: it names a {@code kind}, decides which
 * backends can take it ({@link #targets(ActiveBackends backends, String kind)}),
 * and knows how to send it. The drainer just walks due entries and hands each
 * to its courier.
 *
 * <p>A failed delivery costs the <em>backend</em> the rest of the pass but never
 * another backend — so one down backend can't starve the others.
 *
 * <h2>The outcome taxonomy</h2>
 *
 * <ul>
 * <li>delivered → {@link Outbox#delivered};</li>
 * <li>poison (unreadable payload / unknown kind) → {@link Outbox#bury};</li>
 * <li>live failure → {@link Outbox#retryLater} under capped back-off, until
 * {@link #MAX_AGE_MILLIS} since creation (then bury).</li>
 * </ul>
 *
 * <p>An entry found {@code _unrouted} is routed on a pass once the backend set
 * is known: {@link #targets} → one {@code Outbox.enqueue} per key; zero targets
 * buries the entry.
 *
 * <p>{@link #kick()} gives an immediate pass. A failed pass logs instead of
 * throwing.
 */
public final class OutboxDrainer {

    /** Courier kind for settled transactions. */
    public static final String TRANSACTION = "transaction";
    /** The "routing undecided" sentinel, used as {@code backendKey}. */
    public static final String UNROUTED = "_unrouted";

    /** How long an entry keeps retrying before it is given up on. */
    public static final long MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000;
    /**
     * The first retry after a failure waits 30 s; backoff doubles from here.
     */
    static final long FIRST_RETRY_MILLIS = 30_000L;
    /**
     * The back-off cap: 30 min, reached after six doublings (30 s × 64 = 32 min, clipped to 30).
     */
    static final long MAX_RETRY_MILLIS = 30 * 60 * 1000L;

    /** Turns due entries of one {@code kind} into deliveries to one backend. */
    public interface Courier {
        String kind();
        /** Can this backend take this kind at all? */
        boolean takes(Backend backend);
        /** Send one entry; returns a human-readable receipt summary, or null. */
        String deliver(Backend backend, MachineSession session, String payload)
                throws BackendException;
    }

    /** This entry will never be deliverable — park it with the reason. */
    public static final class Unreadable extends BackendException {
        public Unreadable(String message) {
            super(message);
        }
    }

    /** Fetches a fresh machine session (login) after the server rejected the old one. */
    public interface SessionRenewal {
        MachineSession renew() throws BackendException;
    }

    /**
     * Buries an entry whose payload Gson cannot parse; a null report passes through to the
     * backend.
     */
    static final Courier TRANSACTIONS = new Courier() {

        @Override
        public String kind() {
            return TRANSACTION;
        }

        @Override
        public boolean takes(Backend backend) {
            // A backend without a transactions endpoint never takes this kind, so the drainer
            // buries such entries instead of retrying.
            return backend.transactions() != null;
        }

        @Override
        public String deliver(Backend backend, MachineSession session, String payload)
                throws BackendException {
            TransactionReport report;
            try {
                report = GSON.fromJson(payload, TransactionReport.class);
            } catch (RuntimeException RE) {
                // Unreadable marks the entry as poison, so the drainer buries it rather than
                // retrying.
                throw new Unreadable("unreadable report: " + RE);
            }
            TransactionReceipt receipt = backend.transactions().post(session, report);
            return receipt == null ? null : receipt.toString();
        }
    };

    private static final Gson GSON = new Gson();

    private final Outbox outbox;
    private final Supplier<ActiveBackends> backends;
    private final Supplier<MachineSession> session;
    private final SessionRenewal renewal;
    private final BooleanSupplier quiet;
    private final LongSupplier clock;
    private final Consumer<String> log;
    /**
     * Keyed by kind; a second courier with the same kind replaces the first. Insertion order is
     * kept.
     */
    private final Map<String, Courier> couriers = new LinkedHashMap<>();
    private ScheduledExecutorService executor;

    public OutboxDrainer(Outbox outbox, Supplier<ActiveBackends> backends,
                         Supplier<MachineSession> session, SessionRenewal renewal,
                         BooleanSupplier quiet, LongSupplier clock,
                         Consumer<String> log) {
        this.outbox = outbox;
        this.backends = backends;
        this.session = session;
        this.renewal = renewal;
        this.quiet = quiet;
        this.clock = clock;
        this.log = log;
        register(TRANSACTIONS);
    }

    /** Teach the drainer one more report type (registration is per kind). */
    public synchronized OutboxDrainer register(Courier courier) {
        // Replaces any courier already registered under this kind.
        couriers.put(courier.kind(), courier);
        return this;
    }

    /**
     * The active keys whose backends take {@code kind}, in stable order (primary
     * first, then mirrors). Returns null when {@code backends} is null.
     */
    public synchronized List<String> targets(ActiveBackends backends, String kind) {
        if (backends == null) {
            return null;
        }
        // An unknown kind yields an empty list, not null, so route buries the entry rather than
        // failing.
        Courier courier = couriers.get(kind);
        List<String> keys = new ArrayList<>();
        if (courier == null) {
            return keys;
        }
        List<Backend> routes = new ArrayList<>();
        routes.add(backends.primary);
        routes.addAll(backends.mirrors);
        for (Backend backend : routes) {
            // A key shared by the primary and a mirror is listed once, so route enqueues one copy
            // per key.
            if (courier.takes(backend) && !keys.contains(backend.key())) {
                keys.add(backend.key());
            }
        }
        return keys;
    }

    public void start(ScheduledExecutorService executor, long periodSeconds) {
        this.executor = executor;
        // Fixed delay, not fixed rate: a slow pass pushes the next one back instead of stacking
        // runs.
        executor.scheduleWithFixedDelay(this::safeDrain,
                periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    /** Ask for an immediate pass (any thread; ignored before {@link #start}). */
    public void kick() {
        // Read into a local once, so the null check and the execute use the same executor.
        ScheduledExecutorService executor = this.executor;
        if (executor != null && !executor.isShutdown()) {
            executor.execute(this::safeDrain);
        }
    }

    /**
     * Catches everything so an exception cannot cancel the scheduled task; a scheduled task that
     * throws is not run again.
     */
    private void safeDrain() {
        try {
            drainOnce();
        } catch (Throwable t) {
            log.accept("[OutboxDrainer.safeDrain] pass failed: " + t);
        }
    }

    /** One pass; returns how many entries were delivered. */
    public synchronized int drainOnce() throws IOException {
        ActiveBackends backends = this.backends.get();
        MachineSession session = this.session.get();
        // Without either there is nothing to route to or send with; entries stay due for a later
        // pass.
        if (backends == null || session == null) {
            return 0; // no backends or session yet
        }
        long now = clock.getAsLong();
        // Sent entries older than the retry horizon are pruned before walking due entries.
        outbox.pruneSent(now - MAX_AGE_MILLIS);
        int delivered = 0;
        Set<String> deadBackends = new HashSet<>();
        boolean renewed = false;
        for (Outbox.Entry entry : outbox.due(now)) {
            // Checked before each entry, so a pass stops between deliveries, never in the middle
            // of one.
            if (!quiet.getAsBoolean()) {
                break; // quiet gate closed mid-pass — stop between entries
            }
            // Any later entry for a backend that already failed this pass is skipped untouched,
            // keeping its schedule.
            if (deadBackends.contains(entry.backendKey)) {
                continue; // one failure per backend per pass
            }
            // Routing needs no session call; the new per-backend entries are delivered on a later
            // pass, or later in this one if due() returned them.
            if (UNROUTED.equals(entry.backendKey)) {
                route(entry, backends, now);
                continue;
            }
            Backend backend = find(backends, entry.backendKey);
            // An inactive backend is not added to deadBackends, so each of its entries gets its
            // own retry schedule.
            if (backend == null) {
                // The backend may become active again, so treat it like any
                // other transient failure.
                giveUpOrRetry(entry, "backend " + entry.backendKey
                        + " is not active on this machine", now);
                continue;
            }
            Courier courier = couriers.get(entry.kind);
            if (courier == null) {
                outbox.bury(entry, "unknown report kind " + entry.kind);
                continue;
            }
            if (!courier.takes(backend)) {
                // This backend will never take this kind.
                outbox.bury(entry, "backend " + entry.backendKey
                        + " takes no " + entry.kind);
                continue;
            }
            try {
                String summary;
                try {
                    summary = courier.deliver(backend, session, entry.payload);
                } catch (SessionExpiredException rejected) {
                    // The server rejected our session. Log in again once per pass and
                    // redeliver this entry; the next failure is the ordinary back-off below.
                    if (renewed || renewal == null) {
                        throw rejected;
                    }
                    renewed = true;
                    log.accept("[OutboxDrainer.drainOnce] " + entry.backendKey
                            + " rejected the session (" + rejected.getMessage()
                            + ") — logging in again");
                    // The renewed session replaces the local one for the rest of the pass, so
                    // later entries use it too.
                    session = renewal.renew();
                    summary = courier.deliver(backend, session, entry.payload);
                }
                outbox.delivered(entry, now);
                delivered++;
                log.accept("[OutboxDrainer.drainOnce] delivered " + entry.kind
                        + " " + entry.reportId + " to " + entry.backendKey
                        + (summary == null ? "" : ": " + summary));
            } catch (Unreadable doesNotFit) {
                outbox.bury(entry, doesNotFit.getMessage());
            } catch (BackendException | RuntimeException live) {
                deadBackends.add(entry.backendKey);
                // Uses toString when there is no message, so the stored error is never null.
                giveUpOrRetry(entry, live.getMessage() == null ? live.toString() : live.getMessage(), now);
            }
        }
        return delivered;
    }

    private void giveUpOrRetry(Outbox.Entry entry, String error, long now)
            throws IOException {
        // Age counts from creation, not from the last attempt: after 7 days the entry is buried on
        // its next failure regardless of its attempt count.
        if (now - entry.createdAt > MAX_AGE_MILLIS) {
            log.accept("[OutboxDrainer.giveUpOrRetry] giving up on " + entry
                    + " after " + (entry.attempts + 1) + " attempts: " + error);
            outbox.bury(entry, error);
        } else {
            // Example: with attempts = 2, the next try is 120 s out (30 s doubled twice).
            long nextAt = now + backoff(entry.attempts);
            log.accept("[OutboxDrainer.giveUpOrRetry] " + entry + " failed: " + error
                    + " — next try in " + ((nextAt - now) / 1000) + " s");
            outbox.retryLater(entry, error, nextAt);
        }
    }

    /**
     * Decide where an undecided entry goes — one {@code Outbox.enqueue} per
     * matching active backend, under the same kind and payload; then the entry
     * itself is completed. With zero targets the entry is buried instead.
     */
    private void route(Outbox.Entry entry, ActiveBackends backends, long now)
            throws IOException {
        List<String> targets = targets(backends, entry.kind);
        for (String key : targets) {
            // Keeps the original createdAt, so routed copies share the 7-day horizon of the
            // undecided entry.
            outbox.enqueue(key, entry.kind, entry.reportId, entry.payload, entry.createdAt);
        }
        log.accept("[OutboxDrainer.route] " + entry.kind + " " + entry.reportId
                + " routed to " + targets);
        if (targets.isEmpty()) {
            // Buried rather than retried: an empty list means no active backend takes the kind
            // right now.
            outbox.bury(entry, "no active backend takes " + entry.kind);
        } else {
            outbox.complete(entry);
        }
    }

    /** 30 s doubling per attempt, capped at 30 min. */
    static long backoff(int attempts) {
        long delay = FIRST_RETRY_MILLIS;
        // The loop stops once the cap is reached, so a large attempts count cannot overflow delay.
        for (int i = 0; i < attempts && delay < MAX_RETRY_MILLIS; i++) {
            delay *= 2;
        }
        return Math.min(delay, MAX_RETRY_MILLIS);
    }

    private static Backend find(ActiveBackends backends, String key) {
        // The primary is searched first, so it wins if a mirror has the same key.
        List<Backend> all = new ArrayList<>();
        all.add(backends.primary);
        all.addAll(backends.mirrors);
        for (Backend backend : all) {
            if (backend.key().equals(key)) {
                return backend;
            }
        }
        return null;
    }
}
