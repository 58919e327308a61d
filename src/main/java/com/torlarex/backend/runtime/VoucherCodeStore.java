/*
 * Keeps a pool of voucher codes in a LinkedHashMap backed by voucher_codes.json, and moves each
 * row between AVAILABLE, RESERVED and PENDING_REPORT as codes are leased, bound to orders,
 * printed, reclaimed or rolled back. Every change rewrites the whole file through save() and
 * write(), which stage a .tmp file and then move it into place. Each sale result waiting to be
 * reported also gets its own mirror JSON in the pending directory. A capped tombstone set lists
 * reported codes, and insertAvailableCodes refuses any code found in either place. The constructor
 * loads all of this first, public methods synchronize on the store, and the cache-row lookups hand
 * out copies.
 */
package com.torlarex.backend.runtime;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class VoucherCodeStore {

    /**
     * Values of Row.status; PRINT_SUCCESS and PRINT_FAIL below are values of the separate
     * Row.printStatus field, so the numbers 1 and 2 mean different things depending on which field
     * holds them.
     */
    public static final int AVAILABLE = 0;

    public static final int PENDING_REPORT = 1;

    public static final int REPORTED = 2;

    public static final int RESERVED = 3;

    public static final int PRINT_SUCCESS = 1;

    public static final int PRINT_FAIL = 2;

    static final String CODES_FILE = "voucher_codes.json";

    static final String PENDING_DIR = "voucher_pending_json";

    /**
     * Stamped into every mirror envelope by saveMirror; readMirror reads envelopes without looking
     * at it.
     */
    private static final int MIRROR_VERSION = 1;

    static final String TOMBSTONE_DIR = "voucher_reported_tombstone";

    static final String TOMBSTONE_FILE = "reported_tombstones.json";

    /**
     * When addTombstone pushes the set past this size, the oldest codes are dropped first.
     */
    static final int MAX_TOMBSTONES = 5000;

    private static final Gson GSON = new Gson();

    /**
     * Gson needs these reflective types to read generic collections, because a plain class literal
     * cannot carry the element type.
     */
    private static final Type ROWS = new TypeToken<List<Row>>() {
    }.getType();

    private static final Type CODES = new TypeToken<LinkedHashSet<String>>() {
    }.getType();

    /**
     * Lease order for takeTodayAvailable: lowest seqNo first, then lowest queueOrder, with null in
     * either field sorting after every number; e.g. seqNo 3 beats a null seqNo, and two rows with
     * seqNo 3 are ranked by queueOrder.
     */
    private static final Comparator<Row> ORDER = Comparator
            .comparing((Row r) -> r.seqNo == null ? Integer.MAX_VALUE : r.seqNo)
            .thenComparing(r -> r.queueOrder == null ? Long.MAX_VALUE : r.queueOrder);

    // ---- state --------------------------------------------------------

    /** The in-memory cache of voucher_codes.json, keyed by voucher code. */
    private final Map<String, Row> rows = new LinkedHashMap<>();


    /**
     * Insertion order doubles as age: the first element is the oldest, and it is the one evicted
     * over MAX_TOMBSTONES.
     */
    private final LinkedHashSet<String> tombstones = new LinkedHashSet<>();


    private final File codesFile;

    private final File pendingDir;

    private final File tombstoneFile;

    /**
     * Supplies every timestamp the store writes, including lease times, mirror savedAt and the
     * suffix of set-aside .bad files.
     */
    private final LongSupplier clock;

    private final Consumer<String> log;

    /**
     * The directory is created and state is loaded before the constructor returns; unreadable
     * files are logged and set aside instead of thrown.
     */
    public VoucherCodeStore(File dir, LongSupplier clock, Consumer<String> log) {
        this.codesFile = new File(dir, CODES_FILE);
        this.pendingDir = new File(dir, PENDING_DIR);
        this.tombstoneFile = new File(new File(dir, TOMBSTONE_DIR), TOMBSTONE_FILE);
        this.clock = clock;
        this.log = log;
        dir.mkdirs();
        load();
    }

    // ---- lookups ------------------------------------------------------

    public synchronized Row findByCode(String code) {
        // Empty codes never reach the map, and a copy is returned so a caller cannot change a
        // cached row without going through a method that saves.
        Row r = empty(code) ? null : rows.get(code);
        return r == null ? null : r.copy();
    }

    public synchronized int size() {
        return rows.size();
    }

    // ---- status machine -----------------------------------------------

    public synchronized VoucherCodeStore.Row markPendingReport(String voucherCode, boolean printSuccess,
            String orderId, Double amount, String printTime,
            String deviceCode, String voucherDate, String transactionId) {
        if (empty(voucherCode)) {
            return null;
        }
        VoucherCodeStore.Row row = rows.get(voucherCode);
        if (row == null) {
            // unknown code: create a row for it so the report can still be queued
            log.accept("[VoucherCodeStore.markPendingReport] no row for " + voucherCode + " \u2014 created");
            row = new VoucherCodeStore.Row();
            row.voucherCode = voucherCode;
            row.voucherDate = voucherDate;
            row.deviceCode = deviceCode;
            row.timeMills = clock.getAsLong();
            rows.put(voucherCode, row);
        }
        // 1 and 2 are the PRINT_SUCCESS and PRINT_FAIL values.
        row.printStatus   = printSuccess ? 1 : 2;
        row.status        = VoucherCodeStore.PENDING_REPORT;
        if (!empty(orderId)) {
            row.orderId = orderId;
        }
        if (!empty(transactionId)) {
            row.transactionId  = transactionId;
        }
        if (amount != null) {
            row.amount = amount;
        }
        // A retry that passes a later print time does not replace the first one.
        if (empty(row.printTime) && !empty(printTime)) {
            row.printTime = printTime;
        }
        if (empty(row.deviceCode) && !empty(deviceCode)) {
            row.deviceCode = deviceCode;
        }
        if (empty(row.voucherDate) && !empty(voucherDate)) {
            row.voucherDate = voucherDate;
        }
        // Set only when missing, so the row keeps its earlier time and its place in the
        // oldest-first report order.
        if (row.timeMills == null) {
            row.timeMills = clock.getAsLong();
        }
        save();
        return row.copy();
    }

    /**
     * Unlike releaseReservedToAvailable, this frees any RESERVED row, bound or unbound and with or
     * without a print status.
     */
    public synchronized boolean forceReleaseReserved(String voucherCode) {
        Row r = empty(voucherCode) ? null : rows.get(voucherCode);
        if (r == null || !r.is(VoucherCodeStore.RESERVED)) {
            return false;
        }
        backToPool(r);
        save();
        log.accept("[VoucherCodeStore.forceReleaseReserved] " + voucherCode + " RESERVED -> AVAILABLE");
        return true;
    }

    /**
     * Picks the matching row with the largest timeMills, counting null as 0; because of >=, a
     * later row in map order wins a tie.
     */
    public synchronized Row findPendingReportByTransaction(String transactionId) {
        if (empty(transactionId)) {
            return null;
        }
        // the most recent match wins
        Row best = null;
        for (Row r : rows.values()) {
            if (transactionId.equals(r.transactionId)
                    && r.is(VoucherCodeStore.PENDING_REPORT) && r.printStatus != null
                    && (best == null || time(r) >= time(best))) {
                best = r;
            }
        }
        return best == null ? null : best.copy();
    }

    /**
     * Matches on transactionId only, which bindReservedToOrder fills with the order pay number.
     */
    public synchronized Row findOrderBoundReserved(String orderPaySn) {
        if (empty(orderPaySn)) {
            return null;
        }
        Row best = null;
        for (Row r : rows.values()) {
            // plain RESERVED only: no print status attached
            if (orderPaySn.equals(r.transactionId)
                    && r.plainReserved() && (best == null || time(r) >= time(best))) {
                best = r;
            }
        }
        return best == null ? null : best.copy();
    }

    /**
     * Dates match by exact string equality, so ymd must use the same format as stored voucherDate
     * values.
     */
    public synchronized long countAvailableOnDate(String ymd) {
        if (empty(ymd)) {
            return 0 ;
        }
        long n = 0;
        for (Row r : rows.values()) {
            if (ymd.equals(r.voucherDate) && r.is(VoucherCodeStore.AVAILABLE)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Deletes, rather than recycles, rows dated strictly before todYmd that never got a print
     * status and are still AVAILABLE or RESERVED, bound or not. Dates compare as strings, which
     * equals date order only for fixed-width digits written year first. Removal goes through the
     * iterator, because removing from the map inside the loop would throw
     * ConcurrentModificationException.
     */
    public synchronized int invalidateUnusedBeforeDate(String todYmd) {
        if (empty(todYmd)) {
            return 0;
        }
        int invalidated = 0;
        Iterator<Row> it = rows.values().iterator();
        while (it.hasNext()) {
            Row r = it.next();
            // Kept: rows without a date, dated today or later, without a status, in the report
            // path, or carrying any print status.
            if (r.voucherDate == null || r.voucherDate.compareTo(todYmd) >= 0
                    || r.status == null
                    || r.is(VoucherCodeStore.PENDING_REPORT) || r.is(VoucherCodeStore.REPORTED)
                    || r.printStatus != null) {
                continue;
            }
            if (r.is(VoucherCodeStore.AVAILABLE) || r.is(VoucherCodeStore.RESERVED)) {
                it.remove();
                invalidated++;
                log.accept("[VoucherCodeStore.invalidateUnusedBeforeDate] "
                        + r.voucherCode + " of " + r.voucherDate
                        + " dropped (status " + r.status + ", bound " + r.bound() + ")");
            }
        }
        // The file is rewritten only when something was removed.
        if (invalidated > 0) {
            save();
        }
        return invalidated;
    }

    /**
     * Attaches an order to a plain RESERVED lease and restarts its lease time. From then on
     * releaseReservedToAvailable and reclaimExpiredReserved skip it, and only
     * reclaimExpiredOrderBoundReserved or forceReleaseReserved return it to the pool.
     */
    public synchronized boolean bindReservedToOrder(String voucherCode, String orderPaySn,
            String orderId, Double voucherAmount) {
        Row r = empty(voucherCode) || empty(orderPaySn) ? null : rows.get(voucherCode);
        if (r == null || !r.plainReserved()) {
            log.accept("[VoucherCodeStore.bindReservedToOrder] " + voucherCode
                    + " is not plain RESERVED \u2014 not bound");
            return false;
        }
        r.transactionId = orderPaySn;
        if (!empty(orderId)) {
            r.orderId = orderId;
        }
        if (voucherAmount != null) {
            r.amount = voucherAmount;
        }
        r.timeMills = clock.getAsLong();
        save();
        return true;
    }

    /**
     * Leases the first AVAILABLE row for ymd in ORDER; e.g. rows with seqNo 2 and seqNo 1 for that
     * date give up seqNo 1. A null ymd or no match returns null without saving, and the strict <
     * keeps the earlier row in map order on a tie.
     */
    public synchronized VoucherCodeStore.Row takeTodayAvailable(String ymd) {
        Row best = null;
        for (Row r : rows.values()) {
            if (r.is(VoucherCodeStore.AVAILABLE)
                    && ymd != null && ymd.equals(r.voucherDate)
                    && (best == null || ORDER.compare(r, best) < 0)) {
                best = r;
            }
        }
        if (best == null) {
            return null;
        }
        // taken codes start as a plain RESERVED lease
        best.status    = VoucherCodeStore.RESERVED;
        // A fresh lease carries no print status, which is what plainReserved() checks for.
        best.printStatus = null;
        best.timeMills = clock.getAsLong();
        save();
        return best.copy();
    }

    /**
     * Renews a plain lease, bound or not, so a reclaim sweep measures expiry from now.
     */
    public synchronized boolean touchReservedLease(String voucherCode) {
        Row r = empty(voucherCode) ? null : rows.get(voucherCode);
        if (r == null || !r.plainReserved()) {
            return false;
        }
        r.timeMills = clock.getAsLong();
        save();
        return true;
    }

    public synchronized boolean rollbackPendingReportToAvailable(String voucherCode) {
        // printStatus is null-checked before the != comparison, which unboxes it and would throw
        // on null; a PRINT_FAIL row stays PENDING_REPORT.
        Row r = empty(voucherCode) ? null : rows.get(voucherCode);
        // only a PENDING_REPORT row with PRINT_SUCCESS is rolled back
        if (r == null || !r.is(VoucherCodeStore.PENDING_REPORT)
                || r.printStatus == null || r.printStatus != VoucherCodeStore.PRINT_SUCCESS) {
            log.accept("[VoucherCodeStore.rollbackPendingReportToAvailable] " + voucherCode
                    + " is not a printed PENDING_REPORT \u2014 not rolled back");
            return false;
        }
        backToPool(r);
        save();
        log.accept("[VoucherCodeStore.rollbackPendingReportToAvailable] " + voucherCode + " PENDING_REPORT -> AVAILABLE");
        return true;
    }

    /**
     * Frees only an unbound plain lease; the false result lets callers see the code was not
     * released.
     */
    public synchronized boolean releaseReservedToAvailable(String voucherCode) {
        Row r = empty(voucherCode) ? null : rows.get(voucherCode);
        if (r == null || !r.plainReserved()) {
            return false;
        }
        // a lease bound to an order is kept; only the order-bound sweep releases it
        if  (r.bound()){
            log.accept("[VoucherCodeStore.releaseReservedToAvailable] "
                    + voucherCode + " is bound to " + r.transactionId + " \u2014 kept");
            return false;
        }
        backToPool(r);
        save();
        return true;
    }

    public synchronized int reclaimExpiredReserved(long expiryMillis, Collection<String> activeCodes) {
        return reclaim(expiryMillis, activeCodes, false);
    }

    public synchronized int reclaimExpiredOrderBoundReserved(long expiryMillis, Collection<String> activeCodes) {
        return reclaim(expiryMillis, activeCodes, true);
    }

    /**
     * Expires plain leases of one kind (bound when wantBound is true) whose timeMills is at or
     * before now minus expiryMillis. E.g. now 10000 and expiry 3000 give cutoff 7000: a lease
     * stamped 7000 is reclaimed, one stamped 7001 is kept.
     */
    private int reclaim(long expiryMillis, Collection<String> activeCodes, boolean wantBound) {
        long cutoff = clock.getAsLong() - expiryMillis;
        boolean changed = false;
        int reclaimed = 0;
        for (Row r : rows.values()) {
            if (!r.plainReserved() || r.bound() != wantBound) {
                continue;
            }
            // codes still in use are left alone
            if (activeCodes != null && activeCodes.contains(r.voucherCode)) {
                continue;
            }
            // A lease without a time is stamped instead of reclaimed, so it gets a full period
            // from this sweep; the stamp still has to be saved, hence changed.
            if (r.timeMills == null) {
                changed = true;
                r.timeMills = clock.getAsLong();
                continue;
            }
            if (r.timeMills <= cutoff) {
                changed = true;
                backToPool(r);
                reclaimed++;
                log.accept("[VoucherCodeStore.reclaim] " + r.voucherCode + (wantBound ? " (bound)" : "") + " RESERVED -> AVAILABLE, lease expired");
            }
        }
        if (changed) {
            save();
        }
        return reclaimed;
    }


    /**
     * Adds supplied codes as AVAILABLE copies, skipping null or empty codes, tombstoned codes,
     * codes with a pending mirror file and codes already stored. Returns the number added and
     * saves only if that number is above 0.
     */
    public synchronized int insertAvailableCodes(List<Row> supplied) {
        if (supplied == null || supplied.isEmpty()) {
            return 0;
        }
        // next becomes one past the highest stored queueOrder, so new codes queue after old ones;
        // stored orders 0 to 4 give next 5.
        long next = 0;
        for (Row r : rows.values()) {
            if (r.queueOrder != null && r.queueOrder >= next) {
                next = r.queueOrder + 1;
            }
        }
        int n = 0;
        for (int i = 0; i < supplied.size(); i++) {
            Row r = supplied.get(i);
            if (r == null || empty(r.voucherCode)) {
                continue;
            }
            if (tombstones.contains(r.voucherCode)) {
                // already reported
                log.accept("[VoucherCodeStore.insertAvailableCodes] " + r.voucherCode + " was reported \u2014 skipped");
                continue;
            }
            if (mirrorFile(r.voucherCode).exists()) {
                // a report for this code is still pending
                log.accept("[VoucherCodeStore.insertAvailableCodes] " + r.voucherCode + " is pending a report \u2014 skipped");
                continue;
            }
            // never overwrite a known code
            if (rows.containsKey(r.voucherCode)) {
                continue;
            }
            // A copy is stored so later edits to the caller's objects do not reach the cache.
            Row clean = r.copy();
            if (clean.status == null) {
                clean.status = VoucherCodeStore.AVAILABLE;
            }
            if (clean.queueOrder == null) {
                // Uses the input index rather than the count added, so skipped entries leave gaps:
                // with next 5 and entry 1 of 3 skipped, the others get 5 and 7.
                clean.queueOrder = next + i;
            }
            if (clean.timeMills == null) {
                clean.timeMills = clock.getAsLong();
            }
            rows.put(clean.voucherCode, clean);
            n++;
        }
        if (n > 0) {
            save();
        }
        return n;
    }

    /**
     * Saves only when a row was actually removed.
     */
    public synchronized void deleteByCode(String voucherCode) {
        if (!empty(voucherCode) && rows.remove(voucherCode) != null) {
            save();
        }
    }

    // ---- report queue -------------------------------------------------

    public synchronized List<Row> queryPendingReports(int limit) {
        List<Row> hit = new ArrayList<>();
        for (Row r : rows.values()) {
            if (r.is(VoucherCodeStore.PENDING_REPORT) && r.printStatus != null
                    && (r.printStatus == VoucherCodeStore.PRINT_SUCCESS || r.printStatus == VoucherCodeStore.PRINT_FAIL)) {
                hit.add(r);
            }
        }
        hit.sort(Comparator.comparingLong(VoucherCodeStore::time));
        List<Row> out = new ArrayList<>();
        for (Row r : hit) {
            if (out.size() >= limit) {
                break;
            }
            out.add(r.copy());
        }
        return out;
    }

    /**
     * Stamps any row regardless of status; backToPool clears the stamp again.
     */
    public synchronized void touchRetry(String voucherCode) {
        Row r = empty(voucherCode) ? null : rows.get(voucherCode);
        if (r == null) {
            return;
        }
        r.lastRetryMills = clock.getAsLong();
        save();
    }

    /**
     * Clears all sale and order data so a reused code carries nothing from its last sale; callers
     * save afterwards.
     */
    private void backToPool(Row r) {
        r.status = VoucherCodeStore.AVAILABLE;
        r.printStatus = null;
        r.orderId = null;
        r.transactionId = null;
        r.amount = null;
        r.printTime = null;
        r.lastRetryMills = null;
        // keeps timeMills, genType, seqNo and queueOrder
    }

    /**
     * Null counts as 0, so untimed rows rank as the oldest.
     */
    private static long time(Row r) {
        return r.timeMills == null ? 0L : r.timeMills;
    }

    /**
     * Reads rows, then tombstones, then deletes leftover mirror staging files. An unparseable
     * codes file is renamed with a timestamped .bad suffix, keeping its content while the store
     * starts with no rows. An unreadable tombstone file is only logged, leaving the set empty.
     */
    private void load() {
        if (codesFile.exists()) {
            try (Reader in = Files.newBufferedReader(codesFile.toPath(), StandardCharsets.UTF_8)) {
                List<Row> all = GSON.fromJson(in, ROWS);
                if (all != null) {
                    for (Row r : all) {
                        if (r != null && !empty(r.voucherCode)) {
                            rows.put(r.voucherCode, r);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                File dump = new File(codesFile.getPath() + "." + clock.getAsLong() + ".bad");
                log.accept("[VoucherCodeStore.load] " + codesFile + " unreadable, moved to " + dump.getName() + ": " + e);
                codesFile.renameTo(dump);
            }
        }
        if (tombstoneFile.exists()) {
            try (Reader in = Files.newBufferedReader(tombstoneFile.toPath(), StandardCharsets.UTF_8)) {
                LinkedHashSet<String> codes = GSON.fromJson(in, CODES);
                if (codes != null) {
                    tombstones.addAll(codes);
                }
            } catch (IOException | RuntimeException e) {
                log.accept("[VoucherCodeStore.load] " + tombstoneFile + " unreadable: " + e);
            }
        }
        // Only the pending directory is swept; the .tmp siblings of the codes and tombstone files
        // live elsewhere.
        File[] temps = pendingDir.listFiles((d, n) -> n.endsWith(".tmp"));
        if (temps != null) {
            for (File t : temps) {
                t.delete(); // leftover staging files
            }
        }
    }

    /**
     * Writes the whole map in map order every time; a failed write is logged and swallowed, so
     * memory stays ahead of disk until the next successful save.
     */
    private void save() {
        try {
            write(codesFile, GSON.toJson(new ArrayList<>(rows.values()), ROWS));
        } catch (IOException e) {
            log.accept("[VoucherCodeStore.save] " + codesFile + " not written: " + e);
        }
    }

    // ---- one JSON per sale attempt's result ---------------------------

    public synchronized boolean saveMirror(Row row) {
        if (row == null || empty(row.voucherCode) || row.printStatus == null) {
            log.accept("[VoucherCodeStore.saveMirror] " + row + " has no code or print status \u2014 not mirrored");
            return false;
        }
        Envelope e = new Envelope();
        e.version = VoucherCodeStore.MIRROR_VERSION;
        e.savedAt = clock.getAsLong();
        e.record = row.copy();
        e.record.status = VoucherCodeStore.PENDING_REPORT;
        try {
            write(mirrorFile(row.voucherCode), GSON.toJson(e));
            return true;
        } catch (IOException ex) {
            log.accept("[VoucherCodeStore.saveMirror] " + row.voucherCode + " not mirrored: " + ex);
            return false;
        }
    }

    /// also deletes the mirror's staging file.
    public synchronized boolean deleteMirror(String voucherCode) {
        if (empty(voucherCode)) {
            return true;
        }
        File mirror = mirrorFile(voucherCode);
        new File(mirror.getPath() + ".tmp").delete();
        if (!mirror.exists()) {
            return true;
        }
        boolean gone = mirror.delete();
        if (!gone) {
            log.accept("[VoucherCodeStore.deleteMirror] " + mirror + " could not be deleted");
        }
        return gone;
    }

    public synchronized boolean mirrorExists(String voucherCode) {
        return !empty(voucherCode) && mirrorFile(voucherCode).exists();
    }

    public synchronized Row loadMirror(String voucherCode) {
        if (empty(voucherCode)) {
            return null;
        }
        File mirror = mirrorFile(voucherCode);
        return mirror.exists() ? readMirror(mirror) : null;
    }

    /**
     * Only .json names are read, so set-aside .bad files and .tmp files are ignored; unreadable
     * mirrors are omitted from the result.
     */
    public synchronized List<Row> loadAllMirrors() {
        File[] hit = pendingDir.listFiles((d, n) -> n.endsWith(".json"));
        if (hit == null || hit.length == 0) {
            return Collections.emptyList();
        }
        // oldest first
        Arrays.sort(hit, Comparator.comparingLong(File::lastModified));
        List<Row> out = new ArrayList<>();
        for (File f : hit) {
            Row r = readMirror(f);
            if (r != null) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Accepts an envelope only if it has a record, a code, a print status and a file name equal to
     * fileName(code), so a renamed or copied file is rejected. Any failure, including a parse
     * error or an empty file that Gson reads as null, renames the file to .bad, or to a
     * timestamped .bad if that name is taken, and returns null.
     */
    private Row readMirror(File f) {
        try (Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            Envelope e = GSON.fromJson(in, Envelope.class);
            Row r = e == null ? null : e.record;
            if (r == null || empty(r.voucherCode)) {
                throw new IllegalStateException("no record or code");
            }
            if (r.printStatus == null) {
                throw new IllegalStateException("no print status");
            }
            if (!fileName(r.voucherCode).equals(f.getName())) {
                throw new IllegalStateException("file name does not match the code");
            }
            r.status = VoucherCodeStore.PENDING_REPORT;
            return r;
        } catch (IOException | RuntimeException e) {
            // renamed, never deleted
            File dump = new File(f.getPath() + ".bad");
            boolean moved = f.renameTo(dump.exists() ? new File(f.getPath() + "." + clock.getAsLong() + ".bad")
                    : dump);
            log.accept("[VoucherCodeStore.readMirror] " + f + " unreadable (" + e.getMessage()
                    + "), set aside: " + moved);
            return null;
        }
    }

    private File mirrorFile(String code) {
        return new File(pendingDir, fileName(code));
    }

    /**
     * Characters other than letters, digits, '.', '_' and '-' become '_'. When anything was
     * replaced, the code's hash in hex is appended so that codes such as A/1 and A:1, which both
     * turn into A_1, still get distinct names; a code needing no change maps to itself plus .json.
     */
    static String fileName(String code) {
        String safe = code.replaceAll("[^A-Za-z0-9._-]", "_");
        return (safe.equals(code) ? safe : safe + "_" + Integer.toHexString(code.hashCode())) + ".json";
    }

    // ---- reported-code tombstones -------------------------------------

    public synchronized boolean isTombstoned(String voucherCode) {
        return !empty(voucherCode) && tombstones.contains(voucherCode);
    }

    /**
     * Moves or adds the code to the newest end, evicts the oldest codes beyond MAX_TOMBSTONES,
     * then rewrites the file. On a write failure the code is removed from memory and false is
     * returned, while any evicted codes stay evicted.
     */
    public synchronized boolean addTombstone(String voucherCode) {
        if (empty(voucherCode)) {
            return false;
        }
        tombstones.remove(voucherCode); // re-add to the newest end
        tombstones.add(voucherCode);
        // Usually at most one eviction, since each call adds one code; more only if the loaded set
        // was already larger.
        while (tombstones.size() > VoucherCodeStore.MAX_TOMBSTONES) {
            String old = tombstones.iterator().next();
            tombstones.remove(old);
            log.accept("[VoucherCodeStore.addTombstone] " + old + " forgotten, "
                    + VoucherCodeStore.MAX_TOMBSTONES + " reported codes kept \u2014 the backend must not hand it out again");
        }
        try {
            write(tombstoneFile, GSON.toJson(tombstones, CODES));
            return true;
        } catch (IOException e) {
            tombstones.remove(voucherCode);
            log.accept("[VoucherCodeStore.addTombstone] " + voucherCode + " not written: " + e);
            return false;
        }
    }

    /** Lifts a code's tombstone, so its report can go out again. */
    public synchronized void removeTombstone(String voucherCode) {
        // The file is written only when the code was actually present.
        if (empty(voucherCode) || !tombstones.remove(voucherCode)) {
            return;
        }
        try {
            write(tombstoneFile, GSON.toJson(tombstones, CODES));
        } catch (IOException e) {
            log.accept("[VoucherCodeStore.removeTombstone] " + voucherCode + " not written: " + e);
        }
    }

    /**
     * A copy, so callers cannot change the set without going through the write path.
     */
    public synchronized Set<String> tombstones() {
        return new LinkedHashSet<>(tombstones);
    }

    // ---- plumbing -----------------------------------------------------


    private static void write(File target, String json) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File tmp = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp, false);
                Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            w.write(json);
            w.flush();
            // Forces the bytes to disk before the move, so the renamed file cannot be left empty
            // or partial by a power loss.
            out.getFD().sync();
        }
        try {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Null and "" are treated alike everywhere in the store.
     */
    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---- records -------------------------------------------------------


    public static final class Row {
        public String voucherCode;
        public String voucherDate;
        public Integer seqNo;
        public String genType;
        /**
         * One of the four status constants; is() treats null as matching none of them.
         */
        public Integer status;
        /**
         * PRINT_SUCCESS or PRINT_FAIL once a print was attempted; null on AVAILABLE rows and fresh
         * leases.
         */
        public Integer printStatus;
        public String orderId;
        public Double amount;
        public String printTime;
        public String deviceCode;
        /**
         * Time from the injected clock of creation, lease or binding; lease expiry and report
         * order read it.
         */
        public Long timeMills;
        public Long lastRetryMills;
        public Long queueOrder;
        /**
         * Holds the order pay number once a lease is bound, and is what both transaction finders
         * match on.
         */
        public String transactionId;

        /**
         * Field-by-field copy; every field is a String or boxed number, so the copy shares no
         * mutable state with the cached row.
         */
        Row copy() {
            Row c = new Row();
            c.voucherCode = this.voucherCode;
            c.voucherDate = this.voucherDate;
            c.seqNo = this.seqNo;
            c.genType = this.genType;
            c.status = this.status;
            c.printStatus = this.printStatus;
            c.orderId = this.orderId;
            c.amount = this.amount;
            c.printTime = this.printTime;
            c.deviceCode = this.deviceCode;
            c.timeMills = this.timeMills;
            c.lastRetryMills = this.lastRetryMills;
            c.queueOrder = this.queueOrder;
            c.transactionId = this.transactionId;
            return c;
        }

        boolean is(int s) {
            return status != null && status == s;
        }

        /** RESERVED with no print status attached. */
        boolean plainReserved() {
            return is(VoucherCodeStore.RESERVED) && printStatus == null;
        }

        /**
         * Either id counts, because markPendingReport can set orderId without a transactionId.
         */
        boolean bound() {
            return !empty(transactionId) || !empty(orderId);
        }

        @Override
        public String toString() {
            return voucherCode + "[" + voucherDate + " status " + status + " print " + printStatus
                    + "]";
        }
    }

    /** Layout of a mirror file. */
    private static final class Envelope {
        int version;
        long savedAt;
        VoucherCodeStore.Row record;
    }
}
