package com.torlarex.portal.dm;

import com.google.gson.Gson;
import com.torlarex.portal.dm.DmModeHolder.Mode;
import com.torlarex.portal.dm.offline.DmOfflineStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Decides whether a scanned code may be accepted.
 *
 * <p>{@link #decide} reserves the container at the backend under a fresh depositId and turns
 * the answer into an accept or a reject. While the backend is switched off every code is
 * rejected without a backend call.
 *
 * <p>An accepted reservation stays open until {@link #accepted} (queues the commit) or
 * {@link #aborted} / {@link #sessionEnded} (queue the release, {@link CommitQueue}).
 *
 * <p><b>Offline fallback.</b> When the backend does not answer in time, the call fails or it
 * answers 429 or 5xx, the decision comes from the offline store ({@link DmOfflineStore}).
 * An offline acceptance is stored for upload by {@link #accepted}; an aborted offline decision
 * releases nothing upstream. A late reserve OK after a timeout marks the offline decision so
 * that it is closed online instead.
 */
public final class DmDecider {

    /** `reason` when the backend gave no usable answer and no offline decision was made. */
    public static final String UNAVAILABLE = "UNAVAILABLE";

    /** `reason` on a reject while the backend is off — no backend call is made. */
    public static final String BACKEND_OFF = "BACKEND_OFF";

    /** Default wait for the backend's reserve answer. */
    public static final long DEADLINE_MILLIS = 1500L;

    /* State of an offline decision per depositId, written only under the `open` lock. */

    /** Accepted offline, not booked yet. */
    static final String PENDING = "PENDING";

    /** Booked by {@link #accepted}. */
    static final String BOOKED = "BOOKED";

    /** Rejected offline, aborted or ended with the session. */
    static final String ENDED = "ENDED";

    /** Bound for the LRU maps below. */
    static final int SHADOW_MEMORY = 64;

    /** Whether the backend is switched on. */
    private final BooleanSupplier active;

    private final DmClient client;
    private final CommitQueue queue;
    private final Supplier<String> newDepositId;
    private final long deadlineMillis;
    private final Consumer<String> log;

    /** null = no mode holder; the configured mode is only read here. */
    private final DmModeHolder modes;

    /** Offline store; may return null. */
    private final Supplier<DmOfflineStore> offlineStore;

    /** Clock in millis used for the offline decisions. */
    private final LongSupplier serverMillis;

    /** Machine time for the offline metadata. */
    private final Supplier<String> machineTime;

    /**
     * sessionKey to the open decision (depositId, product, offline decision). Closed by
     * {@link #accepted} (commit) or {@link #aborted} (release).
     */
    private final Map<String, Open> open = new LinkedHashMap<>();

    /**
     * sessionKey to a decision already released by {@link #aborted}. A late {@link #accepted}
     * under this key still commits it. Bounded LRU, like {@link #offlineOutcome}.
     */
    @SuppressWarnings("serial")
    private final Map<String, Open> released = new LinkedHashMap<String, Open>(16, 0.75f, false) {
        // With insertion order (accessOrder false), the entry that is evicted is the one inserted
        // earliest, not the one least recently read.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Open> eldest) {
            return size() > SHADOW_MEMORY;
        }
    };

    /**
     * depositId to the state of its offline decision ({@link #PENDING}, {@link #BOOKED} or
     * {@link #ENDED}) — read by a late reserve answer. Bounded like {@link #released}.
     */
    @SuppressWarnings("serial")
    private final Map<String, String> offlineOutcome = new LinkedHashMap<String, String>(16, 0.75f, false) {
        // Once a depositId is evicted, a late answer for it reads null, which is handled like
        // ENDED: the reservation is released, or forgotten when the answer was not OK.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > SHADOW_MEMORY;
        }
    };

    /**
     * @param modes       configured mode holder; may be null
     * @param operational whether the backend is switched on
     * @param client      backend operations
     * @param queue       deferred commit/release
     * @param newDepositId source of the per-deposit id
     * @param deadlineMillis maximum wait for the backend answer
     * @param offlineStore offline store (may return null)
     * @param serverMillis clock in millis
     * @param machineTime machine time for the offline metadata; null derives it from serverMillis
     */
    public DmDecider(final DmModeHolder modes, final BooleanSupplier operational,
                     final DmClient client, final CommitQueue queue,
                     final Supplier<String> newDepositId, final long deadlineMillis,
                     final Supplier<DmOfflineStore> offlineStore, final LongSupplier serverMillis,
                     final Supplier<String> machineTime, final Consumer<String> log) {
        this.modes = modes;
        this.active = operational;
        this.client = client;
        this.queue = queue;
        this.newDepositId = newDepositId;
        this.deadlineMillis = deadlineMillis;
        this.offlineStore = offlineStore;
        this.serverMillis = serverMillis;
        // When machineTime is null it falls back to serverMillis in ISO-8601 form, e.g. 0 gives
        // 1970-01-01T00:00:00Z.
        this.machineTime = machineTime != null ? machineTime
                : () -> Instant.ofEpochMilli(serverMillis.getAsLong()).toString();
        this.log = log;
    }

    /** Constructor without an offline store. */
    public DmDecider(final DmModeHolder modes, final BooleanSupplier operational,
                     final DmClient client, final CommitQueue queue,
                     final Supplier<String> newDepositId, final long deadlineMillis,
                     final Consumer<String> log) {
        this(modes, operational, client, queue, newDepositId, deadlineMillis,
                () -> null, () -> System.currentTimeMillis(), null, log);
    }

    /** Whether the backend is switched on, i.e. whether {@link #decide} asks it. */
    public boolean active() {
        return active.getAsBoolean();
    }

    /** The configured mode; null without a mode holder. */
    public DmModeHolder.Mode configuredMode() {
        final DmModeHolder holder = this.modes;
        return holder == null ? null : holder.configured();
    }

    /**
     * Answers whether the code may be accepted. Blocks on the backend up to the deadline.
     */
    public Decision decide(final String sessionKey) {
        if (!active.getAsBoolean()) {
            log(sessionKey, null, "REJECT", BACKEND_OFF, 0L);
            return new Decision(Kind.REJECT, Mode.CLOUD, BACKEND_OFF, null, null);
        }
        return cloud(sessionKey);
    }

    /** The product of the open decision for the session, or null. */
    public DmProduct product(final String sessionKey) {
        synchronized (open) {
            final Open decided = open.get(sessionKey);
            return decided == null ? null : decided.product;
        }
    }

    /**
     * The container was taken: closes the decision and queues the commit with order and item.
     * A decision already released by {@link #aborted} is committed all the same (late commit).
     * An offline decision is stored for upload instead, unless a late reserve OK arrived for it.
     */
    public void accepted(final String sessionKey, final String orderId, final String item) {
        if (sessionKey == null || sessionKey.isEmpty()) {
            return;
        }
        Open decided;
        final String depositId;
        final boolean lateCommit;
        synchronized (open) {
            // The open entry is checked first; released is consulted only when there is no open
            // entry, which makes a commit after an abort possible.
            decided = open.remove(sessionKey);
            lateCommit = decided == null;
            if (lateCommit) {
                decided = released.remove(sessionKey);
            }
            depositId = decided == null ? null : decided.depositId;
            if (decided != null && decided.offline()) {
                // BOOKED is set under the lock so that a late reserve OK arriving afterwards does
                // not mark this decision as lateReserved.
                offlineOutcome.put(decided.depositId, BOOKED);
            }
        }
        // A late reserve OK switches an offline decision to an online commit under the same
        // depositId.
        if (decided != null && decided.offline() && !decided.lateReserved) {
            acceptOffline(sessionKey, decided, orderId, item);
            return;
        }
        if (depositId != null) {
            queue.commit(sessionKey, depositId, orderId, item);
            log.accept("[DmDecider.accepted] commit queued code#" + hash(sessionKey)
                    + " depositId=" + depositId + " order=" + orderId + " item=" + item
                    + (lateCommit ? " (booked as taken after its release: late commit)" : ""));
        }
    }

    /**
     * The session ended without taking the container: closes the decision and queues the
     * release with the given reason. The decision is kept in {@link #released} for a late
     * {@link #accepted}.
     */
    public void aborted(final String sessionKey, final String reason) {
        if (sessionKey == null || sessionKey.isEmpty()) {
            return;
        }
        final Open decided;
        synchronized (open) {
            decided = open.remove(sessionKey);
            if (decided != null) {
                // The entry moves to released so that a late accepted can still commit it; the map
                // is bounded at SHADOW_MEMORY entries.
                released.put(sessionKey, decided);
                if (decided.offline()) {
                    offlineOutcome.put(decided.depositId, ENDED);
                }
            }
        }
        if (decided != null) {
            endOpen(sessionKey, decided, reason);
        }
    }

    /**
     * The session ended: every open decision is released with reason USER_CANCELLED and the
     * released ones are forgotten.
     */
    public void sessionEnded() {
        final Map<String, Open> scenarios;
        synchronized (open) {
            // The entries are copied and cleared under the lock, while the queue calls and logging
            // run outside it.
            scenarios = new LinkedHashMap<>(open);
            open.clear();
            // Released entries are dropped too, so an accepted call after the session has ended
            // commits nothing.
            released.clear();
            for (final Open decided : scenarios.values()) {
                if (decided.offline()) {
                    offlineOutcome.put(decided.depositId, ENDED);
                }
            }
        }
        for (final Map.Entry<String, Open> scenario : scenarios.entrySet()) {
            log.accept("[DmDecider.sessionEnded] session ended code#"
                    + hash(scenario.getKey()) + " depositId=" + scenario.getValue().depositId);
            endOpen(scenario.getKey(), scenario.getValue(), "USER_CANCELLED");
        }
    }

    /* ---------------------------------------------------------------- CLOUD */

    private Decision cloud(final String sessionKey) {
        // This check and the later open.put run under separate locks. Two concurrent decide calls
        // for one session can therefore both reserve, and the later put wins.
        synchronized (open) {
            final Open decided = open.get(sessionKey);
            if (decided != null) {
                /* a second decision for the same session must not open a new reservation */
                return new Decision(Kind.ACCEPT, Mode.CLOUD, null, decided.product, decided.depositId,
                        decided.offline());
            }
        }
        /* a code already used here offline is rejected without a reservation */
        final DmOfflineStore store = offlineStore.get();
        // usedHere is checked before a depositId is created, so a reject here leaves nothing in
        // the queue.
        if (store != null && store.usedHere(sessionKey)) {
            log(sessionKey, null, "REJECT", "ALREADY_USED (used here)", 0L);
            return new Decision(Kind.REJECT, Mode.CLOUD, "ALREADY_USED", null, null);
        }
        final String depositId = newDepositId.get();
        // The depositId is registered with the queue before the reserve call, so every return path
        // below must commit, release or forget it.
        queue.open(sessionKey, depositId);
        final CompletableFuture<DmClient.Call> reserve = client.reserve(sessionKey, depositId);
        final DmClient.Call call;
        try {
            // The wait is bounded by deadlineMillis; the reserve future itself is never cancelled,
            // so a timeout leaves the backend call running.
            call = reserve.get(deadlineMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            /* the call keeps running: its late answer is settled in lateAnswer */
            reserve.whenComplete((late, error) -> lateAnswer(sessionKey, depositId, late));
            // waitingForResponse is true here: the commit queue keeps the depositId until the late
            // answer shows whether the backend reserved it.
            return offline(sessionKey, depositId, "timeout " + deadlineMillis + " ms", true);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller; this path rejects without an offline
            // decision.
            Thread.currentThread().interrupt();
            queue.forget(depositId);
            return new Decision(Kind.REJECT, Mode.CLOUD, UNAVAILABLE, null, depositId);
        } catch (ExecutionException e) {
            // waitingForResponse is false because the call has already completed, so the depositId
            // is dropped from the queue unless an offline decision needs it.
            return offline(sessionKey, depositId, String.valueOf(e.getCause()), false);
        }
        if (!call.answered()) {
            /* transport failure, 429 or 5xx: decide offline; any other status is a reject */
            if (call.httpCode == -1 || call.httpCode == 429 || call.httpCode >= 500) {
                return offline(sessionKey, depositId, call.toString(), false);
            }
            queue.forget(depositId);
            log(sessionKey, depositId, "REJECT", UNAVAILABLE + " " + call, call.latencyMillis);
            return new Decision(Kind.REJECT, Mode.CLOUD, UNAVAILABLE, null, depositId);
        }
        final DmAnswer answer = call.answer;
        // An OK answer counts as an accept only with a product whose accepted flag is exactly
        // true; a missing flag is a reject.
        if (answer.ok() && answer.product != null && answer.product.isAccepted()) {
            synchronized (open) {
                open.put(sessionKey, new Open(depositId, answer.product));
            }
            log(sessionKey, depositId, "OK", answer.product.productId + " until "
                    + answer.reservedUntil, call.latencyMillis);
            return new Decision(Kind.ACCEPT, Mode.CLOUD, null, answer.product, depositId);
        }
        if (answer.ok()) {
            /* OK without an accepted product: the backend reserved the container, hand it back */
            queue.release(sessionKey, depositId, "OTHER");
            log(sessionKey, depositId, "REJECT", "OK without accepted product", call.latencyMillis);
            return new Decision(Kind.REJECT, Mode.CLOUD, "NO_PRODUCT_DATA", null, depositId);
        }
        queue.forget(depositId); /* a reject holds no reservation */
        // The backend reason is preferred, with result as the fallback, so the reject reason may
        // be null when both are absent.
        final String reason = answer.reason != null ? answer.reason : answer.result;
        log(sessionKey, depositId, "REJECT", reason, call.latencyMillis);
        return new Decision(Kind.REJECT, Mode.CLOUD, reason, null, depositId);
    }

    /**
     * Decision from the offline store instead of a backend answer. Records the state of the
     * offline decision under the depositId for a late reserve answer.
     *
     * @param waitingForResponse whether the reserve call is still running; only then the
     *        commit queue keeps the depositId
     */
    private Decision offline(final String sessionKey, final String depositId, final String cause,
                             final boolean waitingForResponse) {
        DmOfflineStore.Decision decided = null;
        DmOfflineStore.Versions versions = null;
        final DmOfflineStore store = offlineStore.get();
        if (store != null) {
            try {
                // Store failures are logged and treated as having no offline decision, which leads
                // to an UNAVAILABLE reject below.
                decided = store.decide(sessionKey, serverMillis.getAsLong());
                versions = store.versions();
            } catch (RuntimeException e) {
                log.accept("[DmDecider.offline] offline decision failed: " + e);
            }
        }
        if (decided != null && decided.accepted) {
            synchronized (open) {
                open.put(sessionKey, new Open(depositId, decided.product, decided, versions,
                        serverMillis.getAsLong()));
                // PENDING is written under the same lock as the Open entry, so lateAnswer sees
                // either neither of them or both.
                offlineOutcome.put(depositId, PENDING);
            }
            if (!waitingForResponse) {
                queue.forget(depositId);
            }
            log(sessionKey, depositId, "OFFLINE OK", decided.productId + " (" + cause + ")", -1L);
            return new Decision(Kind.ACCEPT, Mode.CLOUD, null, decided.product, depositId, true);
        }
        /* an offline reject and no offline decision at all both end here */
        synchronized (open) {
            offlineOutcome.put(depositId, ENDED);
        }
        if (!waitingForResponse) {
            queue.forget(depositId);
        }
        final String reason = decided == null ? UNAVAILABLE : decided.reason;
        log(sessionKey, depositId, "OFFLINE REJECT", reason + " (" + cause + ")", -1L);
        // The offline flag is true only when the store actually decided; with no store decision
        // the reject counts as online.
        return new Decision(Kind.REJECT, Mode.CLOUD, reason, null, depositId, decided != null);
    }

    /**
     * Late answer of a reserve call that ran past the deadline — {@link #decide} has already
     * answered offline.
     */
    private void lateAnswer(final String sessionKey, final String depositId, final DmClient.Call call) {
        // A null call means the future completed exceptionally; only a completed call with an OK
        // answer counts as reserved.
        final boolean ok = call != null && call.answered() && call.answer.ok();
        final String offlineState;
        synchronized (open) {
            offlineState = offlineOutcome.get(depositId);
            // Only a PENDING decision can still be switched to online closing; once BOOKED or
            // ENDED, the offline path has already settled it.
            if (ok && PENDING.equals(offlineState)) {
                /* the backend reserved after all: the decision is closed online */
                Open decided = open.get(sessionKey);
                if (decided == null) {
                    decided = released.get(sessionKey);
                }
                // The depositId check keeps a newer decision under the same sessionKey from being
                // marked by a stale late answer.
                if (decided != null && depositId.equals(decided.depositId)) {
                    decided.lateReserved = true;
                }
            }
        }
        final String latency = call == null ? "?" : String.valueOf(call.latencyMillis);
        if (!ok) {
            /* nothing reserved upstream; the depositId is kept only while an offline
               acceptance is still pending */
            if (!PENDING.equals(offlineState)) {
                queue.forget(depositId);
            }
            log.accept("[DmDecider.lateAnswer] late reserve "
                    + (call == null ? "failed" : call.toString()) + " (" + latency + " ms) code#"
                    + hash(sessionKey) + " depositId=" + depositId
                    + " offline outcome=" + offlineState
                    + (call != null && call.answered() && BOOKED.equals(offlineState)
                            ? " (the backend decides when the upload comes)" : ""));
            return;
        }
        if (PENDING.equals(offlineState)) {
            log.accept("[DmDecider.lateAnswer] late reserve OK (" + latency + " ms) code#"
                    + hash(sessionKey) + " depositId=" + depositId
                    + ", container not booked yet: commit online when it is");
        } else if (BOOKED.equals(offlineState)) {
            log.accept("[DmDecider.lateAnswer] late reserve OK (" + latency + " ms) code#"
                    + hash(sessionKey) + " depositId=" + depositId
                    + ", already booked offline: settled with the offline upload");
        } else {
            queue.release(sessionKey, depositId, "TIMEOUT");
            log.accept("[DmDecider.lateAnswer] late reserve OK (" + latency + " ms), release TIMEOUT code#"
                    + hash(sessionKey) + " depositId=" + depositId);
        }
    }

    /* --------------------------------------------------------------- close */

    /**
     * Stores an accepted offline decision with its metadata in the offline store for upload
     * and drops the depositId from the commit queue; queues its commit when the store fails.
     */
    private void acceptOffline(final String sessionKey, final Open decided,
                               final String orderId, final String item) {
        final DmOfflineStore.Decision decision = decided.offlineDecision;
        final DmOfflineStore.Versions versions = decided.versions;
        final Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("code", sessionKey);
        meta.put("depositId", decided.depositId);
        meta.put("orderId", orderId);
        meta.put("item", item);
        meta.put("productId", decision.productId);
        meta.put("machineTime", machineTime.get());
        meta.put("baseBuildId", versions == null ? null : versions.baseBuildId);
        meta.put("baseSeq", versions == null ? 0L : versions.baseSeq);
        meta.put("addedSeq", versions == null ? 0L : versions.addedSeq);
        meta.put("blockedSeq", versions == null ? 0L : versions.blockedSeq);
        // A lastBlockAtMillis of zero or less is written as null rather than as an epoch
        // timestamp.
        meta.put("lastBlockAt", versions == null || versions.lastBlockAtMillis <= 0
                ? null : Instant.ofEpochMilli(versions.lastBlockAtMillis).toString());
        boolean stored;
        try {
            final DmOfflineStore store = offlineStore.get();
            if (store == null) {
                throw new IllegalStateException("offline store not open");
            }
            stored = store.accept(sessionKey, decided.depositId, decision.productId,
                    decision.valueCents, JSON.toJson(meta), serverMillis.getAsLong());
        } catch (RuntimeException e) {
            // The taken container must not be lost with the store: it is committed online instead.
            queue.commit(sessionKey, decided.depositId, orderId, item);
            log.accept("[DmDecider.acceptOffline] cannot store the offline acceptance code#"
                    + hash(sessionKey) + " depositId=" + decided.depositId + ": " + e + ", commit queued");
            return;
        }
        // The depositId is forgotten whether the acceptance was stored or the code was already
        // used here.
        queue.forget(decided.depositId);
        log.accept("[DmDecider.acceptOffline] offline acceptance code#" + hash(sessionKey)
                + " depositId=" + decided.depositId + " product=" + decision.productId
                + " order=" + orderId + " item=" + item
                + (stored ? " queued for upload" : " not written (already used here)"));
    }

    /**
     * Closes a decision that was not taken: an offline decision without a late reserve is
     * only dropped, any other decision is released at the backend ({@link CommitQueue}).
     */
    private void endOpen(final String sessionKey, final Open decided, final String reason) {
        // An offline decision without a late reserve holds nothing upstream, so it is only
        // forgotten; a lateReserved one is released like an online decision.
        if (decided.offline() && !decided.lateReserved) {
            queue.forget(decided.depositId);
            log.accept("[DmDecider.endOpen] offline decision aborted code#" + hash(sessionKey)
                    + " depositId=" + decided.depositId + " reason=" + reason);
            return;
        }
        queue.release(sessionKey, decided.depositId, reason);
        log.accept("[DmDecider.endOpen] release queued code#" + hash(sessionKey)
                + " depositId=" + decided.depositId + " reason=" + reason);
    }

    private void log(final String sessionKey, final String depositId, final String result,
                     final String info, final long latencyMillis) {
        log.accept("[DmDecider.decide] code#" + hash(sessionKey) + " depositId=" + depositId
                + ' ' + result + (info == null ? "" : ' ' + info) + " ms=" + latencyMillis);
    }

    /** Short correlation of the code (never logged whole). */
    static String hash(final String sessionKey) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(sessionKey.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            // Only the first 4 digest bytes are used, giving 8 hex characters, which are enough to
            // correlate log lines.
            for (int i = 0; i < 4; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this fallback is not expected to be
            // reached.
            return "?";
        }
    }

    /** Outcome of {@link #decide}. */
    public enum Kind { ACCEPT, REJECT }

    /** Result of {@link #decide}. */
    public static final class Decision {
        public final Kind kind;

        /** Mode in which the decision was made. */
        public final Mode mode;

        /** Short reason on a reject; null on accept. */
        public final String reason;

        /** The accepted product; null on a reject. */
        public final DmProduct product;

        /** Per-deposit id of the decision (null without one, e.g. backend off). */
        public final String depositId;

        /** Whether the decision came from the offline store. */
        public final boolean offline;

        Decision(final Kind kind, final Mode mode, final String reason,
                 final DmProduct product, final String depositId) {
            this(kind, mode, reason, product, depositId, false);
        }

        Decision(final Kind kind, final Mode mode, final String reason,
                 final DmProduct product, final String depositId, final boolean offline) {
            this.kind = kind;
            this.mode = mode;
            this.reason = reason;
            this.product = product;
            this.depositId = depositId;
            this.offline = offline;
        }
    }

    /** Gson for the offline metadata; writes null values too. */
    private static final Gson JSON = new Gson().newBuilder()
            .serializeNulls().create();

    /**
     * Open decision of a session until {@link #accepted} or {@link #aborted}; after an abort
     * it is kept briefly in {@link #released}.
     *
     * <p><b>Offline decision.</b> A decision from the offline store is stored for upload by
     * {@link #accepted} and only dropped on an abort — unless a late reserve OK arrived for it.
     */
    private static final class Open {
        final String depositId;
        final DmProduct product;
        /** Non-null only on an offline decision. */
        final DmOfflineStore.Decision offlineDecision;
        /** Versions of the offline store at the decision (may be null). */
        final DmOfflineStore.Versions versions;
        /** Moment of the offline decision ({@code 0} without one). */
        final long decidedAtMillis;
        /**
         * A late reserve OK arrived for this offline decision: it is then closed online
         * (commit or release) instead of offline.
         */
        boolean lateReserved;

        /**
         * An online decision has no offlineDecision, so offline() returns false for it.
         */
        Open(final String depositId, final DmProduct product) {
            this(depositId, product, null, null, 0L);
        }

        Open(final String depositId, final DmProduct product,
             final DmOfflineStore.Decision offlineDecision,
             final DmOfflineStore.Versions versions, final long decidedAtMillis) {
            this.depositId = depositId;
            this.product = product;
            this.offlineDecision = offlineDecision;
            this.versions = versions;
            this.decidedAtMillis = decidedAtMillis;
        }

        boolean offline() {
            return offlineDecision != null;
        }
    }
}
