package com.torlarex.portal.dm;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torlarex.portal.identity.HttpTransport;
import com.torlarex.portal.identity.MachineApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * A persisted FIFO of pending commit/release calls, delivered to the backend
 * in order by {@link #flush}.
 *
 * <p>OPEN entries are local only: they mark a deposit that has been opened
 * but is neither committed nor released yet. A COMMIT becomes sendable once
 * it carries both order and item; a RELEASE is always sendable.
 *
 * <p>Persistence: the unfinished entries survive a restart. An entry is only
 * removed when the backend answered 200. Network errors and other answers:
 * the entry stays and is retried after an exponential backoff. 400/404: the
 * entry goes dead, it is kept in the queue file but not sent again. 429: a
 * short fixed wait without escalating the backoff.
 */
public final class CommitQueue {

    static final String OPEN = "OPEN";
    static final String COMMIT = "COMMIT";
    static final String RELEASE = "RELEASE";

    static final long RETRY_START_MILLIS = 2_000L;
    static final long RETRY_MAX_MILLIS = 5 * 60_000L;
    // 429: a short fixed wait, not a fault, no backoff escalation.
    static final long RATE_LIMIT_WAIT_MILLIS = 1_000L;

    private static final Gson GSON = new Gson();

    /** One queue entry, the JSON persistence form is a direct serialization. */
    static final class Entry {
        String kind;          // OPEN (local-only) / COMMIT / RELEASE
        String code;
        String depositId;
        String orderId;       // COMMIT only: sendable when it is here and item is here
        String machineTime;   // captured when queued, sent on every attempt
        String reason;        // RELEASE only, optional
        int attempts;
        boolean dead;         // refused by the server, not re-sent after a restart either
        String lastError;
        long queuedAtMillis;  // wall clock, entry age for the display
        String item;          // COMMIT only

        /**
         * OPEN entries are never sendable, and a dead entry never is again, even after a reload,
         * since the flag is saved with the entry.
         */
        boolean sendable() {
            return !dead && (RELEASE.equals(kind) || COMMIT.equals(kind) && orderId != null && item != null);
        }
    }

    /** Display snapshot. */
    public static final class Stats {
        /** Entries waiting for delivery (close requests). */
        public int pending;
        /** Open local deposits (commit/release not asked yet). */
        public int open;
        /** Commits still waiting for their order and item. */
        public int waitingForOrder;
        /** Refused by the server, not re-sent, shown separately. */
        public int dead;
        /** Queue time of the oldest waiting entry (0 if none). */
        public long oldestQueuedAtMillis;
        public String lastResult;
        public String lastError;
    }

    private final List<Entry> queue = new ArrayList<>();
    private final File file;
    private final LongSupplier wallMillis;
    private final LongSupplier elapsedMillis;
    private final Supplier<String> machineTime;
    private final Consumer<String> log;

    /**
     * Doubles after every transient failure up to RETRY_MAX_MILLIS: 2 s, 4 s, 8 s … 256 s, then
     * capped at 300 s; a 200, a new request or an empty queue set it back to 2 s.
     */
    private long retryMillis = RETRY_START_MILLIS;
    /**
     * Zero means no wait is scheduled. It is not persisted, so after a restart the first flush
     * sends at once.
     */
    private long nextAttemptElapsed; // elapsed clock, not wall clock

    private String lastError;
    private String lastResult;

    /**
     * @param file queue save file (JSON array, written to a temporary file
     *             and renamed). If there is one from the last run, it is
     *             loaded: the unfinished items come back automatically.
     * @param wallMillis entry age (display)
     * @param elapsedMillis backoff timing (not jumped by the clock)
     * @param machineTime stored per entry so the same entry goes out with the
     *                    same timestamp on a retry
     */
    public CommitQueue(File file, LongSupplier wallMillis, LongSupplier elapsedMillis,
                       Supplier<String> machineTime, Consumer<String> log) {
        this.file = file;
        this.wallMillis = wallMillis;
        this.elapsedMillis = elapsedMillis;
        this.machineTime = machineTime;
        this.log = log;
        load();
    }

    /** Records a locally opened deposit. */
    public synchronized void open(String code, String depositId) {
        queue.add(entry(OPEN, code, depositId)); // nothing goes to the backend
        save();
    }

    /** Drops a still-open deposit without telling the backend. */
    public synchronized void forget(String depositId) {
        // Only OPEN entries match, so a commit or release already queued for the deposit stays in
        // place.
        if (queue.removeIf(e -> OPEN.equals(e.kind) && depositId.equals(e.depositId))) {
            save();
        }
    }

    /**
     * Replaces the opening by a commit request. Order and item may still be
     * missing, {@link #setOrder} adds them later; until then the entry is not
     * sent.
     */
    public synchronized void commit(String code, String depositId, String orderId, String item) {
        // Whether or not an OPEN entry existed, the commit is appended at the end, behind
        // everything queued earlier.
        queue.removeIf(e -> OPEN.equals(e.kind) && depositId.equals(e.depositId));
        Entry e = entry(COMMIT, code, depositId);
        e.orderId = orderId;
        e.item = item;
        queue.add(e);
        wakeUp();
        save();
    }

    /** Sets order and item on the first commit of the deposit that still lacks them. */
    public synchronized void setOrder(String depositId, String orderId, String item) {
        for (Entry e : queue) {
            // Only the first match is filled; with two commits for one deposit, the second needs
            // another setOrder call.
            if (COMMIT.equals(e.kind) && depositId.equals(e.depositId) && e.orderId == null) {
                e.orderId = orderId;
                e.item = item;
                wakeUp();
                save();
                return;
            }
        }
    }

    /** Replaces the opening by a release request. */
    public synchronized void release(String code, String depositId, String reason) {
        queue.removeIf(e -> OPEN.equals(e.kind) && depositId.equals(e.depositId));
        Entry e = entry(RELEASE, code, depositId);
        e.reason = reason;
        queue.add(e);
        wakeUp();
        save();
    }

    /** Display snapshot, safe to read from any thread. */
    public synchronized Stats stats() {
        Stats s = new Stats();
        for (Entry e : queue) {
            if (e.dead) {
                s.dead++;
            } else if (OPEN.equals(e.kind)) {
                s.open++;
            } else {
                s.pending++;
                if (!e.sendable()) s.waitingForOrder++;
                if (s.oldestQueuedAtMillis == 0 || e.queuedAtMillis < s.oldestQueuedAtMillis) {
                    s.oldestQueuedAtMillis = e.queuedAtMillis;
                }
            }
        }
        s.lastError = lastError;
        s.lastResult = lastResult;
        return s;
    }

    /** Cancels the scheduled wait and resets the backoff. */
    private void wakeUp() {
        // A new sendable entry should not wait out a backoff earned by an earlier failure.
        nextAttemptElapsed = 0;
        retryMillis = RETRY_START_MILLIS;
    }

    /**
     * Delivers every currently sendable entry in order, one HTTP POST each.
     * A transport fault or any answer other than 200, 400 and 404 ends the
     * flush, everything after stays in place (order intact).
     *
     * @return milliseconds until the next scheduled retry, or
     *         {@link Long#MAX_VALUE} when nothing is left to send
     */
    public long flush(MachineApi api) {
        synchronized (this) {
            // The clocks are read under the lock, but the HTTP call below runs without it, so
            // open/commit/release are not blocked during a slow POST.
            long again = nextAttemptElapsed - elapsedMillis.getAsLong();
            // The scheduled wait is skipped when nothing is sendable, so the empty branch below
            // can still reset the backoff.
            if (again > 0 && hasSendable()) return again;
        }
        while (true) {
            Entry entry;
            synchronized (this) {
                // Sending always restarts at the first sendable entry, so a COMMIT waiting for its
                // order does not hold back the RELEASE entries behind it.
                entry = firstSendable();
                if (entry == null) {
                    retryMillis = RETRY_START_MILLIS; // empty, next start from the bottom
                    return Long.MAX_VALUE;
                }
            }

            String path = COMMIT.equals(entry.kind) ? "/api/v1/machine/dm/commit" : DmClient.RELEASE;
            byte[] body = body(entry);
            int httpCode = -1;
            String answerBody = "";
            String error = null;
            try {
                // The third argument is true only for COMMIT; its meaning is defined by
                // MachineApi.
                HttpTransport.Response response = api.post(path, body, COMMIT.equals(entry.kind));
                httpCode = response.code;
                answerBody = response.body;
            } catch (IOException e) {
                error = e.toString();
            }

            synchronized (this) {
                // The entry may have been changed by setOrder while the lock was released; it is
                // still the same object, so remove(entry) works by identity.
                entry.attempts++;
                if (httpCode == 200) {
                    queue.remove(entry);
                    // Delivered: the error display clears, the backoff resets,
                    // the last-answer display refreshes.
                    lastError = null;
                    retryMillis = RETRY_START_MILLIS;
                    lastResult = describe(entry, answerBody);
                    save();
                    continue;
                }
                // Terminal answers: 400 and 404. Everything else is transient: retry.
                if (httpCode == 400 || httpCode == 404) {
                    // Repeated later it would give the same error. The entry
                    // stays visibly in the queue, not sent again.
                    entry.dead = true;
                    // The error text is cut to 200 characters so a large error page does not bloat
                    // the queue file.
                    entry.lastError = "HTTP " + httpCode + " " + shorten(answerBody);
                    lastError = entry.lastError;
                    log.accept("[CommitQueue.flush] " + entry.kind + " " + entry.depositId
                            + " refused " + entry.lastError + ", not sent again (kept in the queue file)");
                    save();
                    // A dead entry is no longer sendable, so the loop goes on with the next one
                    // instead of stopping the flush.
                    continue;
                }

                long wait;
                String waitReason;
                if (httpCode == 429) {
                    // A 429 leaves retryMillis as it is, so the next transient failure keeps the
                    // backoff already reached.
                    wait = RATE_LIMIT_WAIT_MILLIS;
                    waitReason = "HTTP 429";
                } else {
                    wait = retryMillis;
                    retryMillis = Math.min(retryMillis * 2, RETRY_MAX_MILLIS);
                    // A transport fault has httpCode -1 and the IOException text; any other code
                    // gets its status and the shortened body.
                    waitReason = error != null ? error : "HTTP " + httpCode + " " + shorten(answerBody);
                }
                entry.lastError = waitReason;
                lastError = waitReason;
                // The wait is measured on the elapsed clock, so a change of the wall clock cannot
                // shorten or lengthen it.
                nextAttemptElapsed = elapsedMillis.getAsLong() + wait;
                save();
                log.accept("[CommitQueue.flush] " + entry.kind + " " + entry.depositId
                        + " not sent (" + waitReason + "), retry in " + wait + " ms");
                return wait;
            }
        }
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    static byte[] body(Entry e) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", e.code);
        body.put("depositId", e.depositId);
        if (COMMIT.equals(e.kind)) {
            body.put("orderId", e.orderId);
            body.put("item", e.item);
        }
        body.put("machineTime", e.machineTime);
        if (RELEASE.equals(e.kind) && e.reason != null) body.put("reason", e.reason);
        return GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    /** What the answer says, it is written into the log. */
    private String describe(Entry e, String answerBody) {
        DmAnswer a = null;
        try {
            // A 200 is already delivered; a body that cannot be read only changes the log line,
            // never whether the entry is removed.
            a = GSON.fromJson(answerBody, DmAnswer.class);
        } catch (RuntimeException ignored) {
            // a weird answer with 200: it went, the message reads "?"
        }
        String result = a == null ? "?"
                : a.result + (a.reason != null ? " " + a.reason : "")
                + (Boolean.TRUE.equals(a.late) ? " late" : "");
        String line = e.kind + " " + e.depositId + " -> " + result;
        if (a != null && DmAnswer.DOUBLE.equals(a.result)) {
            log.accept("[CommitQueue.describe] " + line + " (used twice, the backend recorded a double case)");
        } else {
            log.accept("[CommitQueue.describe] " + line);
        }
        return line;
    }

    private Entry entry(String kind, String code, String depositId) {
        Entry e = new Entry();
        e.kind = kind;
        e.code = code;
        e.depositId = depositId;
        // machineTime and queuedAtMillis are taken once here, so every retry sends the same
        // machineTime.
        e.machineTime = machineTime.get();
        e.queuedAtMillis = wallMillis.getAsLong();
        return e;
    }

    private boolean hasSendable() {
        return firstSendable() != null;
    }

    private Entry firstSendable() {
        for (Entry e : queue) {
            if (e.sendable()) return e;
        }
        return null;
    }

    private void load() {
        if (!file.isFile()) return;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            List<Entry> loaded = GSON.fromJson(reader, new TypeToken<List<Entry>>(){}.getType());
            if (loaded != null) {
                for (Entry e : loaded) {
                    // Entries that lack kind, code or depositId are dropped on load, because
                    // body() and the depositId matches need them.
                    if (e != null && e.kind != null && e.code != null && e.depositId != null) {
                        queue.add(e);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            log.accept("[CommitQueue.load] cannot read the queue: " + e);
            return;
        }

        // Deposits still open from the last run are turned into
        // RELEASE(MACHINE_ERROR) requests.
        boolean changed = false;
        for (Entry e : queue) {
            // An OPEN entry from a previous run can never be committed now, so it becomes a
            // release and the backend frees the reservation.
            if (OPEN.equals(e.kind)) {
                e.kind = RELEASE;
                e.reason = "MACHINE_ERROR";
                log.accept("[CommitQueue.load] unfinished deposit " + e.depositId
                        + " found at start, release(MACHINE_ERROR) queued");
                changed = true;
            }
        }
        if (changed) save();
    }

    private void save() {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            log.accept("[CommitQueue.save] cannot create " + dir);
            return;
        }
        // The temp file gets the full JSON before the rename, so a crash while writing leaves the
        // previous queue file in place.
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            GSON.toJson(queue, writer);
        } catch (IOException e) {
            log.accept("[CommitQueue.save] cannot save the queue: " + e.getMessage());
            return;
        }
        // A failed rename keeps the old file, and the in-memory queue goes on; the next save tries
        // again.
        if (!tmp.renameTo(file)) {
            log.accept("[CommitQueue.save] cannot save the queue: rename " + tmp + " -> " + file);
        }
    }

    private static String shorten(String text) {
        if (text == null) return "";
        return text.length() > 200 ? text.substring(0, 200) + "…" : text;
    }
}
