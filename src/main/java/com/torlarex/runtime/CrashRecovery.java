package com.torlarex.runtime;

import com.torlarex.backend.api.TransactionReport;
import com.torlarex.backend.runtime.OpenTransactions;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * Pays out transactions that the last run left open.
 *
 * <p>The open transactions are loaded from {@link OpenTransactions} at
 * construction. {@link #begin} holds the machine out of service; the recovery
 * runs when the hardware check completes, or after {@link #FALLBACK_MILLIS}
 * without it. Each record is booked and, if a voucher is due, printed, with
 * every step saved before the next one, then removed from the store.
 */
final class CrashRecovery {

    /** Recovery runs at the latest this long after {@link #begin}. */
    static final long FALLBACK_MILLIS = 120_000;

    /** Source of the out-of-service {@link Hold}. */
    static final String SOURCE = "recovering the last transaction";

    private final OpenTransactions store;
    private final List<OpenTransactions.Record> found;
    private final Function<Boolean, String> voucherIds;

    /** Posts a transaction report. Runs on {@code runner}. */
    private final Consumer<TransactionReport> book;

    /** Prints a voucher under a fixed id. Runs on {@code runner}. */
    private final Printer printer;

    /** Prints through a shared ticket pool when active; may be null. */
    private final PooledTicket pooled;

    private final Hold hold;
    private final ServiceDialogs.Delays delays;
    private final Executor runner;

    /** Time stamp for the booked reports. */
    private final LongSupplier clock;

    private final Consumer<String> log;

    /** Guarded by this. */
    private boolean begun;

    /** Guarded by this: the fallback timer and the real event can both fire. */
    private boolean ran;

    interface Printer {
        /** 0 = printed, otherwise the printer's error code. */
        int print(VoucherService.Summary summary, String voucherId);
    }

    interface Hold {
        void hold(String source);

        void release(String source);
    }

    CrashRecovery(OpenTransactions store,
                  Function<Boolean, String> voucherIds,
                  Consumer<TransactionReport> book,
                  Printer printer,
                  Hold hold,
                  ServiceDialogs.Delays delays,
                  Executor runner,
                  LongSupplier clock,
                  Consumer<String> log) {
        this(store, voucherIds, book, printer, hold, delays, runner, clock, log, null);
    }

    CrashRecovery(OpenTransactions store,
                  Function<Boolean, String> voucherIds,
                  Consumer<TransactionReport> book,
                  Printer printer,
                  Hold hold,
                  ServiceDialogs.Delays delays,
                  Executor runner,
                  LongSupplier clock,
                  Consumer<String> log,
                  PooledTicket pooled) {
        this.pooled = pooled;
        this.store = store;
        // Copied at construction, so records saved after startup are not part of this recovery.
        this.found = new ArrayList<>(store.load());
        this.voucherIds = voucherIds;
        this.book = book;
        this.printer = printer;
        this.hold = hold;
        this.delays = delays;
        this.runner = runner;
        this.clock = clock;
        this.log = log;
    }

    /** Whether records of the last run are still to be recovered. */
    synchronized boolean pending() {
        // Once run has claimed the recovery, this reads false even while records are still being
        // paid out.
        return !ran && !found.isEmpty();
    }

    /** Holds the machine out of service until the recovery ran; acts at most once. */
    synchronized void begin() {
        if (begun || !pending()) {
            return;
        }
        begun = true;

        log.accept("[CrashRecovery.begin] " + found.size() + " transaction(s)"
                + " left open by the last run: " + found
                + " — out of service until they are paid out");
        hold.hold(SOURCE);

        // Whichever of the timer and InitCompleted fires first runs the recovery; the other is
        // turned away by the ran flag.
        delays.after(FALLBACK_MILLIS, () -> {
            log.accept("[CrashRecovery.begin] no hardware check completed within "
                    + FALLBACK_MILLIS + " ms — recovering without it");
            run();
        });
    }

    /** Recovers once the hardware check has completed. */
    void accept(Event event) {
        if (event instanceof HardwareEvent.InitCompleted) {
            // Ignored until begin has run, so an early InitCompleted does not start recovery
            // without the hold.
            run();
        }
    }

    /** Pays out whatever the last run left open, then releases the hold. */
    private void run() {
        synchronized (this) {
            if (!begun || ran) {
                return;
            }
            ran = true;
        }
        // Records are worked through one at a time on runner; the hold is released in finally even
        // if the loop ends abruptly.
        runner.execute(() -> {
            try {
                for (OpenTransactions.Record record : found) {
                    try {
                        recover(record);
                    } catch (RuntimeException e) {
                        // One failed record must not keep the rest from being recovered.
                        log.accept("[CrashRecovery.run] " + record + " failed: " + e);
                    }
                }
            } finally {
                log.accept("[CrashRecovery.run] done — back in service");
                hold.release(SOURCE);
            }
        });
    }

    /** Books and, if due, prints one left-over record, then removes it from the store. */
    void recover(OpenTransactions.Record record) {
        // A record without containers is removed without booking or printing.
        if (record.containers.isEmpty()) {
            log.accept("[CrashRecovery.recover] " + record.transactionId
                    + " has no containers — dropped");
            store.removeNow(record.transactionId);
            return;
        }

        // Without a recorded payout, derive it from the deposited amounts.
        TransactionReport.Payout payout;
        double amount;
        VoucherService.Summary summary;
        if (record.payout == null) {
            amount = record.bottleAmount + record.canAmount;
            // Example: bottles 1.50 + cans 0.25 with one accepted container gives a 1.75 voucher;
            // no accepted container or a zero amount gives NONE.
            payout = record.accepted() > 0 && amount > 0
                    ? TransactionReport.Payout.VOUCHER : TransactionReport.Payout.NONE;
            summary = new VoucherService.Summary();
            summary.bottles = record.bottles;
            summary.cans = record.cans;
            summary.returned = record.returned();
            summary.bottleAmount = record.bottleAmount;
            summary.canAmount = record.canAmount;
        } else {
            // An unrecognized stored payout name reads as NONE, so no voucher is printed for it.
            payout = payoutOf(record.payout);
            amount = record.payoutAmount;
            summary = PayoutHandler.summary(record.bottles, record.cans, record.returned(), amount);
        }
        boolean wantVoucher = payout == TransactionReport.Payout.VOUCHER && amount > 0;

        // A voucher not yet printed nor booked goes through the ticket pool when it is active.
        if (wantVoucher && !record.printed && !record.booked
                && pooled != null && pooled.active()) {
            recoverPooled(record, amount, summary);
            return;
        }

        // Saved before booking so that a crash after booking re-uses the same id instead of
        // drawing a new one.
        if (record.voucherId == null) {
            record.voucherId = voucherIds.apply(wantVoucher);
            store.saveNow(record);
        }

        if (!record.booked) {
            // A card payout is booked as no payout.
            book.accept(record.report(payout == TransactionReport.Payout.CARD
                    ? TransactionReport.Payout.NONE : payout, amount, clock.getAsLong()));
            // Each flag is saved right after its step, so a crash in between repeats at most that
            // one step on the next start.
            record.booked = true;
            store.saveNow(record);
            log.accept("[CrashRecovery.recover] " + record.transactionId
                    + " booked as " + payout + " " + amount + " under " + record.voucherId);
        }
        if (wantVoucher && !record.printed) {
            int error = printer.print(summary, record.voucherId);
            // Marked printed even when refused, so the voucher is not printed again.
            record.printed = true;
            store.saveNow(record);
            log.accept("[CrashRecovery.recover] voucher " + record.voucherId + " for "
                    + amount + (error == 0 ? " printed"
                    : " refused by the printer, code " + error
                    + " — the customer's ticket is missing, pay out by hand"));
        }
        // Removed only after every step, so a crash before this point resumes the record with its
        // saved flags.
        store.removeNow(record.transactionId);
    }

    /**
     * Prints a left-over voucher through the ticket pool, then books it as a
     * voucher if a ticket came out, otherwise as no payout.
     */
    private void recoverPooled(OpenTransactions.Record record, double amount,
                               VoucherService.Summary summary) {
        PooledTicket.Result result =
                pooled.print(record.transactionId, record.startedAt, amount, summary,
                        record.voucherId, fallbackId -> {
                            record.voucherId = fallbackId;
                            store.saveNow(record);
                        });

        record.printed = true;
        // Without a ticket, an id that is missing or equal to the pool's code is replaced by a
        // fresh non-voucher id before booking.
        if (!result.ticketOut() && (record.voucherId == null
                || record.voucherId.equals(result.code))) {
            record.voucherId = voucherIds.apply(false);
        }
        store.saveNow(record);

        TransactionReport.Payout payout = result.ticketOut()
                ? TransactionReport.Payout.VOUCHER : TransactionReport.Payout.NONE;
        // Booked only after printing, so the payout type reflects whether a ticket actually came
        // out.
        book.accept(record.report(payout, amount, clock.getAsLong()));
        record.booked = true;
        store.saveNow(record);

        log.accept("[CrashRecovery.recoverPooled] " + record.transactionId
                + " voucher " + result
                + " — booked as " + payout + " " + amount + " under " + record.voucherId
                + (result.ticketOut() ? ""
                : " — the customer's ticket is missing, pay out by hand"));
        store.removeNow(record.transactionId);
    }

    private static TransactionReport.Payout payoutOf(String name) {
        try {
            return TransactionReport.Payout.valueOf(name);
        } catch (RuntimeException e) {
            return TransactionReport.Payout.NONE;
        }
    }
}
