package eu.velrabex.base.logging;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.ThrAuditLogEntity;
import caltevex.velrabex.base.entity.ThrAuditLogItemEntity;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.http.thr.ThrHttpMethods;

/**
 * Buffers audit log events, throttles backend sends, or flushes them immediately.
 * Implements a bounded capped queue + disk persistence + error retry.
 *
 * - Every addLog() appends the entry to a jsonl queue file on the
 *   single-thread executor, so pending entries survive a restart.
 * - On start the persisted queue is loaded back and sent again.
 * - A batch is sent once MAX_BATCH_SIZE entries are pending, the oldest entry
 *   is older than MAX_WAIT_SECONDS, or an immediate flush is requested.
 * - Sent entries are removed only after the backend confirmed them.
 * - MAX_PENDING limits the queue; beyond it the OLDEST entries are dropped
 *   and a warning entry is put in their place.
 */
public class AuditLogHandler {

    // Maximum backlog held in RAM / persisted to disk. Beyond this bound the
    // oldest entries are evicted and replaced by a single warning entry.
    static final int MAX_PENDING = 10000;

    /** Extra room freed on overflow: the queue is trimmed back to MAX_PENDING - DROP_BLOCK. */
    static final int DROP_BLOCK = 500;

    private static final int MAX_BATCH_SIZE = 40;

    private static final long MAX_WAIT_SECONDS = 30;

    // Backoff for retry: 30, 60, 120, 240 seconds, capped at RETRY_MAX_DELAY_SECONDS
    private static final long RETRY_BASE_DELAY_SECONDS = 30;
    private static final long RETRY_MAX_DELAY_SECONDS = 300;

    private static class Holder {
        private static final AuditLogHandler INSTANCE = new AuditLogHandler();
    }

    public static AuditLogHandler getInstance() {
        return Holder.INSTANCE;
    }

    private final Object lock = new Object();
    private final LinkedList<ThrAuditLogItemEntity> pendingLogs = new LinkedList<>();
    private final AtomicBoolean sendInProgress = new AtomicBoolean(false);
    private final AtomicBoolean retryScheduled = new AtomicBoolean(false);
    private int consecutiveErrorCount = 0;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "audit-log-handler");
        t.setDaemon(true);
        return t;
    });

    /** Batch currently being sent to the backend. */
    private List<ThrAuditLogItemEntity> currentBatch = new ArrayList<>();

    /** File-backed queue at BASE_CACHE_DIR/logger/audit-pending.jsonl. */
    private final AuditLogStore store = new AuditLogStore(
            new java.io.File(Constants.BASE_CACHE_DIR + "/logger/audit-pending.jsonl"));

    private AuditLogHandler() {
        // Re-load whatever was left over from a prior run: entries that were
        // persisted but never confirmed by the backend are queued again before
        // the auto flush starts working on the executor.
        restorePending();
        startAutoFlush();
    }

    private void restorePending() {
        executor.execute(() -> {
            try {
                List<ThrAuditLogItemEntity> loaded = store.load();
                if (loaded.isEmpty()) return;
                synchronized (lock) {
                    pendingLogs.addAll(0, loaded);
                    trimToCapLocked();
                }
                RvmLogger.i("[AuditLogHandler.restorePending] " + loaded.size()
                        + " audit entries taken over from the last run");
            } catch (Exception e) {
                RvmLogger.e("[AuditLogHandler.restorePending] " + e.getMessage(), e);
            }
        });
    }

    /**
     * How many of the oldest entries to shed for a queue that is {@code size}
     * entries deep and capped at {@code cap}, given the drop {@code block}
     * quantum: shed back to {@code cap - block}, never more than exist. This
     * keeps the queue from overflowing again on the very next entry.
     */
    static int dropCountForCap(int size, int cap, int block) {
        if (size <= cap) return 0;
        // Worked numbers with cap 10000 and block 500: size 10001 sheds 10001 - 9500 = 501. The
        // min only matters when cap is below block.
        return Math.min(size, size - (cap - block));
    }

    /** Drops the oldest entries once the queue exceeds {@link #MAX_PENDING},
     * then prepends a single WARN entry noting how many entries were dropped
     * (recent entries are kept) and rewrites the queue file. Caller
     * holds the lock. */
    private void trimToCapLocked() {
        // The trim is queued from addLog, so by the time it runs a successful send may already
        // have shrunk the queue below the cap.
        if (pendingLogs.size() <= MAX_PENDING) return;
        int dropped = dropCountForCap(pendingLogs.size(), MAX_PENDING, DROP_BLOCK);
        // The isEmpty check stops removeFirst from throwing if dropped exceeds the queue size.
        for (int i = 0; i < dropped && !pendingLogs.isEmpty(); i++) {
            pendingLogs.removeFirst();
        }
        // The warning entry takes the head slot, so after a trim the queue is MAX_PENDING -
        // DROP_BLOCK + 1 entries deep.
        final ThrAuditLogItemEntity sentinel = new ThrAuditLogItemEntity();
        sentinel.setLogLevel("warn");
        sentinel.setMessage("[AuditLogHandler] queue full — " + dropped
                + " older audit entries dropped; they remain in the machine's own"
                + " log files");
        sentinel.setTimestamp(System.currentTimeMillis() / 1000L);
        pendingLogs.addFirst(sentinel);
        RvmLogger.i("[AuditLogHandler.trimToCap] dropped " + dropped
                + " entries, " + pendingLogs.size() + " still waiting");
        // Persist the trimmed queue.
        store.rewrite(new ArrayList<>(pendingLogs));
    }

    private void startAutoFlush() {
        // Fixed delay, not fixed rate, so a slow flush never stacks runs; the first check is
        // MAX_WAIT_SECONDS after start.
        executor.scheduleWithFixedDelay(() -> {
            try {
                flushIfNeeded(false);
            } catch (Exception e) {
                RvmLogger.e("[AuditLogHandler] AutoFlush error: " + e.getMessage(), e);
            }
        }, MAX_WAIT_SECONDS, MAX_WAIT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Adds a log entry. Persists the entry asynchronously (append-only, a single
     * jsonl line) and triggers a flush when needed.
     */
    public void addLog(String logLevel, String message, boolean forceImmediateFlush, String attemptId) {
        // Null or blank messages are ignored. load() also skips entries without a message.
        if (message == null || message.trim().isEmpty()) return;
        try {
            ThrAuditLogItemEntity item = new ThrAuditLogItemEntity();
            item.setLogLevel(logLevel);
            item.setMessage(message);
            item.setAttemptId(attemptId);
            item.setTimestamp(System.currentTimeMillis() / 1000L);

            final boolean trim;
            final int size;
            synchronized (lock) {
                pendingLogs.add(item);
                size = pendingLogs.size();
                // The size is captured inside the lock, so the flush decision below uses a
                // consistent count without holding the lock.
                trim = size > MAX_PENDING;
            }

            // Append-only persistence — constant cost per entry. When more than
            // MAX_PENDING entries are waiting, the queue is trimmed and rewritten.
            executor.execute(() -> {
                // The append runs on the executor ahead of any flush queued by this same call, so
                // the entry is on disk before it can be sent.
                store.append(item);
                if (trim) {
                    synchronized (lock) {
                        trimToCapLocked();
                    }
                }
            });

            // Hot-flush part — force an immediate flush for critical lines
            if (forceImmediateFlush) {
                // A forced flush ignores batch size and age but still yields to the single-flight
                // guard.
                executor.execute(() -> flushIfNeeded(true));
            } else if (size >= MAX_BATCH_SIZE) {
                executor.execute(() -> flushIfNeeded(false));
            } else if (retryScheduled.get()) {
                RvmLogger.i("[AuditLogHandler.addLog] retry already scheduled. pendingLogs=" + size);
            }
        } catch (Exception e) {
            RvmLogger.e("[AuditLogHandler.addLog] " + e.getMessage(), e);
        }
    }

    /**
     * Flush attempt. Safe to call from any path (addLog top-up, auto-flush,
     * forced retry): a single-flight guard ensures at most one request is in
     * flight, no matter how many flush calls race. The batch is removed from
     * memory only on SUCCESS; on failure it stays queued / persisted and a retry
     * is scheduled.
     */
    private void flushIfNeeded(boolean forceImmediate) {
        // Only one send is in flight. Every early return below must clear this flag, or sends stop
        // for good.
        if (!sendInProgress.compareAndSet(false, true)) return;
        // Cleared as soon as a flush actually starts, so a later failure can schedule a new retry.
        retryScheduled.set(false);
        try {
            List<ThrAuditLogItemEntity> batch;
            synchronized (lock) {
                if (pendingLogs.isEmpty()) {
                    sendInProgress.set(false);
                    return;
                }
                if (!forceImmediate && pendingLogs.size() < MAX_BATCH_SIZE) {
                    long now = System.currentTimeMillis() / 1000L;
                    Long firstTs = pendingLogs.getFirst().getTimestamp();
                    // An entry with no timestamp holds an unforced flush until MAX_BATCH_SIZE
                    // entries are queued.
                    if (firstTs == null || (now - firstTs) < MAX_WAIT_SECONDS) {
                        sendInProgress.set(false);
                        return;
                    }
                }
                int flushSize = Math.min(MAX_BATCH_SIZE, pendingLogs.size());
                // The batch is copied because subList is a view that later changes to pendingLogs
                // would invalidate.
                batch = new ArrayList<>(pendingLogs.subList(0, flushSize));
                // onSuccess removes exactly the entries of currentBatch, wherever they sit in the
                // queue when the backend confirms them.
                currentBatch = batch;
            }

            ThrAuditLogEntity payload = buildPayload(batch);
            ThrHttpMethods.getInstance().sendAuditLogToBackend(payload,
                    new ProgressSubscriber<JsonObject>(new SubscriberOnNextListener2<JsonObject>() {
                        @Override
                        public void onNext(JsonObject response) {
                            // sendInProgress stays true until one of these callbacks runs.
                            AuditLogHandler.this.onSuccess();
                        }

                        @Override
                        public void onError(String errorMsg) {
                            AuditLogHandler.this.onErrorSend(errorMsg);
                        }
                    }));
        } catch (Exception e) {
            sendInProgress.set(false);
            RvmLogger.e("[AuditLogHandler.flush] " + e.getMessage(), e);
        }
    }

    private ThrAuditLogEntity buildPayload(List<ThrAuditLogItemEntity> batch) {
        ThrAuditLogEntity payload = new ThrAuditLogEntity();
        payload.setSerialNumber(Constants.DEVICE_CODE);
        payload.setTimestamp(System.currentTimeMillis() / 1000L);

        if (!batch.isEmpty() && batch.get(0).getTimestamp() != null) {
            payload.setPeriodStartTime(batch.get(0).getTimestamp());
        }
        payload.setPeriodEndTime(System.currentTimeMillis() / 1000L);

        payload.setLogMessages(new ArrayList<>(batch));
        return payload;
    }

    private void onSuccess() {
        List<ThrAuditLogItemEntity> snapshot;
        synchronized (lock) {
            // Entries are matched by identity, since the head may have been trimmed while the
            // request was out.
            Map<ThrAuditLogItemEntity, Boolean> sent = new IdentityHashMap<>();
            for (ThrAuditLogItemEntity b : currentBatch) sent.put(b, Boolean.TRUE);
            for (Iterator<ThrAuditLogItemEntity> it = pendingLogs.iterator(); it.hasNext(); ) {
                if (sent.containsKey(it.next())) it.remove();
            }
            currentBatch.clear();
            snapshot = new ArrayList<>(pendingLogs);
        }
        // The queue file is rewritten from a snapshot so the disk copy matches memory without
        // holding the lock.
        executor.execute(() -> store.rewrite(snapshot));
        consecutiveErrorCount = 0;
        sendInProgress.set(false);
        synchronized (lock) {
            if (pendingLogs.size() >= MAX_BATCH_SIZE) {
                // Drains a backlog of full batches right away instead of waiting for the next
                // auto-flush tick.
                executor.execute(() -> flushIfNeeded(false));
            }
        }
    }

    private void onErrorSend(String errorMsg) {
        sendInProgress.set(false);
        consecutiveErrorCount++;
        RvmLogger.e("[AuditLogHandler] Send error: " + errorMsg);
        scheduleRetry();
    }

    private void scheduleRetry() {
        // Only one retry is pending at a time; failures on top of it add to the error count but
        // schedule nothing new.
        if (!retryScheduled.compareAndSet(false, true)) return;

        long delay = Math.min(RETRY_BASE_DELAY_SECONDS
                * (1L << Math.min(consecutiveErrorCount - 1, 3)), RETRY_MAX_DELAY_SECONDS);
        RvmLogger.i("[AuditLogHandler] Schedule retry in " + delay + " seconds. pendingLogs="
                + getPendingCount());

        executor.schedule(() -> {
            try {
                // The retry is forced so a small, recent queue is still sent.
                flushIfNeeded(true);
            } catch (Exception e) {
                retryScheduled.set(false);
                RvmLogger.e("[AuditLogHandler.scheduleRetry] " + e.getMessage(), e);
            }
        }, delay, TimeUnit.SECONDS);
    }

    public int getPendingCount() {
        synchronized (lock) {
            return pendingLogs.size();
        }
    }
}
