package com.torlarex.runtime;

import android.content.Context;

import com.torlarex.backend.api.TransactionReport;
import com.torlarex.backend.runtime.BackendReporting;
import com.torlarex.backend.runtime.TransactionRecorder;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.PaymentRecord;
import com.torlarex.velrabex.events.PayoutKind;

import java.util.function.Consumer;

/**
 * Books a requested payout with the backend and performs it: prints a voucher, records a payment,
 * or reports a kind that has no local payout.
 */
final class PayoutHandler implements EventBus.Listener {

    private final Context context;
    private final Consumer<String> log;
    private final TransactionRecorder recorder;
    private final BackendReporting reporting;
    private final Consumer<Event> machine;
    /**
     * The pooled ticket printer, or {@code null} when there is none; vouchers then go through
     * {@link VoucherService}.
     */
    private final PooledTicket pooled;

    PayoutHandler(Context context, Consumer<String> log, TransactionRecorder recorder,
                  BackendReporting reporting, Consumer<Event> machine) {
        this(context, log, recorder, reporting, machine, null);
    }

    PayoutHandler(Context context, Consumer<String> log, TransactionRecorder recorder,
                  BackendReporting reporting, Consumer<Event> machine, PooledTicket pooled) {
        this.context = context;
        this.log = log;
        this.recorder = recorder;
        this.reporting = reporting;
        this.machine = machine;
        this.pooled = pooled;
    }

    @Override
    public void onEvent(Event event) {
        if (!(event instanceof OutputEvent.PayoutRequested)) {
            return;
        }
        OutputEvent.PayoutRequested request = (OutputEvent.PayoutRequested) event;

        // Recorded first, then booked and performed on its own thread.
        boolean pooledTicket = request.kind == PayoutKind.VOUCHER
                && request.totalDeposit > 0;
        // Recording the payout on the event thread means it is noted even if the booking thread
        // never runs.
        TransactionReport booked = recorder.payout(request, null);
        new Thread(() -> book(request, booked, pooledTicket), "payout").start();
    }

    /**
     * Runs off the event thread, because printing may block for as long as the printer takes.
     */
    private void book(OutputEvent.PayoutRequested request, TransactionReport booked, boolean pooledTicket) {
        if (pooledTicket) {
            PooledTicket pooled = this.pooled;
            // When the pool is missing or inactive, the voucher falls back to the plain path
            // below.
            if (pooled != null && pooled.active()) {
                bookPooled(request, booked);
                return;
            }
        }
        // Issue a voucher code here when the recorder has none yet.
        String code = booked.voucherId != null ? booked.voucherId : reporting.issueVoucherId(pooledTicket);
        if (booked.voucherId == null) {
            recorder.voucherIssued(booked.transactionId, code);
        }
        // CARD has no local payout, so it is booked as NONE.
        TransactionReport toSend = booked.with(
                request.kind == PayoutKind.CARD ? TransactionReport.Payout.NONE : booked.payout, code);
        reporting.submit(toSend);
        recorder.booked(toSend.transactionId);
        try {
            perform(request, code);
        } finally {
            recorder.settled(toSend.transactionId);
        }
    }

    private void bookPooled(OutputEvent.PayoutRequested request, TransactionReport booked) {
        String transactionId = booked.transactionId;
        try {
            PooledTicket.Result result;
            try {
                result = pooled.print(transactionId, booked.startedAt, request.totalDeposit,
                        summary(request.bottles, request.cans, request.returned, request.totalDeposit),
                        code -> recorder.voucherIssued(transactionId, code));
            } catch (RuntimeException e) {
                // Contained here, because this runs on a throwaway thread; the transaction is
                // still booked below without a ticket.
                log.accept("[PayoutHandler.bookPooled] " + transactionId + " no ticket: " + e);
                // The fallback result makes a failed print take the no-ticket branch below.
                result = new PooledTicket.Result(PooledTicket.Outcome.NO_CODE,
                                                 null, "ticket failed: " + e.getMessage());
            }
            // A ticket that came out is booked under its printed code; otherwise under a code that
            // differs from the one the pool returned.
            TransactionReport toSend;
            if (result.ticketOut()) {
                toSend = booked.with(TransactionReport.Payout.VOUCHER, result.code);
            } else {
                // The booking must not reuse the pool's code for a ticket that never came out, so
                // a fresh code is issued when the recorded one equals it.
                String code = booked.voucherId != null && !booked.voucherId.equals(result.code)
                        ? booked.voucherId : reporting.issueVoucherId(false);
                recorder.voucherIssued(transactionId, code);
                toSend = booked.with(TransactionReport.Payout.NONE, code);
            }
            reporting.submit(toSend);
            recorder.booked(transactionId);

            log.accept("[PayoutHandler.bookPooled] voucher " + result + " — booked as " + toSend.payout + " under " + toSend.voucherId);
            machine.accept(new InputEvent.PayoutCompleted(request.kind,
                    result.outcome == PooledTicket.Outcome.PRINTED, result.problem));
        } finally {
            recorder.settled(transactionId);
        }
    }

    private void perform(OutputEvent.PayoutRequested request, String code) {
        if (request.kind == PayoutKind.CARD) {
            // No payment terminal is driven here: booked without payout and reported as not done.
            log.accept("[PayoutHandler.perform] CARD is not performed yet — no payment terminal; booked without payout");
            machine.accept(new InputEvent.PayoutCompleted(request.kind, false, "no payment terminal"));
            return;
        }
        if (request.kind == PayoutKind.PAYMENT) {
            boolean any = false;
            for (PaymentRecord record : request.payments) {
                // The loop does not stop at the first success; one successful record is enough,
                // and an empty list counts as not confirmed.
                any |= record.status == PaymentRecord.Status.SUCCESS;
            }
            log.accept("[PayoutHandler.perform] PAYMENT booked as " + code + ": " + request.payments);
            // Done when at least one payment succeeded.
            machine.accept(new InputEvent.PayoutCompleted(request.kind, any, any ? null : "payment not confirmed"));
            return;
        }
        if (request.kind != PayoutKind.VOUCHER) {
            // Other kinds have no local payout and are reported as done.
            log.accept("[PayoutHandler.perform] " + request.kind + " booked as " + code);
            machine.accept(new InputEvent.PayoutCompleted(request.kind, true, null));
            return;
        }
        boolean printed = false;
        String problem = null;
        VoucherService.Summary summary = summary(request.bottles, request.cans, request.returned, request.totalDeposit);
        int code_ = -1;
        try {
            // Zero means the ticket printed; any other return value is reported as a printer code.
            code_ = VoucherService.print(context, summary, code, "");
        } catch (RuntimeException e) {
            log.accept("[PayoutHandler.perform] voucher " + code + " not printed: " + e);
            machine.accept(new InputEvent.PayoutCompleted(request.kind, false, "ticket failed: " + e.getMessage()));
            return;
        }
        log.accept("[PayoutHandler.perform] voucher " + code + (code_ == 0 ? " printed" : " refused by the printer, code " + code_));
        printed = code_ == 0 ? true : printed;
        problem = code_ != 0 ? "printer code " + code_ : problem;
        machine.accept(new InputEvent.PayoutCompleted(request.kind, printed, problem));
    }

    /**
     * Splits the deposit between bottles and cans: all to one kind when only that kind was
     * returned, otherwise in proportion to the counts.
     */
    static VoucherService.Summary summary(int bottles, int cans, int returned, double totalDeposit) {
        VoucherService.Summary summary = new VoucherService.Summary();
        summary.bottles = bottles;
        summary.cans = cans;
        summary.returned = returned;
        // With bottles only, the whole deposit goes to bottles, and with cans only, to cans, which
        // avoids rounding.
        if (bottles > 0 && cans == 0) {
            summary.bottleAmount = totalDeposit;
        } else if (cans > 0 && bottles == 0) {
            summary.canAmount = totalDeposit;
        } else {
            int containers = bottles + cans;
            // With no containers, both amounts stay at their defaults.
            if (containers > 0) {
                // For example, 2 bottles and 3 cans out of 1.00 give 0.20 each, so bottles get
                // 0.40 and cans get 0.60.
                double each = totalDeposit / containers;
                summary.bottleAmount = each * bottles;
                summary.canAmount = each * cans;
            }
        }
        return summary;
    }
}
