package com.torlarex.backend.runtime;

import com.google.gson.Gson;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.TransactionReport;
import com.torlarex.backend.api.VoucherIdSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The RVM's reporting boundary to the backends.
 *
 * <p>A transaction yields a {@link TransactionReport} here; it is queued in the
 * {@link Outbox} for every backend that takes transactions (see
 * {@link #targets}) and delivered by the {@link OutboxDrainer}, so no customer
 * waits on the network. Voucher ids issued with reports are noted in a book
 * on disk.
 *
 * <p>The {@link VoucherPool} is kept filled from the primary backend, so no
 * transaction waits on the voucher-id call.
 */
public final class BackendReporting {
    /** Ask for a fresh batch once the pool drops below this. */
    public static final int POOL_LOW = 100;

    /** How long a booked voucher id counts as recent. */
    static final long RECENT_MILLIS = 24 * 3600_000L;

    private static final long DRAIN_PERIOD_SECONDS = 60;
    private static final long REFILL_PERIOD_SECONDS = 300;

    private static final Gson GSON = new Gson();

    private final Outbox outbox;
    private final VoucherPool pool;
    private final File booked;
    private final Supplier<ActiveBackends> backends;
    private final Supplier<MachineSession> session;
    private final LongSupplier clock;
    private final Consumer<String> log;
    private final OutboxDrainer drainer;
    /** Serialises refills without holding the monitor that remember uses. */
    private final Object refillLock = new Object();

    private ScheduledExecutorService executor;
    /**
     * Set only by remember; volatile so status readers on other threads see the latest id.
     */
    private volatile String lastVoucherId;

    /**
     * @param directory holds the {@code outbox} directory, the voucher pool
     *                  and the book of issued voucher ids
     */
    public BackendReporting(File directory, Supplier<ActiveBackends> backends,
                            Supplier<MachineSession> session,
                            OutboxDrainer.SessionRenewal renewal,
                            BooleanSupplier ready, LongSupplier clock,
                            Consumer<String> log) throws IOException {
        this.outbox = new Outbox(new File(directory, "outbox"));
        this.pool = new VoucherPool(new File(directory, "voucher-ids.txt"));
        this.booked = new File(directory, "booked-vouchers.txt");
        this.backends = backends;
        this.session = session;
        this.clock = clock;
        this.log = log;
        this.drainer = new OutboxDrainer(outbox, backends, session, renewal,
                ready, clock, log);
    }

    /** Forwards to {@link OutboxDrainer#register(OutboxDrainer.Courier)}. */
    public void register(OutboxDrainer.Courier courier) {
        drainer.register(courier);
    }

    /** Starts the outbox drainer and the pool refill. Idempotent. */
    public synchronized void start() {
        if (executor != null) return;
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "backend-reporting");
            t.setDaemon(true);
            return t;
        });
        drainer.start(executor, DRAIN_PERIOD_SECONDS);
        // The first refill runs 10 s after start, then once every 300 s between runs.
        executor.scheduleWithFixedDelay(this::refillQuietly,
                10, REFILL_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    /**
     * Sends what is waiting and fetches ids if the pool is low. The refill is
     * skipped while the services are not running.
     */
    public void kick() {
        drainer.kick();
        ScheduledExecutorService e = executor;
        // The refill is only queued when the pool is low; refill checks again itself.
        if (e != null && !e.isShutdown() && pool.size() < POOL_LOW) {
            e.execute(this::refillQuietly);
        }
    }

    /**
     * A voucher id to print with a transaction: taken from the pool when
     * {@code fromPool} is set, numbered locally otherwise or when the pool is
     * dry — a customer is never stopped by the network.
     */
    public String issueVoucherId(boolean fromPool) {
        if (fromPool) {
            try {
                String id = pool.take();
                // Checked before the null test, so an empty pool also asks for more.
                if (pool.size() < POOL_LOW) kick();
                if (id != null) return id;
                log.accept("[BackendReporting.issueVoucherId] voucher pool"
                        + " empty — numbering locally");
            } catch (IOException e) {
                log.accept("[BackendReporting.issueVoucherId] voucher pool"
                        + " unreadable: " + e);
            }
        }
        MachineSession s = session.get();
        String sn = s == null || s.serialNumber == null ? "RVM" : s.serialNumber;
        // A local id is unique through the UUID, with the serial number, or "RVM", in front.
        return sn + "-" + UUID.randomUUID();
    }

    /**
     * Queues a finished transaction for delivery and refuses what carries
     * nothing: a report without a single container is not reported.
     */
    public void submit(TransactionReport report) {
        // A report with no containers is neither booked nor queued.
        if (report.containers.isEmpty()) {
            log.accept("[BackendReporting.submit] " + report.transactionId
                    + " has no containers — not reported");
            return;
        }
        String payload = GSON.toJson(report);
        long now = clock.getAsLong();
        // The voucher is booked even if queueing fails below.
        if (report.voucherId != null) remember(report.voucherId, now);
        try {
            List<String> targets = targets(backends.get());
            // Null means the backends are not known yet; an empty list means none takes
            // transactions, and the report is then dropped after a log line.
            if (targets == null) {
                // Backends not known yet; keyed "_unrouted" until they are.
                outbox.enqueue("_unrouted",
                        "transaction", report.transactionId, payload, now);
                log.accept("[BackendReporting.submit] " + report
                        + " queued — backends not known yet");
            } else if (targets.isEmpty()) {
                log.accept("[BackendReporting.submit] " + report
                        + " — no active backend takes transactions");
            } else {
                for (String key : targets) {
                    outbox.enqueue(key, "transaction",
                            report.transactionId, payload, now);
                }
                log.accept("[BackendReporting.submit] " + report
                        + " queued for " + targets);
            }
        } catch (IOException e) {
            log.accept("[BackendReporting.submit] could not queue "
                    + report + ": " + e);
        }
        // Kicked in every case, including after a failed enqueue.
        drainer.kick();
    }

    /**
     * A backend asks again for the transaction behind a voucher: find it among
     * the entries already delivered to {@code key} and queue it once more.
     * False when the voucher is not on this machine or cannot be queued.
     */
    public boolean resend(String key, String voucherId) {
        if (voucherId == null) return false;
        // Only entries already delivered to this key are searched; pending ones are already on
        // their way.
        for (Outbox.Entry entry : outbox.sent(key)) {
            TransactionReport report;
            try {
                report = GSON.fromJson(entry.payload, TransactionReport.class);
            } catch (RuntimeException e) {
                continue;
            }
            if (report == null || !voucherId.equals(report.voucherId)) continue;
            try {
                // Queued again under the same report id and payload, with a fresh time.
                outbox.enqueue(key, entry.kind, entry.reportId, entry.payload,
                        clock.getAsLong());
            } catch (IOException e) {
                log.accept("[BackendReporting.resend] could not queue "
                        + voucherId + " again: " + e);
                return false;
            }
            log.accept("[BackendReporting.resend] " + key + " asked for "
                    + voucherId + " (transaction " + entry.reportId
                    + ") — queued again");
            drainer.kick();
            return true;
        }
        log.accept("[BackendReporting.resend] " + key + " asked for "
                + voucherId + " — not on this machine");
        return false;
    }

    /**
     * The transactions on the outbox for {@code key} — already delivered plus
     * still pending — one per transaction id, oldest first. {@code day} limits
     * the list to one date ({@code yyyyMMdd}) of the transaction's end, or
     * takes all when null.
     */
    public List<TransactionReport> heldTransactions(String key, String day) {
        List<Outbox.Entry> all = new ArrayList<>(outbox.sent(key));
        all.addAll(outbox.pending(key));
        // Formatted in the JVM's default time zone, so the day boundary follows the machine's
        // clock.
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        Map<String, TransactionReport> byId = new LinkedHashMap<>();
        for (Outbox.Entry entry : all) {
            if (!"transaction".equals(entry.kind)) continue;
            TransactionReport report;
            try {
                report = GSON.fromJson(entry.payload, TransactionReport.class);
            } catch (RuntimeException e) {
                continue;
            }
            if (report == null || report.transactionId == null) continue;
            if (day == null || day.equals(date.format(new Date(report.endedAt)))) {
                // A later entry with the same transaction id replaces the earlier one; pending
                // entries come after delivered ones, so the pending copy is kept.
                byId.put(report.transactionId, report);
            }
        }
        List<TransactionReport> held = new ArrayList<>(byId.values());
        // The sort is stable, so reports with the same end time keep their outbox order.
        Collections.sort(held, (a, b) -> Long.compare(a.endedAt, b.endedAt));
        return held;
    }

    public int pendingReports() {
        return outbox.pendingCount();
    }

    public int deadReports() {
        return outbox.deadCount();
    }

    /** Ids left in the pool. */
    public int voucherIdsLeft() {
        return pool.size();
    }

    public String lastVoucherId() {
        return lastVoucherId;
    }

    /**
     * The voucher ids booked within the last {@link #RECENT_MILLIS}. Prunes
     * older and unreadable lines from the book as it reads it.
     */
    public synchronized List<String> recentVoucherIds() {
        long cutoff = clock.getAsLong() - RECENT_MILLIS;
        List<String> keep = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        try {
            if (booked.exists()) {
                // A book line is "<millis> <voucherId>"; lines without a leading time or older
                // than the cutoff are dropped.
                for (String line : Files.readAllLines(booked.toPath(), StandardCharsets.UTF_8)) {
                    int space = line.indexOf(' ');
                    if (space <= 0) continue;
                    try {
                        if (Long.parseLong(line.substring(0, space)) < cutoff) continue;
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    keep.add(line);
                    ids.add(line.substring(space + 1));
                }
                // The book is rewritten with only the kept lines, pruning it on every read.
                Files.write(booked.toPath(), keep, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            log.accept("[BackendReporting.recentVoucherIds] " + booked + " unreadable: " + e);
        }
        return ids;
    }

    /**
     * Synchronized with recentVoucherIds so an append cannot land between its read and its
     * rewrite.
     */
    private synchronized void remember(String voucherId, long now) {
        lastVoucherId = voucherId;
        try {
            Files.write(booked.toPath(),
                    Collections.singletonList(now + " " + voucherId),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.accept("[BackendReporting.remember] could not note " + voucherId + ": " + e);
        }
    }

    /** The backends transactions are delivered to — see {@link OutboxDrainer#targets}. */
    List<String> targets(ActiveBackends active) {
        return drainer.targets(active, "transaction");
    }

    /**
     * Queues a {@code kind} message for the backends that take {@code kind}
     * right now — see {@link OutboxDrainer#targets}.
     */
    public void submit(String kind, String reportId, String payload) {
        long now = clock.getAsLong();
        try {
            List<String> targets = drainer.targets(backends.get(), kind);
            if (targets == null) {
                // Unlike a transaction, a message with no taker is neither queued nor logged when
                // the list is empty.
                outbox.enqueue("_unrouted", kind, reportId, payload, now);
            } else {
                for (String key : targets) {
                    outbox.enqueue(key, kind, reportId, payload, now);
                }
            }
        } catch (IOException e) {
            log.accept("[BackendReporting.submit] could not queue "
                    + kind + " " + reportId + ": " + e);
        }
        drainer.kick();
    }

    private void refillQuietly() {
        try {
            refill();
        } catch (Throwable t) {
            // A repeating task that throws stops repeating, with nothing seen.
            log.accept("[BackendReporting.refill] " + t);
        }
    }

    void refill() throws Exception {
        synchronized (refillLock) {
            // Skipped once the pool reaches POOL_LOW, so a kick while a fetch is on its way adds
            // nothing.
            if (pool.size() >= POOL_LOW) return;
            ActiveBackends a = backends.get();
            MachineSession s = session.get();
            // Only the primary is asked for ids; mirrors are never used.
            VoucherIdSource source = a == null ? null : a.primary.voucherIds();
            if (source == null || s == null) return;
            // The current pool size is passed along with the request.
            int added = pool.add(source.fetchMore(s, pool.size()));
            log.accept("[BackendReporting.refill] " + added + " voucher id(s) from "
                    + a.primary.key() + ", " + pool.size() + " held");
        }
    }
}
