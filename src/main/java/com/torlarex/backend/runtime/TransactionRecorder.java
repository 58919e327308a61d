package com.torlarex.backend.runtime;

import com.torlarex.backend.api.AttemptImage;
import com.torlarex.backend.api.ContainerReport;
import com.torlarex.backend.api.TransactionReport;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.PaymentRecord;
import com.torlarex.velrabex.events.PayoutKind;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Builds a [TransactionReport] from attempt outcomes and the payout
 * event.
 */
public final class TransactionRecorder implements Consumer<Event> {

    private final Supplier<String> transactionId;
    private final LongSupplier clock;
    private final Consumer<TransactionReport> unpaid;
    private final OpenTransactions store;
    private final Supplier<String> voucherIds;
    /**
     * The deposit being tallied; null between transactions and right after payout or closeUnpaid.
     */
    private Open open;
    /**
     * Tracks the customer's session separately from open: it turns false at DepositEnded while
     * open stays until payout.
     */
    private boolean depositRunning;
    // Payouts awaiting settlement, keyed by transaction id. A second
    // payout request arriving before the first settles must not orphan
    // it, and a voucher-issued arriving after the next deposit started
    // must still find its own transaction.
    private final java.util.Map<String, OpenTransactions.Record> paying = new java.util.HashMap<>();

    private static final String ID_FORMAT = "yyyyMMddHHmmss";

    /** A deposit's running tally. */
    private static final class Open {
        final String id;
        final long startedAt;
        long endedAt;
        int bottles;
        int cans;
        double bottleAmount;
        double canAmount;
        String voucherId;
        /**
         * A TreeMap keyed by attempt number, so reports list attempts in number order; a later
         * event for the same number replaces the earlier entry.
         */
        final java.util.Map<Integer, ContainerReport> attempts = new java.util.TreeMap<>();
        /**
         * Image kinds per attempt number; they can arrive before or after the attempt is decided,
         * so withImages merges them in both cases.
         */
        final java.util.Map<Integer, java.util.List<String>> images =
                new java.util.HashMap<>();

        Open(String id, long startedAt) {
            this.id = id;
            this.startedAt = startedAt;
        }

        /** The attempt report with the image kinds recorded so far. */
        ContainerReport withImages(ContainerReport r) {
            // Rebuilds the report instead of mutating it; the image list is null for an attempt
            // with no images.
            return new ContainerReport(r.number, r.decidedAt, r.accepted,
                    r.barcode, r.dmCode, r.weightGrams, r.lengthMm, r.heightMm,
                    r.expectedMaterial, r.observedMaterial, r.rejectReason,
                    r.rejectDetail, images.get(r.number));
        }

        void count(OutputEvent.ContainerAccepted event) {
            // Only aluminium counts as a can; every other material is tallied as a bottle.
            if (event.material == Material.ALUMINIUM) {
                cans++;
                canAmount += event.depositFee;
            } else {
                bottles++;
                bottleAmount += event.depositFee;
            }
        }

        OpenTransactions.Record record() {
            OpenTransactions.Record r = new OpenTransactions.Record();
            r.transactionId = id;
            r.startedAt = startedAt;
            r.endedAt = endedAt;
            r.voucherId = voucherId;
            r.containers = new java.util.ArrayList<>(attempts.values());
            r.bottles = bottles;
            r.cans = cans;
            r.bottleAmount = bottleAmount;
            r.canAmount = canAmount;
            return r;
        }

        /**
         * Returns whether anything changed, so the caller persists only on a decided outcome.
         */
        boolean record(OutputEvent.AttemptChanged event, long now) {
            // Pending outcomes are not recorded; only a final decision becomes an attempt.
            if (event.outcome == OutputEvent.AttemptChanged.Outcome.PENDING) return false;
            ContainerReport previous = attempts.get(event.number);
            // A re-decided attempt keeps its first decision time, so a correction does not move it
            // in time.
            long decidedAt = previous == null ? now : previous.decidedAt;
            attempts.put(event.number, withImages(new ContainerReport(
                    event.number,
                    decidedAt,
                    event.outcome == OutputEvent.AttemptChanged.Outcome.ACCEPTED,
                    event.barcode,
                    event.dmCode,
                    event.weightGrams,
                    event.lengthMm,
                    event.heightMm,
                    event.expectedMaterial == null ? null : event.expectedMaterial.name(),
                    event.observedMaterial == null ? null : event.observedMaterial.name(),
                    event.rejectReason == null ? null : event.rejectReason.name(),
                    event.rejectDetail)));
            return true;
        }

        TransactionReport report(TransactionReport.Payout payout,
                                 String voucherId, double amount,
                                 int countedBottles, int countedCans,
                                 int rejected, long now) {
            return report(payout, voucherId, amount, countedBottles,
                    countedCans, rejected, now, null);
        }

        TransactionReport report(TransactionReport.Payout payout,
                                 String voucherId, double amount,
                                 int countedBottles, int countedCans,
                                 int rejected, long now,
                                 java.util.List<TransactionReport.Payment> paymentTrail) {
            return new TransactionReport(
                    id,
                    startedAt,
                    endedAt == 0 ? now : endedAt,
                    payout,
                    voucherId,
                    amount,
                    countedBottles,
                    countedCans,
                    rejected,
                    new java.util.ArrayList<>(attempts.values()),
                    paymentTrail);
        }
    }

    /**
     * A blank id from the transaction id supplier falls back to a
     * yyyyMMddHHmmss label of the start time.
     */
    public TransactionRecorder(Supplier<String> transactionId, LongSupplier clock,
                               Consumer<TransactionReport> unpaid,
                               OpenTransactions store,
                               Supplier<String> voucherIds) {
        this.transactionId = transactionId;
        this.clock = clock;
        this.unpaid = unpaid;
        this.store = store;
        this.voucherIds = voucherIds;
    }

    public TransactionRecorder(Supplier<String> transactionId, LongSupplier clock,
                               Consumer<TransactionReport> unpaid) {
        this(transactionId, clock, unpaid, null, null);
    }

    @Override
    public synchronized void accept(Event event) {
        if (event instanceof InputEvent.DepositStarted) {
            // A deposit that never produced anything must not strand its
            // predecessor: earned containers without a payout are owed.
            closeUnpaid();
            long now = clock.getAsLong();
            String supplied = transactionId.get();
            String id;
            if (supplied == null || supplied.trim().isEmpty()) {
                // Fallback id from the start time, e.g. 2024-03-05 14:07:09 gives
                // "20240305140709". Two deposits in the same second get the same id.
                id = new SimpleDateFormat(ID_FORMAT, Locale.UK)
                        .format(new Date(now));
            } else {
                id = supplied;
            }
            open = new Open(id, now);
            depositRunning = true;
        } else if (event instanceof OutputEvent.AttemptChanged) {
            // Attempt events outside a deposit are ignored.
            if (open != null && open.record((OutputEvent.AttemptChanged) event,
                    clock.getAsLong())) {
                keep();
            }
        } else if (event instanceof OutputEvent.ContainerAccepted) {
            if (open == null) return;
            open.count((OutputEvent.ContainerAccepted) event);
            // The voucher id belongs to the transaction: the first
            // accepted container opens a voucher for this deposit.
            if (open.voucherId == null && voucherIds != null) {
                open.voucherId = voucherIds.get();
            }
            keep();
        } else if (event instanceof OutputEvent.DepositEnded) {
            if (open != null) {
                open.endedAt = clock.getAsLong();
                // A deposit with no containers is noise, not a
                // transaction — nothing to keep.
                if (!open.attempts.isEmpty()) keep();
            }
            // Cleared even without an open deposit, so a stray DepositEnded cannot leave the
            // machine looking busy.
            depositRunning = false;
        }
    }

    private void keep() {
        // Every change overwrites the stored record, so a restart can recover the deposit's state
        // so far.
        if (store != null) store.save(open.record());
    }

    public synchronized boolean isDepositRunning() {
        return depositRunning;
    }

    /**
     * Whether a customer is at the machine — or was, within the last
     * lingerMillis.
     */
    public synchronized boolean customerAtMachine(long now, long lingerMillis) {
        if (depositRunning) return true;
        // endedAt > 0 excludes a deposit that is still running; a customer counts as present for
        // lingerMillis after the end.
        if (open != null && open.endedAt > 0
                && now - open.endedAt < lingerMillis) return true;
        // Several payouts can be in flight at once; the customer is at
        // the machine if ANY of them ended recently.
        for (OpenTransactions.Record r : paying.values()) {
            if (r.endedAt > 0 && now - r.endedAt < lingerMillis) return true;
        }
        return false;
    }

    public synchronized long currentStartedAt() {
        return open == null ? 0 : open.startedAt;
    }

    /**
     * Notes an image kind captured for an attempt of the open deposit.
     */
    public synchronized void recordImage(int number, com.torlarex.backend.api.AttemptImage.Kind kind) {
        // Local copy of the current deposit; images for an attempt with no open deposit are
        // dropped.
        Open transaction = open;
        if (transaction == null) return;
        transaction.images.computeIfAbsent(number, n -> new java.util.ArrayList<>())
                .add(kind.name());
        // Refresh the stored attempt report so it carries the image kinds.
        ContainerReport saved = transaction.attempts.get(number);
        if (saved != null) {
            // Only decided attempts are refreshed; for undecided ones, record() merges the images
            // when they are decided.
            transaction.attempts.put(number, transaction.withImages(saved));
        }
    }

    /** The open deposit's id, or null between transactions. */
    public synchronized String currentTransactionId() {
        return open == null ? null : open.id;
    }

    /**
     * Closes the open deposit and builds its report. A request without
     * an open deposit still produces a report keyed by a timestamp id.
     */
    public synchronized TransactionReport payout(OutputEvent.PayoutRequested request,
                                                 String voucherId) {
        long now = clock.getAsLong();
        Open opened = open;
        // A payout without a deposit still gets a timestamp id and an empty attempt list, so the
        // payout is never lost.
        if (opened == null) {
            String id = new SimpleDateFormat(ID_FORMAT, Locale.UK)
                    .format(new Date(now));
            opened = new Open(id, now);
        }
        // The deposit is detached before the report is built, so a DepositStarted that follows
        // cannot close it a second time as unpaid.
        open = null;
        TransactionReport report = opened.report(payoutOf(request.kind),
                voucherId == null ? opened.voucherId : voucherId,
                request.totalDeposit,
                request.bottles,
                request.cans,
                request.returned,
                now,
                payments(request.payments));
        // The payout is in flight: keep its record until it is settled.
        OpenTransactions.Record keptPayout = opened.record();
        keptPayout.endedAt = report.endedAt;
        keptPayout.voucherId = report.voucherId;
        keptPayout.payout = report.payout.name();
        keptPayout.payoutAmount = request.totalDeposit;
        // Keyed by transaction id, so a second payout before the first settles does not replace
        // it, unless both carry the same id.
        paying.put(keptPayout.transactionId, keptPayout);
        if (store != null) store.save(keptPayout);
        return report;
    }

    /** A voucher created for this transaction's payout. */
    public synchronized void voucherIssued(String transactionId, String voucherId) {
        OpenTransactions.Record r = paying.get(transactionId);
        // Unknown or already settled ids are ignored, as is the case of having no store.
        if (r == null || store == null) return;
        r.voucherId = voucherId;
        store.save(r);
    }

    /**
     * The backend accepted the transaction: the kept payout record is
     * marked booked, but stays until the payout is settled.
     */
    public synchronized void booked(String transactionId) {
        OpenTransactions.Record r = paying.get(transactionId);
        if (r == null || store == null) return;
        r.booked = true;
        store.save(r);
    }

    public synchronized void settled(String transactionId) {
        // Removes the stored record only if this recorder still held the payout, so a repeated
        // settle does nothing.
        if (paying.remove(transactionId) != null && store != null) {
            store.remove(transactionId);
        }
    }

    /**
     * Closes the open deposit without a payout and hands its report to
     * the unpaid consumer, so its recyclables reach the backend.
     */
    public synchronized void closeUnpaid() {
        Open opened = open;
        // Cleared first, so a second call returns straight away instead of reporting the deposit
        // twice.
        open = null;
        if (opened == null) return;
        // Nothing done, nothing to owe: an empty alert would be noise
        // the backend can only dismiss.
        if (opened.attempts.isEmpty()) {
            // The record stored by earlier keep() calls is removed, so an empty deposit does not
            // come back on restart.
            if (store != null) store.remove(opened.id);
            return;
        }
        int bottles = 0;
        int cans = 0;
        int rejected = 0;
        for (ContainerReport r : opened.attempts.values()) {
            // Counts come from the attempt list, not the running tally, because no payout request
            // supplies them here.
            if (!r.accepted) rejected++;
            else if ("ALUMINIUM".equals(r.material())) cans++;
            else bottles++;
        }
        long now = clock.getAsLong();
        // Amount 0 and payout NONE: the containers were earned but nothing was paid out.
        unpaid.accept(opened.report(TransactionReport.Payout.NONE,
                opened.voucherId, 0, bottles, cans, rejected, now));
        if (store != null) store.remove(opened.id);
    }

    static java.util.List<TransactionReport.Payment> payments(
            java.util.List<PaymentRecord> records) {
        java.util.List<TransactionReport.Payment> out = new java.util.ArrayList<>();
        if (records == null) return out;
        for (PaymentRecord r : records) {
            // Null entries are skipped; a null list gives an empty trail, never null.
            if (r == null) continue;
            out.add(new TransactionReport.Payment(
                    r.method, r.status == null ? null : r.status.name(),
                    r.transactionId, r.amount, r.at, r.details));
        }
        return out;
    }

    private static TransactionReport.Payout payoutOf(PayoutKind kind) {
        // A null or unrecognised kind maps to NONE rather than throwing.
        if (kind == null) return TransactionReport.Payout.NONE;
        switch (kind) {
            case VOUCHER: return TransactionReport.Payout.VOUCHER;
            case DONATION: return TransactionReport.Payout.DONATION;
            case CARD: return TransactionReport.Payout.CARD;
            case PAYMENT: return TransactionReport.Payout.PAYMENT;
            default: return TransactionReport.Payout.NONE;
        }
    }
}
