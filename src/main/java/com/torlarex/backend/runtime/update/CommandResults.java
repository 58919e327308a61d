/*
 * Keeps a persistent, ordered queue of command reports and delivers them one at a time through an
 * injected Courier. report and progress append under the instance lock, and every change rewrites
 * the whole queue file. flush sends the head outside that lock and removes it on success or
 * refusal; on an exception it schedules a retry with a doubling delay. Two locks cooperate: the
 * sending lock lets only one flush run at a time, while the instance lock guards the queue, the
 * backoff state and the file, so a slow send never holds up producers. Wall-clock time stamps and
 * expires entries, while the retry schedule is measured against elapsedMillis.
 */
package com.torlarex.backend.runtime.update;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torlarex.backend.api.CommandResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Reports a command's outcome without losing it to the network.
 *
 * <p>A result is written to a local file as soon as it is known, and {@link #flush}
 * delivers the file's content, oldest first, whenever the backend answers. Two things
 * follow from that file being the truth:
 *
 * <ul>
 *   <li>a restart loses nothing that was queued;</li>
 *   <li>in-progress {@code DOWNLOADING} reports overwrite the previous one instead of
 *       piling up.</li>
 * </ul>
 *
 * <p>Results not delivered within {@link #MAX_AGE_MILLIS} are dropped.
 */
public final class CommandResults {

    /** First delay before retrying after a failed delivery; doubled on each failure. */
    static final long RETRY_START_MILLIS = 60L * 1_000;

    /** 15 minutes. A restart resets the backoff anyway; this bounds the gap between
     *  two attempts of the same process. */
    static final long RETRY_MAX_MILLIS = 15L * 60 * 1_000;

    /** A result that has not reached the backend in a week is dropped rather than replayed. */
    static final long MAX_AGE_MILLIS = 7L * 24 * 3600 * 1_000;

    /**
     * Bounds the queue: add drops the oldest entries past this count, so the 501st report evicts
     * the first one.
     */
    static final int MAX_ENTRIES = 500;

    private static final Gson GSON = new Gson();

    /**
     * The JSON queue file; a sibling with a ".tmp" suffix holds each rewrite until it is renamed
     * over this one.
     */
    private final File file;
    /**
     * Epoch milliseconds for report timestamps, queue stamps and the seven-day expiry.
     */
    private final LongSupplier wallMillis;
    /**
     * The clock that nextAttemptElapsed is compared against; it is never mixed with wallMillis.
     */
    private final LongSupplier elapsedMillis;
    private final Consumer<String> log;

    // Serializes flush() calls, so that two overlapping deliveries cannot overtake one
    // another and reports reach the backend in order.
    private final Object sending = new Object();

    /**
     * Oldest first; guarded by this instance's lock and written to file by save after every
     * change.
     */
    private final List<Entry> queue = new ArrayList<>();
    /**
     * Delay used at the next failure: 60 s, 120 s, 240 s, 480 s, then 900 s, since 960 s exceeds
     * RETRY_MAX_MILLIS.
     */
    private long retryMillis = RETRY_START_MILLIS;
    /**
     * Earliest elapsedMillis value for the next send; 0 means send at once, as long as
     * elapsedMillis is not negative.
     */
    private long nextAttemptElapsed;
    private String lastError;

    public CommandResults(File file, LongSupplier wallMillis, LongSupplier elapsedMillis,
                          Consumer<String> log) {
        this.file = file;
        this.wallMillis = wallMillis;
        this.elapsedMillis = elapsedMillis;
        this.log = log;
        // The file is read before any report is added, so results queued by an earlier run stay
        // ahead of new ones.
        load();
    }

    /**
     * @param installedVersionName {@code null} when the result did not change what is
     *        installed
     */
    public void report(String backendKey, String commandId, String state, String detail,
                       String installedVersionName, Long installedVersionCode) {
        CommandResult body = result(state, detail);
        body.installedVersionName = installedVersionName;
        body.installedVersionCode = installedVersionCode;
        synchronized (this) { add(entry(backendKey, commandId, body)); }
        log.accept("[CommandResults.report] " + backendKey + " " + commandId + " " + body);
    }

    /** Keeps one in-progress report in the queue, not one per call. */
    public void progress(String backendKey, String commandId, long downloadedBytes,
                         long totalBytes, String detail) {
        CommandResult body = result("DOWNLOADING", detail);
        body.downloadedBytes = downloadedBytes;
        // A total of zero or less is stored as null, meaning unknown, rather than as a size.
        body.totalBytes = totalBytes > 0 ? totalBytes : null;
        Entry entry = entry(backendKey, commandId, body);
        synchronized (this) {
            // When the queue already ends with an in-progress report for this command,
            // that one is overwritten rather than queued behind.
            int last = queue.size() - 1;
            // Only the tail is checked: an older progress entry that already has another report
            // behind it stays, and the new one is appended, so order is kept.
            if (last >= 0 && isProgress(queue.get(last), commandId)) {
                queue.set(last, entry);
                // Clears the pending wait so the newer progress goes out on the next flush, but
                // leaves retryMillis as it is, unlike add.
                nextAttemptElapsed = 0;
                save();
            } else add(entry);
        }
    }

    private CommandResult result(String state, String detail) {
        CommandResult r = new CommandResult();
        r.state = state;
        r.at = Instant.ofEpochMilli(wallMillis.getAsLong()).toString();
        r.detail = detail;
        return r;
    }

    private Entry entry(String backendKey, String commandId, CommandResult body) {
        Entry e = new Entry();
        e.backendKey = backendKey;
        e.commandId = commandId;
        // Expiry counts from this stamp; an overwritten progress entry gets a fresh one, so a long
        // download does not age out its own report.
        e.queuedAtMillis = wallMillis.getAsLong();
        e.body = body;
        return e;
    }

    private void add(Entry entry) {
        queue.add(entry);
        while (queue.size() > MAX_ENTRIES) {
            Entry dropped = queue.remove(0);
            log.accept("[CommandResults.add] queue full — dropped the oldest, "
                    + dropped.commandId + " " + dropped.body);
        }
        // Any new report ends a backoff at once and restarts the delay sequence from 60 s.
        nextAttemptElapsed = 0;
        retryMillis = RETRY_START_MILLIS;
        save();
    }

    private static boolean isProgress(Entry e, String commandId) {
        // A DOWNLOADING report without downloadedBytes, as report can produce, is never treated as
        // progress and is never overwritten.
        return e.commandId.equals(commandId)
                && "DOWNLOADING".equals(e.body.state)
                && e.body.downloadedBytes != null;
    }

    public synchronized int pending() { return queue.size(); }

    /** What is preventing delivery right now, or {@code null}. Diagnosis only. */
    public synchronized String lastError() { return lastError; }

    /**
     * Delivers the queue in order and returns the delay before the next useful call, in
     * milliseconds ({@link Long#MAX_VALUE} when the queue is empty). Stops at the first
     * delivery that throws; a report the backend refuses is dropped.
     */
    public long flush(Courier courier) {
        // Whole flushes are ordered by the sending lock; the instance lock is taken only in short
        // sections inside, so report and progress keep working during a slow send.
        synchronized (sending) { return flushInOrder(courier); }
    }

    private long flushInOrder(Courier courier) {
        synchronized (this) {
            // Expired entries go before the empty check, so a queue holding only stale entries
            // answers Long.MAX_VALUE.
            dropExpired();
            if (queue.isEmpty()) return Long.MAX_VALUE;
            long wait = nextAttemptElapsed - elapsedMillis.getAsLong();
            // Still inside a backoff: the remaining time is returned without a send, e.g. next
            // attempt at 90,000 with elapsed 60,000 returns 30,000.
            if (wait > 0) return wait;
        }
        while (true) {
            final Entry head;
            synchronized (this) {
                if (queue.isEmpty()) {
                    // Backoff and lastError are reset only when the queue drains, so lastError
                    // still shows the last failure while later sends succeed.
                    retryMillis = RETRY_START_MILLIS;
                    lastError = null;
                    return Long.MAX_VALUE;
                }
                head = queue.get(0);
            }
            // Over the network outside the lock: a stuck report must not stop a download
            // from enqueueing its next progress.
            boolean accepted;
            String error = null;
            try {
                accepted = courier.send(head.backendKey, head.commandId, head.body);
            } catch (Exception e) {
                accepted = false;
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            synchronized (this) {
                if (error != null) {
                    lastError = error;
                    // The returned delay is the step before doubling: the third failure in a row
                    // waits 240 s and sets the next step to 480 s.
                    long wait = retryMillis;
                    nextAttemptElapsed = elapsedMillis.getAsLong() + wait;
                    retryMillis = Math.min(retryMillis * 2, RETRY_MAX_MILLIS);
                    log.accept("[CommandResults.flush] " + head.commandId + " " + head.body
                            + " not sent (" + error + "), again in " + wait / 1_000 + " s");
                    return wait;
                }
                // Only if still at the head: the queue may have changed during the
                // courier call.
                if (!queue.isEmpty() && queue.get(0) == head) queue.remove(0);
                // A refused report (false return) also reaches this point and is removed just like
                // a delivered one.
                save();
            }
            log.accept("[CommandResults.flush] " + head.backendKey + " " + head.commandId + " "
                    + head.body + (accepted ? " sent" : " refused — dropped"));
        }
    }

    private void dropExpired() {
        // At a wall time of 700,000,000 ms the limit is 95,200,000 ms; any entry queued before
        // that is removed.
        long limit = wallMillis.getAsLong() - MAX_AGE_MILLIS;
        boolean changed = false;
        Iterator<Entry> it = queue.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.queuedAtMillis < limit) {
                log.accept("[CommandResults.dropExpired] " + e.commandId + " " + e.body
                        + " not sent in 7 days — dropped");
                it.remove();
                changed = true;
            }
        }
        if (changed) save();
    }

    private void load() {
        if (!file.isFile()) return;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            List<Entry> read = GSON.fromJson(reader, new TypeToken<List<Entry>>() {}.getType());
            // Entries missing body, commandId or backendKey are skipped, so later code
            // dereferences them without null checks.
            if (read != null) for (Entry e : read)
                if (e != null && e.body != null && e.commandId != null && e.backendKey != null)
                    queue.add(e);
        } catch (IOException | RuntimeException e) {
            // A damaged file must not block reporting: start empty and say why.
            log.accept("[CommandResults.load] unreadable queue: " + e);
        }
    }

    /**
     * Always called with the instance lock held, so each write matches one consistent queue; a
     * failed write is only logged and the next change writes again.
     */
    private void save() {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            log.accept("[CommandResults.save] cannot create " + parent);
            return;
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            // The whole queue is rewritten on each change, so the cost grows with its length, up
            // to MAX_ENTRIES entries.
            GSON.toJson(queue, writer);
        } catch (IOException e) {
            log.accept("[CommandResults.save] failed: " + e.getMessage());
            return;
        }
        // Written aside and renamed, so a crash mid-write does not leave a half-written queue.
        if (!tmp.renameTo(file)) log.accept("[CommandResults.save] cannot rename " + tmp + " to " + file);
    }

    /** One queued report and the backend it belongs to. */
    static final class Entry {
        /**
         * Gson reads and writes these fields by name, so renaming one changes what load can read
         * from an existing file.
         */
        String backendKey;
        String commandId;
        long queuedAtMillis;
        CommandResult body;
    }

    /**
     * Delivery to be injected: a {@code false} return means the backend refused the report,
     * which is then dropped; an exception keeps it in the queue for a retry.
     */
    public interface Courier {
        boolean send(String backendKey, String commandId, CommandResult body) throws Exception;
    }
}
