package com.torlarex.backend.runtime;

import com.google.gson.Gson;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.AuditEntry;
import com.torlarex.backend.api.AuditTrailSink;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.domain.log.AuditSink;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * A per-machine audit trail sent to the backend's {@link AuditTrailSink}.
 *
 * <p>Entries are persisted to a file, one JSON line each, before being sent,
 * so a restart does not lose what has not gone out yet. Lines the backend has
 * accepted are removed from the file.
 *
 * <p>Batches go out on a timer, and at once when a full batch is waiting or a
 * line is urgent.
 */
public final class AuditTrail implements AuditSink {
    /**
     * Lines are stored as AuditEntry JSON, one per line, and read back with the same mapping.
     */
    private static final Gson GSON = new Gson();

    /** One batch never carries more lines, nor more estimated bytes, than these. */
    static final int MAX_BATCH = 500;
    static final int MAX_BATCH_BYTES = 512 * 1024;

    /** Period of the send timer, and the age at which lines go out on it. */
    static final long PERIOD_MILLIS = 30_000;

    /** A single line larger than this is cut, so one stack trace cannot crowd a batch. */
    static final int MAX_ENTRY_BYTES = 256 * 1024;

    /**
     * At most this many lines are held; beyond it the oldest are dropped and a
     * warning line takes their place.
     */
    static final int MAX_PENDING = 10_000;

    /** Longest retry pause once the backend has refused or dropped batches. */
    static final long MAX_BACKOFF_MILLIS = 5 * 60_000;

    private final File file;
    private final Supplier<ActiveBackends> backends;
    private final Supplier<MachineSession> session;
    private final LongSupplier clock;
    private final Consumer<String> log;

    /**
     * Oldest first, and always matching the file after each append or rewrite; guarded by this.
     */
    private final Deque<AuditEntry> queue = new ArrayDeque<>();

    private ScheduledExecutorService executor;
    private int failures;
    /**
     * Zero means no retry pause; otherwise a clock time before which flush sends nothing.
     */
    private long nextAttemptAt;

    public AuditTrail(File file, Supplier<ActiveBackends> backends,
                      Supplier<MachineSession> session,
                      LongSupplier clock, Consumer<String> log) {
        this.file = file;
        this.backends = backends;
        this.session = session;
        this.clock = clock;
        this.log = log;
        load();
    }

    /** Starts the send timer. Idempotent. */
    public synchronized void start() {
        if (executor != null) return;
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "audit-trail");
            t.setDaemon(true);
            return t;
        });
        // Fixed delay, so a slow send pushes the next tick back rather than stacking runs.
        executor.scheduleWithFixedDelay(() -> flushQuietly(false),
                PERIOD_MILLIS, PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    /**
     * Records one line for the operator. {@code attemptId} names the container
     * attempt the line is part of, or is null.
     */
    public void add(String level, String message, String attemptId) {
        add(level, message, attemptId, false);
    }

    /**
     * {@link AuditSink}: the level is lower-cased, a missing one becomes
     * "info"; {@code urgent} lines are sent at once.
     */
    @Override
    public void addLog(String level, String message, boolean urgent,
                       String attemptId) {
        add(level == null ? "info" : level.toLowerCase(Locale.ROOT),
                message, attemptId, urgent);
    }

    /**
     * Records a line and, when a whole batch is waiting or the entry is
     * {@code urgent}, kicks a send on the timer's thread.
     */
    public void add(String level, String message, String attemptId,
                    boolean urgent) {
        // A null message records nothing; a null level or attempt id is stored as is.
        if (message == null) return;
        AuditEntry entry = new AuditEntry(clock.getAsLong(), level,
                cut(message), attemptId);
        boolean kick;
        synchronized (this) {
            // Dropping happens before the add, so the queue stays within MAX_PENDING plus the
            // warning line.
            if (queue.size() >= MAX_PENDING) dropOldest();
            queue.addLast(entry);
            // Written to disk under the lock, so file order matches queue order.
            append(entry);
            kick = urgent || queue.size() >= MAX_BATCH;
        }
        // The send is only queued outside the lock; the caller never waits on the network.
        if (kick) kick();
    }

    /** Lines not yet accepted by the backend. */
    public synchronized int pending() {
        return queue.size();
    }

    private void kick() {
        ScheduledExecutorService e;
        synchronized (this) {
            e = executor;
        }
        // Before start or after stop nothing is scheduled; the line waits on disk for the next
        // timer.
        if (e != null && !e.isShutdown()) e.execute(() -> flushQuietly(true));
    }

    private void flushQuietly(boolean urgent) {
        try {
            flush(urgent);
        } catch (Throwable t) {
            // A timer task that throws stops repeating, with nothing anyone could see.
            log.accept("[AuditTrail.flush] " + t);
        }
    }

    /**
     * Sends what may go out now: nothing while the backend is in a retry pause,
     * nothing younger than the period unless it is urgent or a full batch. The
     * recording path stays free of the network this way.
     *
     * @return lines the backend accepted this pass
     */
    public int flush(boolean urgent) {
        ActiveBackends a = backends.get();
        MachineSession s = session.get();
        AuditTrailSink sink = sink(a);
        // No sink or no session leaves everything queued for a later pass.
        if (sink == null || s == null) return 0;

        int sent = 0;
        for (;;) {
            List<AuditEntry> batch;
            synchronized (this) {
                long now = clock.getAsLong();
                if (queue.isEmpty() || now < nextAttemptAt) return sent;
                // A full batch or an urgent pass goes out regardless of age.
                if (!urgent && queue.size() < MAX_BATCH
                        && now - queue.peekFirst().timestamp < PERIOD_MILLIS) {
                    return sent;
                }
                // The batch is a copy, so lines added during the send are not in it.
                batch = head();
            }
            try {
                sink.send(s, batch);
            } catch (Exception e) {
                synchronized (this) {
                    failures++;
                    // Pause doubles with each failure up to 8 periods: 30 s, 60 s, 120 s, then 240
                    // s; the 5-minute cap is above that.
                    long wait = Math.min(PERIOD_MILLIS << Math.min(failures - 1, 3),
                            MAX_BACKOFF_MILLIS);
                    nextAttemptAt = clock.getAsLong() + wait;
                    log.accept("[AuditTrail.flush] " + batch.size()
                            + " line(s) not delivered: "
                            + (e.getMessage() == null ? e.toString() : e.getMessage())
                            + " \u2014 next try in " + wait / 1000 + " s");
                }
                return sent;
            }
            synchronized (this) {
                // Only the entries of this batch that are still queued are removed, so lines
                // and the warning that dropOldest put in during the send stay.
                Set<AuditEntry> done = Collections.newSetFromMap(new IdentityHashMap<>());
                done.addAll(batch);
                queue.removeIf(done::contains);
                failures = 0;
                nextAttemptAt = 0;
                // The file is rewritten after each accepted batch so a restart does not resend it.
                rewrite();
                // A full batch still waiting goes out at once.
                urgent = urgent || queue.size() >= MAX_BATCH;
            }
            sent += batch.size();
        }
    }

    /**
     * The sending backend: the primary's when it has one, else the first
     * configured mirror that does (see {@link AuditTrailSink}).
     */
    private static AuditTrailSink sink(ActiveBackends a) {
        if (a == null) return null;
        List<Backend> all = new ArrayList<>();
        // The primary comes first, so it wins over any mirror.
        all.add(a.primary);
        all.addAll(a.mirrors);
        for (Backend backend : all) {
            if (backend.audit() != null) return backend.audit();
        }
        return null;
    }

    /**
     * The longest oldest-first run that one batch can carry: at most
     * {@link #MAX_BATCH} lines and {@link #MAX_BATCH_BYTES} of estimated
     * payload. One line always goes out, so an oversized one can never block
     * the queue behind it. Entries stay on disk and in the queue until the
     * backend has them, so a failed send loses nothing.
     */
    private List<AuditEntry> head() {
        List<AuditEntry> batch = new ArrayList<>();
        int bytes = 0;
        for (AuditEntry e : queue) {
            // The estimate counts characters plus 120 for the JSON overhead; it is not an exact
            // byte count.
            int size = e.message.length()
                    + (e.attemptId == null ? 0 : e.attemptId.length()) + 120;
            // The first entry is always taken, so a line over the byte limit still goes out alone.
            if (!batch.isEmpty() && (batch.size() >= MAX_BATCH
                    || bytes + size > MAX_BATCH_BYTES)) {
                break;
            }
            batch.add(e);
            bytes += size;
        }
        return batch;
    }

    private void dropOldest() {
        // Removes up to PAGE_DROP of the oldest lines, then puts a warning first, where they were.
        for (int i = 0; i < PAGE_DROP && !queue.isEmpty(); i++) queue.pollFirst();
        queue.addFirst(new AuditEntry(clock.getAsLong(), "warn",
                "audit queue full — " + PAGE_DROP + " older entries dropped", null));
        rewrite();
    }

    private static final int PAGE_DROP = 500;

    private static String cut(String message) {
        if (message.length() <= MAX_ENTRY_BYTES) return message;
        // The cut is counted in chars, not bytes; the note gives the original length.
        return message.substring(0, MAX_ENTRY_BYTES)
                + " …[cut, " + message.length() + " chars]";
    }

    private void load() {
        if (!file.exists()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                try {
                    AuditEntry e = GSON.fromJson(line, AuditEntry.class);
                    // Lines without a message are skipped, as add never stores those.
                    if (e != null && e.message != null) queue.addLast(e);
                } catch (RuntimeException ignored) {
                    // A torn line (crash mid-write) loses one entry, not the trail.
                }
            }
        } catch (IOException e) {
            log.accept("[AuditTrail.load] " + file + ": " + e);
        }
    }

    private void append(AuditEntry entry) {
        try {
            Files.write(file.toPath(), Collections.singletonList(GSON.toJson(entry)),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.accept("[AuditTrail.append] " + e);
        }
    }

    /**
     * A temp file is written first, so a crash while writing leaves the old file whole.
     */
    private void rewrite() {
        try {
            if (queue.isEmpty()) {
                // An empty queue leaves no file, so load starts empty.
                Files.deleteIfExists(file.toPath());
                return;
            }
            List<String> lines = new ArrayList<>(queue.size());
            for (AuditEntry e : queue) lines.add(GSON.toJson(e));
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
            // The old file is deleted before the rename, as renameTo may not replace a file that
            // exists; a crash between them leaves only the .tmp file.
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace " + file);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp);
            }
        } catch (IOException e) {
            log.accept("[AuditTrail.rewrite] " + e);
        }
    }
}
