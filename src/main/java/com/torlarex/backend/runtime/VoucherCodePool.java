package com.torlarex.backend.runtime;

import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.EndpointMissingException;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.VoucherCode;
import com.torlarex.backend.api.VoucherCodeReport;
import com.torlarex.backend.api.VoucherCodeSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * "Pool mode" — used when the active backend keeps a ticket-code pool and offers the recent,
 * append and per-code report calls.
 *
 * <p>Holds dated ticket codes in a {@link VoucherCodeStore}; only today's codes are handed out.
 *
 * <ul>
 *   <li><b>rescue:</b> {@link #printStarted} marks the code pending report in the store AND writes
 *       a mirror, so the report survives the loss of the pool file.</li>
 *   <li><b>delivery:</b> pending reports are retried in batches of at most
 *       {@link #RETRY_BATCH_LIMIT}; what is left waits for the next retry.</li>
 *   <li><b>idempotency:</b> a transaction whose code already went to the printer gets that code
 *       back with {@link Hold#started} set, so the caller does not print a second ticket.</li>
 * </ul>
 */
public final class VoucherCodePool {

    /** Default low-water mark. */
    public static final int DEFAULT_LOW_WATER = 10;

    /** How many pending reports go in one burst. */
    static final int RETRY_BATCH_LIMIT = 5;

    /** Reserved codes older than this are returned to the pool. */
    static final int RESERVED_RECLAIM_MINUTES = 30;

    /** Same window in ms. */
    static final long RESERVED_RECLAIM_MS = RESERVED_RECLAIM_MINUTES * 60L * 1000L;

    /** Reserved codes bound to an order are returned to the pool only after this much longer window. */
    static final long ORDER_BOUND_RECLAIM_MS = 3L * 24 * 60 * 60 * 1000;

    /** A code issued to the printer may stay unconfirmed this long; after that it is reported as printed. */
    static final long REPORT_DEFER_MAX_MS = 120_000L;

    /** Same as {@link #REPORT_DEFER_MAX_MS} in seconds. */
    static final int REPORT_DEFER_MAX_SECONDS = 120;

    /** Keeps the pool mode ("on" or "off") across restarts. */
    static final String MODE_FILE = "voucher_pool_mode.txt";

    private final VoucherCodeStore store;
    private final File modeFile;
    private final Supplier<ActiveBackends> backends;
    private final Supplier<MachineSession> session;
    private final IntSupplier lowWater;

    /** Runs reports after a print verdict or confirmation. */
    private final Executor io;
    private final LongSupplier clock;
    private final TimeZone zone;
    private final Consumer<String> log;

    /** Backend calls happen outside; these brackets make the store's state transitions atomic. */
    private final Object poolLock = new Object();

    /** Dedupe across all report call sites. Two concurrent calls for one code must not produce two reports. */
    private final Set<String> reportInFlight = ConcurrentHashMap.newKeySet();

    /** In-memory copy of the store's tombstones of reported codes. */
    private final Set<String> reportedDone = ConcurrentHashMap.newKeySet();

    /** Codes with a report deferred until the print is confirmed. */
    private final Set<String> deferred = ConcurrentHashMap.newKeySet();

    /** Start time of each code's defer. Past {@link #REPORT_DEFER_MAX_MS}, {@link #flushExpiredDefers} ends the defer. */
    private final Map<String, Long> deferredSince = new ConcurrentHashMap<>();

    /** Codes held for an order; they are kept out of the reclaim of expired reservations. */
    private final Set<String> pinned = ConcurrentHashMap.newKeySet();

    /** The last calendar day the pool work ran for. A new day triggers the heavy refresh once. {@code ""} means not yet. */
    private volatile String lastEnsuredDate = "";

    /** Cached pool-mode flag. {@code null} means no knowledge yet. On disk from {@link #MODE_FILE}. */
    private volatile Boolean mode;

    public VoucherCodePool(File factoryDir, Supplier<ActiveBackends> backends,
            Supplier<MachineSession> session, IntSupplier lowWater, Executor io,
            LongSupplier clock, TimeZone zone, Consumer<String> log) {
        this.store = new VoucherCodeStore(factoryDir, clock, log);
        this.modeFile = new File(factoryDir, MODE_FILE);
        this.backends = backends;
        this.session = session;
        this.lowWater = lowWater;
        this.io = io;
        this.clock = clock;
        this.zone = zone;
        this.log = log;

        this.mode = readMode();
        log.accept("[VoucherCodePool] pool mode " + (mode == null ? "never known — off"
                : mode ? "on" : "off") + ", " + store.size() + " code(s) held");
    }

    /** Whether the active backend currently keeps a ticket-code pool. Defaults to {@code false} while unknown. */
    public boolean poolMode() {
        return mode != null && mode;
    }

    private void setMode(boolean on, String why) {
        // The mode file is written only when the value changes, or on the first decision after an
        // unknown start.
        boolean changed = mode == null || mode != on;
        mode = on;
        if (!changed) {
            return;
        }
        log.accept("[VoucherCodePool.setMode] pool mode " + (on ? "on" : "off") + ": " + why);
        try {
            Files.write(modeFile.toPath(), (on ? "on" : "off").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.accept("[VoucherCodePool.setMode] " + modeFile + " not written: " + e);
        }
    }

    /** Reads {@link #MODE_FILE}. Returns {@code null} if the file is missing, unreadable or holds neither value. */
    private Boolean readMode() {
        try {
            if (!modeFile.isFile()) {
                return null;
            }
            String state = new String(Files.readAllBytes(modeFile.toPath()), StandardCharsets.UTF_8).trim();
            return "on".equals(state) ? Boolean.TRUE : "off".equals(state) ? Boolean.FALSE : null;
        } catch (IOException e) {
            log.accept("[VoucherCodePool.readMode] " + modeFile + " unreadable: " + e);
            return null;
        }
    }

    /** The full refresh: restore mirrors, reclaim, recent, drop past days, append in pool mode, re-fire reports. */
    public void syncRecent() {
        // Tombstones are loaded first so that the later steps skip codes already reported.
        hydrateReportedTombstones();
        restorePendingMirrors();
        reclaimExpiredReserved();
        syncRecentCodes();
        String today = today();
        // Past days are voided before appending, so the low-water check counts only today's codes.
        voidUnusedBeforeToday(today);
        if (poolMode()) {
            appendIfTodayLowWater(today);
        }
        // Recording today here keeps the next tick from repeating the day-change refresh.
        lastEnsuredDate = today;
        retryPendingReportsInternal();
    }

    /** The per-cycle tick: restore mirrors, reclaim, keep today's stock up in pool mode, then retry reports. */
    public void ensureTodayStockAndRetryReports() {
        hydrateReportedTombstones();
        restorePendingMirrors();
        reclaimExpiredReserved();
        if (poolMode()) {
            ensureTodayStock();
        }
        retryPendingReportsInternal();
    }

    /** Retries pending reports without touching the stock. */
    public void retryPendingReports() {
        hydrateReportedTombstones();
        restorePendingMirrors();
        reclaimExpiredReserved();
        retryPendingReportsInternal();
    }

    /** Still selectable stock: today's codes not yet handed out. */
    public long availableToday() {
        return store.countAvailableOnDate(today());
    }

    /**
     * Holds a code for a transaction: the code it already sent to the printer, its order-bound code
     * of today, or a fresh one of today's codes. Returns {@code null} when no code is left.
     */
    public Hold holdFor(String transactionId, String orderId, Double amount) {
        // A transaction that already sent a code to the printer gets that same code back, marked
        // as started, before any new code is taken.
        Hold already = startedFor(transactionId);
        if (already != null) {
            return already;
        }
        String date = today();
        synchronized (poolLock) {
            VoucherCodeStore.Row row = store.findOrderBoundReserved(transactionId);
            if (row != null) {
                // An order-bound code is only reused on its own date; a code from a past day is
                // dropped and a fresh one of today's codes is taken.
                if (date.equals(row.voucherDate)) {
                    pinned.add(row.voucherCode);
                    store.touchReservedLease(row.voucherCode);
                    log.accept("[VoucherCodePool.holdFor] " + transactionId + " keeps " + row.voucherCode);
                    return new Hold(row.voucherCode, false);
                }
                log.accept("[VoucherCodePool.holdFor] " + row.voucherCode + " of " + row.voucherDate
                        + " held for " + transactionId + " is not today's — dropped");
                pinned.remove(row.voucherCode);
                store.deleteByCode(row.voucherCode);
            }
        }
        // obtainTodayCode may call the backend, so it runs outside poolLock; the code is pinned
        // and bound in a second lock bracket.
        String code = obtainTodayCode();
        if (code == null) {
            return null;
        }
        synchronized (poolLock) {
            pinned.add(code);
            store.bindReservedToOrder(code, transactionId, orderId, amount);
        }
        return new Hold(code, false);
    }

    /** Whether a code already went to the printer: reported, mirrored, pending a report or carrying a print status. */
    public boolean wentToPrinter(String code) {
        if (code == null || code.isEmpty()) {
            return false;
        }
        if (isAlreadyReported(code) || store.mirrorExists(code)) {
            return true;
        }
        VoucherCodeStore.Row row = store.findByCode(code);
        return row != null && (row.is(1) || row.printStatus != null);
    }

    /**
     * If the transaction already handed its code to the printer — a pending report or an
     * unreported mirror — returns the hold saying so. Otherwise {@code null}.
     */
    private Hold startedFor(String transactionId) {
        VoucherCodeStore.Row row = store.findPendingReportByTransaction(transactionId);
        if (row == null) {
            // The last matching unreported mirror wins when several mirrors carry the same
            // transaction.
            for (VoucherCodeStore.Row mirror : store.loadAllMirrors()) {
                if (transactionId != null && transactionId.equals(mirror.transactionId)
                        && !isAlreadyReported(mirror.voucherCode)) {
                    row = mirror;
                }
            }
        }
        if (row == null) {
            return null;
        }
        log.accept("[VoucherCodePool.holdFor] " + transactionId + " already sent " + row.voucherCode
                + " to the printer — no second ticket");
        return new Hold(row.voucherCode, true);
    }

    /**
     * Takes one of today's available codes, or runs the recent/append machinery first when none is left.
     */
    String obtainTodayCode() {
        String date = today();
        synchronized (poolLock) {
            // Expired reservations are reclaimed first, so that stale holds do not make today look
            // empty and trigger a needless backend fetch.
            reclaimExpiredReserved();
            VoucherCodeStore.Row row = store.takeTodayAvailable(date);
            if (row != null) {
                log.accept("[VoucherCodePool.obtainTodayCode] " + row.voucherCode);
                return row.voucherCode;
            }
        }
        log.accept("[VoucherCodePool.obtainTodayCode] none of today's codes left — recent/append");
        // Mirrors are restored before the refill so a code that already went to the printer is not
        // inserted again as available.
        restorePendingMirrors();
        syncRecentCodes();
        appendIfTodayLowWater(date);
        synchronized (poolLock) {
            VoucherCodeStore.Row row = store.takeTodayAvailable(date);
            if (row != null) {
                log.accept("[VoucherCodePool.obtainTodayCode] " + row.voucherCode + " after refill");
                return row.voucherCode;
            }
        }
        log.accept("[VoucherCodePool.obtainTodayCode] no code for today — no ticket");
        return null;
    }

    /**
     * BEFORE the printer gets the print command: marks the code pending report in the store,
     * writes its mirror and defers the report until the print is confirmed.
     */
    public void printStarted(String code, String orderId, Double amount) {
        log.accept("[VoucherCodePool.printStarted] " + code);
        VoucherCodeStore.Row row;
        synchronized (poolLock) {
            deferredSince.put(code, clock.getAsLong());
            deferred.add(code);
            VoucherCodeStore.Row existing = store.findByCode(code);
            row = store.markPendingReport(code, true, orderId, amount, nowPrintTime(),
                    deviceCode(), today(), existing == null ? null : existing.transactionId);
        }
        // Without a pending mark the printer must not get the command, because the printed ticket
        // would have no report behind it.
        if (row == null) {
            clearDefer(code);
            throw new IllegalStateException("code " + code + " could not be marked as printing");
        }
        // The mirror is written after the store update, so that the report survives even if the
        // pool file is later lost.
        mirror(row);
    }

    /**
     * After the printer verdict: records it as a pending report and reports it on the I/O executor.
     */
    public void printFinished(String code, boolean ok, String orderId, Double amount) {
        clearDefer(code);
        // A success for a code already reported needs no second report; a failure still goes
        // through so the backend learns the outcome.
        if (ok && isAlreadyReported(code)) {
            log.accept("[VoucherCodePool.printFinished] " + code + " already reported");
            return;
        }
        if (!ok) {
            // A failed print must be reported even if the code was tombstoned before, so the
            // store tombstone and its in-memory copy are cleared.
            store.removeTombstone(code);
            reportedDone.remove(code);
        }

        VoucherCodeStore.Row row;
        synchronized (poolLock) {
            VoucherCodeStore.Row existing = store.findByCode(code);
            row = store.markPendingReport(code, ok, orderId, amount, nowPrintTime(),
                    deviceCode(), today(), existing == null ? null : existing.transactionId);
        }
        if (row == null) {
            return;
        }
        mirror(row);

        io.execute(() -> {
            VoucherCodeStore.Row pending = resolvePendingForReport(code);
            if (pending != null) {
                reportOne(pending);
            }
        });
    }

    /**
     * The printer confirmed the print: ends the defer and reports the code on the I/O executor.
     */
    public void confirmPendingReport(String code) {
        clearDefer(code);
        io.execute(() -> {
            VoucherCodeStore.Row row = resolvePendingForReport(code);
            if (row == null) {
                log.accept("[VoucherCodePool.confirmPendingReport] nothing pending for " + code);
                return;
            }
            reportOne(row);
        });
    }

    /**
     * The print could not be confirmed: puts a deferred code that is not being reported back into
     * the pool and drops its mirror. No report, no tombstone.
     */
    public boolean rollbackUnconfirmedPrintStarted(String code) {
        synchronized (poolLock) {
            if (!deferred.contains(code)) {
                log.accept("[VoucherCodePool.rollbackUnconfirmedPrintStarted] " + code + " is not deferred — kept");
                return false;
            }
            // A code whose report is already on its way cannot be put back, or the same code could
            // be handed out again after being reported.
            if (reportInFlight.contains(code)) {
                log.accept("[VoucherCodePool.rollbackUnconfirmedPrintStarted] " + code + " is being reported — kept");
                return false;
            }
            // If the pending row could not be turned back to available, the code may still be only
            // reserved, so it is force-released below instead.
            boolean releasedByPendingUpdate = store.rollbackPendingReportToAvailable(code);
            clearDefer(code);
            reportedDone.remove(code);
            pinned.remove(code);
            if (!store.deleteMirror(code)) {
                log.accept("[VoucherCodePool.rollbackUnconfirmedPrintStarted] mirror of "
                        + code + " still there");
            }
            if (!releasedByPendingUpdate) {
                store.forceReleaseReserved(code);
            }
            log.accept("[VoucherCodePool.rollbackUnconfirmedPrintStarted] " + code + " back in the pool");
            return true;
        }
    }

    /** Returns the held code to the pool. */
    public boolean release(String code) {
        synchronized (poolLock) {
            pinned.remove(code);
            boolean ok = store.forceReleaseReserved(code);
            log.accept("[VoucherCodePool.release] " + code + (ok ? " back in the pool" : " not RESERVED — kept"));
            return ok;
        }
    }

    // --------------------------------------------------------------------------------------
    // Internal

    /** On a new day (or the first run) refreshes with recent; else refreshes when one of the next three days is empty, or appends below the low-water mark. */
    private void ensureTodayStock() {
        String today = today();
        // An empty lastEnsuredDate means no pool work has run since start, which counts as a day
        // change.
        boolean dayChanged = lastEnsuredDate.isEmpty() || !today.equals(lastEnsuredDate);
        long available = store.countAvailableOnDate(today);
        if (dayChanged) {
            log.accept("[VoucherCodePool.ensureTodayStock] day change " + lastEnsuredDate
                    + " -> " + today + ", " + available + " of today's code(s) — recent");
            syncRecentCodes();
            voidUnusedBeforeToday(today);
            appendIfTodayLowWater(today);
        } else if (needsThreeDayRecent(today)) {
            log.accept("[VoucherCodePool.ensureTodayStock] a day of the next three has no codes — recent");
            syncRecentCodes();
            appendIfTodayLowWater(today);
        } else if (available < lowWater()) {
            log.accept("[VoucherCodePool.ensureTodayStock] " + available + " < " + lowWater() + " — append");
            appendCodes();
        }
        lastEnsuredDate = today;
    }

    /** Whether today, tomorrow or the day after has no available codes. */
    private boolean needsThreeDayRecent(String today) {
        return store.countAvailableOnDate(today) == 0
                || store.countAvailableOnDate(dateOffset(1)) == 0
                || store.countAvailableOnDate(dateOffset(2)) == 0;
    }

    /** The configured low-water mark, at least 1; the default when the supplier fails. */
    private int lowWater() {
        int configured;
        try {
            configured = lowWater.getAsInt();
        } catch (RuntimeException e) {
            configured = DEFAULT_LOW_WATER;
        }
        // A configured value of 0 or below is raised to 1, so the append check still runs at least
        // when today has no codes.
        return Math.max(1, configured);
    }

    private void appendIfTodayLowWater(String today) {
        long available = store.countAvailableOnDate(today);
        if (available >= lowWater()) {
            return;
        }
        log.accept("[VoucherCodePool.appendIfTodayLowWater] " + available + " < " + lowWater() + " — append");
        appendCodes();
    }

    /** Fetches the recent codes; the active backend's answer decides the pool mode. */
    private void syncRecentCodes() {
        ActiveBackends active = backends.get();
        MachineSession s = session.get();
        // Without a logged-in session the mode is left unchanged, so a temporary logout does not
        // switch pool mode off.
        if (active == null || s == null || s.serialNumber == null || s.serialNumber.isEmpty()) {
            log.accept("[VoucherCodePool.syncRecentCodes] not logged in — pool mode stays "
                    + (poolMode() ? "on" : "off"));
            return;
        }
        VoucherCodeSource source = active.primary.voucherCodes();
        if (source == null) {
            // Only a backend without a code source or with the endpoint missing turns pool mode
            // off; other backend errors keep the current mode.
            setMode(false, active.primary.key() + " keeps no ticket-code pool");
            return;
        }
        List<VoucherCode> list;
        try {
            list = source.recent(s);
        } catch (EndpointMissingException e) {
            setMode(false, e.getMessage());
            return;
        } catch (BackendException e) {
            log.accept("[VoucherCodePool.syncRecentCodes] recent failed, pool mode stays "
                    + (poolMode() ? "on" : "off") + ": " + e.getMessage());
            return;
        }
        // Any successful answer to recent, even an empty list, turns pool mode on.
        setMode(true, active.primary.key() + " answered recent");

        int inserted;
        synchronized (poolLock) {
            inserted = store.insertAvailableCodes(rows(list, s.serialNumber, "schedule"));
        }
        log.accept("[VoucherCodePool.syncRecentCodes] " + inserted + " of " + list.size()
                + " code(s) new; today " + store.countAvailableOnDate(today())
                + ", tomorrow " + store.countAvailableOnDate(dateOffset(1))
                + ", the day after " + store.countAvailableOnDate(dateOffset(2)));
    }

    /** Fetches additional codes from the active backend. */
    private void appendCodes() {
        ActiveBackends active = backends.get();
        VoucherCodeSource source = active == null ? null : active.primary.voucherCodes();
        MachineSession s = session.get();
        if (source == null || s == null || s.serialNumber == null || s.serialNumber.isEmpty()) {
            return;
        }
        List<VoucherCode> list;
        try {
            list = source.append(s);
        } catch (BackendException e) {
            log.accept("[VoucherCodePool.appendCodes] append failed: " + e.getMessage());
            return;
        }

        int inserted;
        synchronized (poolLock) {
            inserted = store.insertAvailableCodes(rows(list, s.serialNumber, "append"));
        }
        log.accept("[VoucherCodePool.appendCodes] " + inserted + " of " + list.size() + " code(s) new");
    }

    /**
     * Unpins codes that are gone or dated before today, then voids the unused codes of past days.
     */
    private void voidUnusedBeforeToday(String today) {
        Iterator<String> it = pinned.iterator();
        while (it.hasNext()) {
            VoucherCodeStore.Row row = store.findByCode(it.next());
            // Codes that are gone or dated before today are unpinned, so that pinned does not grow
            // with codes the store no longer holds.
            if (row == null || row.voucherDate == null || row.voucherDate.compareTo(today) < 0) {
                it.remove();
            }
        }
        int invalidated;
        synchronized (poolLock) {
            invalidated = store.invalidateUnusedBeforeDate(today);
        }
        if (invalidated > 0) {
            log.accept("[VoucherCodePool.voidUnusedBeforeToday] " + invalidated
                    + " code(s) before " + today + " dropped");
        }
    }

    /** Returns expired reservations to the pool, except pinned and mirrored codes. */
    private void reclaimExpiredReserved() {
        synchronized (poolLock) {
            // Pinned and mirrored codes are kept out of the reclaim; a code held for an order or
            // awaiting its report must not be handed to another transaction.
            Set<String> hold = new HashSet<>(pinned);
            for (VoucherCodeStore.Row mirror : store.loadAllMirrors()) {
                hold.add(mirror.voucherCode);
            }
            int reclaimed = store.reclaimExpiredReserved(RESERVED_RECLAIM_MS, hold);
            // Order-bound reservations get a three-day window instead of 30 minutes, e.g. 3 × 24 ×
            // 60 × 60 × 1000 = 259,200,000 ms.
            int reclaimedOrderBound = store.reclaimExpiredOrderBoundReserved(ORDER_BOUND_RECLAIM_MS, hold);
            if (reclaimed + reclaimedOrderBound > 0) {
                log.accept("[VoucherCodePool.reclaimExpiredReserved] " + reclaimed + " + "
                        + reclaimedOrderBound + " (bound) back in the pool");
            }
        }
    }

    private List<VoucherCodeStore.Row> rows(List<VoucherCode> list, String deviceCode, String defaultGenType) {
        List<VoucherCodeStore.Row> rows = new ArrayList<>();
        for (VoucherCode c : list) {
            // Codes already reported are never inserted again, even if the backend still lists
            // them.
            if (isAlreadyReported(c.code)) {
                log.accept("[VoucherCodePool.rows] " + c.code + " was reported — skipped");
                continue;
            }
            VoucherCodeStore.Row r = new VoucherCodeStore.Row();
            r.voucherCode = c.code;
            // A code without a date is treated as today's.
            r.voucherDate = c.voucherDate == null || c.voucherDate.isEmpty() ? today() : c.voucherDate;
            // A code without a sequence number sorts after every numbered code.
            r.seqNo = c.seqNo == null ? Integer.MAX_VALUE : c.seqNo;
            r.genType = c.genType == null || c.genType.isEmpty() ? defaultGenType : c.genType;
            r.status = 0;
            r.deviceCode = deviceCode;
            r.timeMills = clock.getAsLong();
            rows.add(r);
        }
        return rows;
    }

    /** At most {@link #RETRY_BATCH_LIMIT} reports per pass: pending rows first, then mirrors. */
    private void retryPendingReportsInternal() {
        flushExpiredDefers();
        restorePendingMirrors();
        Set<String> attempted = new HashSet<>();

        for (VoucherCodeStore.Row row : store.queryPendingReports(RETRY_BATCH_LIMIT)) {
            attempted.add(row.voucherCode);
            reportOne(row);
        }

        for (VoucherCodeStore.Row mirror : store.loadAllMirrors()) {
            // The mirror pass fills up only what the pending rows left of the batch; with 3
            // pending rows at most 2 mirrors are reported.
            if (attempted.size() >= RETRY_BATCH_LIMIT) {
                break;
            }
            String code = mirror.voucherCode;
            // Deferred codes wait for their print verdict and are skipped, as are codes already
            // tried in this pass.
            if (attempted.contains(code) || deferred.contains(code)) {
                continue;
            }
            if (isAlreadyReported(code)) {
                store.deleteMirror(code);
                continue;
            }
            attempted.add(code);
            reportOne(mirror);
        }
    }

    /** Ends defers older than {@link #REPORT_DEFER_MAX_MS}, so their codes get reported as printed. */
    private void flushExpiredDefers() {
        long now = clock.getAsLong();
        for (Map.Entry<String, Long> e : deferredSince.entrySet()) {
            // A defer started at 10,000 ms expires at 130,000 ms; from then on its code is
            // reported as printed.
            if (now - e.getValue() < REPORT_DEFER_MAX_MS) {
                continue;
            }
            if (deferred.remove(e.getKey())) {
                log.accept("[VoucherCodePool.flushExpiredDefers] " + e.getKey()
                        + " unconfirmed for " + (now - e.getValue()) + " ms — reported as printed");
            }
            deferredSince.remove(e.getKey());
        }

        // A code added to deferred without a start time would never expire; dropping deferred
        // entries that have no timestamp keeps the two collections in step.
        deferred.removeIf(code -> !deferredSince.containsKey(code));
    }

    /** Turns mirrors of unreported, non-deferred codes that are not pending in the store back into pending rows. */
    private void restorePendingMirrors() {
        for (VoucherCodeStore.Row mirror : store.loadAllMirrors()) {
            String code = mirror.voucherCode;
            if (isAlreadyReported(code)) {
                store.deleteMirror(code);
                continue;
            }
            if (deferred.contains(code)) {
                continue;
            }
            synchronized (poolLock) {
                VoucherCodeStore.Row row = store.findByCode(code);
                if (row != null && row.is(1)) {
                    continue;
                }
                VoucherCodeStore.Row restored = adoptMirror(code, mirror);
                if (restored != null) {
                    log.accept("[VoucherCodePool.restorePendingMirrors] " + code + " pending again from its mirror");
                }
            }
        }
    }

    /** The code's pending row; the store's row wins, the mirror is the fallback. */
    private VoucherCodeStore.Row resolvePendingForReport(String code) {
        if (isAlreadyReported(code)) {
            store.deleteMirror(code);
            return null;
        }

        VoucherCodeStore.Row row = store.findByCode(code);
        if (row != null && row.is(1)
                && row.printStatus != null) {
            return row;
        }
        VoucherCodeStore.Row mirror = store.loadMirror(code);
        if (mirror == null) {
            return null;
        }

        synchronized (poolLock) {
            return adoptMirror(code, mirror);
        }
    }

    /** Rebuilds a pending row from the copy, unless another writer owns the code by now. */
    private VoucherCodeStore.Row adoptMirror(String code, VoucherCodeStore.Row mirror) {
        // While the print is unconfirmed the mirror stays a mirror; rebuilding a pending row now
        // would let the report go out before the verdict.
        if (deferred.contains(code)) {
            return null;
        }

        VoucherCodeStore.Row current = store.findByCode(code);
        if (current != null && current.is(1)) {
            // A pending row without a print status is not yet ready to report, so the mirror is
            // not adopted over it.
            return current.printStatus == null ? null : current;
        }
        // A code already returned to the pool means the print was rolled back; adopting the mirror
        // would report a ticket that was never printed.
        if (current != null && current.is(0)) {
            log.accept("[VoucherCodePool.adoptMirror] " + code
                    + " is back in the pool — stale mirror deleted");
            store.deleteMirror(code);
            return null;
        }

        // A mirror with no print status counts as printed; only an explicit status other than 1 is
        // reported as failed.
        boolean printed = mirror.printStatus == null || mirror.printStatus == 1;
        VoucherCodeStore.Row reborn = store.markPendingReport(code, printed, mirror.orderId,
                mirror.amount, mirror.printTime, mirror.deviceCode,
                mirror.voucherDate == null || mirror.voucherDate.isEmpty() ? today()
                        : mirror.voucherDate, mirror.transactionId);
        return reborn == null || reborn.printStatus == null ? null : reborn;
    }

    /** Reports one pending code; on success tombstones it and deletes its row and mirror, else keeps it mirrored. */
    private void reportOne(VoucherCodeStore.Row row) {
        String code = row.voucherCode;
        VoucherCodeStore.Row pending;
        synchronized (poolLock) {
            if (deferred.contains(code)) {
                log.accept("[VoucherCodePool.reportOne] " + code + " waits until the print is confirmed");
                return;
            }
            if (isAlreadyReported(code)) {
                store.deleteByCode(code);
                store.deleteMirror(code);
                return;
            }
            pending = store.findByCode(code);
            if (pending == null || !pending.is(1)
                    || pending.printStatus == null) {
                pending = resolvePendingForReport(code);
            }
            if (pending == null || !pending.is(1)
                    || pending.printStatus == null) {
                log.accept("[VoucherCodePool.reportOne] " + code + " is not pending a report");
                return;
            }
            // Only the first caller that adds the code to reportInFlight goes on; a second
            // concurrent call for the same code returns here, so one code never produces two
            // reports at once.
            if (!reportInFlight.add(code)) {
                return;
            }
            store.touchRetry(code);
        }
        try {
            ActiveBackends active = backends.get();
            MachineSession s = session.get();
            VoucherCodeSource source = active == null ? null : active.primary.voucherCodes();
            if (source == null || s == null) {
                log.accept("[VoucherCodePool.reportOne] " + code
                        + " kept pending — no backend to report to");
                mirror(pending);
                return;
            }

            VoucherCodeReport report = new VoucherCodeReport(code,
                    pending.printStatus == 1, pending.orderId, pending.amount,
                    pending.printTime, pending.genType);
            try {
                source.report(s, report);
            } catch (BackendException e) {
                log.accept("[VoucherCodePool.reportOne] " + code + " kept pending: " + e.getMessage());
                mirror(pending);
                return;
            }

            // The backend accepted the report, but without a tombstone the code could be re-sent
            // after a restart; keeping it mirrored means a later retry finds it and, once the
            // tombstone is written, deletes the row and mirror.
            if (!markReported(code)) {
                log.accept("[VoucherCodePool.reportOne] " + code
                        + " reported, but not noted as reported — kept pending");
                mirror(pending);
                return;
            }
            synchronized (poolLock) {
                VoucherCodeStore.Row current = store.findByCode(code);
                // A row with status 0 is back in the pool and belongs to a newer hand-out, so only
                // a row still in a non-available state is deleted after the report.
                if (current != null && !current.is(0)) {
                    store.deleteByCode(code);
                }
            }
            store.deleteMirror(code);
            log.accept("[VoucherCodePool.reportOne] " + code + " reported "
                    + (pending.printStatus == 1 ? "printed" : "failed")
                    + ", order " + pending.orderId);
        } finally {
            reportInFlight.remove(code);
        }
    }

    /** Store tombstone + in-memory copy. */
    private boolean isAlreadyReported(String code) {
        if (code == null) {
            return false;
        }
        if (reportedDone.contains(code)) {
            return true;
        }
        if (store.isTombstoned(code)) {
            reportedDone.add(code);
            return true;
        }
        return false;
    }

    private boolean markReported(String code) {
        if (!store.addTombstone(code)) {
            return false;
        }
        reportedDone.add(code);
        return true;
    }

    private void hydrateReportedTombstones() {
        reportedDone.addAll(store.tombstones());
    }

    /** A mirror that cannot be written is a report that dies with the pool file. */
    private void mirror(VoucherCodeStore.Row row) {
        // A failed mirror write is retried up to three times before the report relies on the pool
        // file alone.
        final int attempts = 3;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            if (store.saveMirror(row)) {
                return;
            }
        }
        log.accept("[VoucherCodePool.mirror] " + row.voucherCode
                + " has no mirror — its report relies on the pool file");
    }

    private void clearDefer(String code) {
        deferred.remove(code);
        deferredSince.remove(code);
    }

    boolean isReportDeferred(String code) {
        return deferred.contains(code);
    }

    VoucherCodeStore store() {
        return store;
    }

    private String deviceCode() {
        MachineSession s = session.get();
        // Without a session or serial number the device code is the empty string.
        return s == null || s.serialNumber == null ? "" : s.serialNumber;
    }

    /** Today in the machine's TZ. */
    String today() {
        return dateOffset(0);
    }

    /** A calendar date {@code daysAhead} days from today, in the machine's TZ. */
    private String dateOffset(int daysAhead) {
        Calendar c = Calendar.getInstance(zone, Locale.ROOT);
        c.setTimeInMillis(clock.getAsLong());
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(zone);
        return f.format(c.getTime());
    }

    /** Print time in the machine's TZ, to the second. */
    private String nowPrintTime() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(zone);
        return f.format(new Date(clock.getAsLong()));
    }

    /** What vend takes from the pool. */
    public static final class Hold {
        public final String code;
        /** Already handed to the printer by an earlier attempt. */
        public final boolean started;

        Hold(String code, boolean started) {
            this.code = code;
            this.started = started;
        }

        @Override
        public String toString() {
            return code + (started ? " (already at the printer)" : "");
        }
    }
}
