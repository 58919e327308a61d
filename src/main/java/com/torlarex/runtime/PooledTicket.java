package com.torlarex.runtime;

import com.torlarex.backend.cloud.CloudPosting;
import com.torlarex.backend.runtime.VoucherCodePool;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The pooled voucher: the ticket code, the ledger record, and the printer
 * in one place, with one printing call per ticket, never two.
 *
 * <p>The flow:</p>
 * <ol>
 *   <li>skip printing when a code given by the caller already went to
 *       the printer;</li>
 *   <li>resolve the code for the gana ({@link VoucherCodePool#holdFor});</li>
 *   <li>hand it to the caller <em>before</em> anything can block on it;</li>
 *   <li>stop when the held code was already started;</li>
 *   <li>status-check the printer, then mark the code as printing;</li>
 *   <li>call the printer <em>once</em>;</li>
 *   <li>mark it printed only when the call returned a print-started
 *       answer (0 or 1000);</li>
 *   <li>an uncertain answer confirms it anyway and tells the caller the
 *       ticket may be incomplete;</li>
 *   <li>a definite negative (or no printer) rolls the mark back and
 *       returns the code with {@link Outcome#NOT_PRINTED}.</li>
 * </ol>
 *
 * Every result that is not already reported elsewhere is logged.
 */
final class PooledTicket {

    /** The SDK answer for a print that started. */
    static final int SDK_SUCCESS = 1000;
    /** The SDK answer when the paper is running low, not out. */
    static final int PAPER_NEAR_END = 200;
    /** The internal answer for a machine without a printer. */
    static final int NO_PRINTER = -1;

    /** The printer, seen only by these few lines. */
    interface Printer {
        /** Ready to print? (0 normal, {@link #PAPER_NEAR_END}, or a fault code.) */
        int status();
        /**
         * Print the voucher once. A definitive "not printed" must throw
         * {@link NotPrinted}; {@link #NO_PRINTER} means there is no
         * printer; 0 and 1000 mean the print started; any other answer
         * means the ticket may be at the printer.
         */
        int print(VoucherService.Summary summary, String deviceLocalReference, String voucherCode)
                throws NotPrinted;
    }

    /** The SDK's definitive "did not print". */
    static final class NotPrinted extends Exception {
        NotPrinted(String message, Throwable cause) {
            super(message, cause);
        }
    }

    enum Outcome {
        /** The printer reported a print that began. */
        PRINTED,
        /** The printer answered something unclear or failed unexpectedly:
         *  the ticket may be at the printer. */
        UNCLEAR,
        /** An earlier print of this code reached the printer. It is not
         *  printed again; its pending report is confirmed. */
        ALREADY_AT_PRINTER,
        /** Not printed: the status check failed, the code could not be
         *  recorded, the printer refused, or there is no printer. */
        NOT_PRINTED,
        /** No code could be held: no ticket. */
        NO_CODE
    }

    static final class Result {
        final Outcome outcome;
        /** The code that went (or may have gone) to the printer; null
         *  when {@link Outcome#NO_CODE}. */
        final String code;
        /**
         * Null for PRINTED; otherwise a reason fit to show or log.
         */
        final String problem;

        Result(Outcome outcome, String code, String problem) {
            this.outcome = outcome;
            this.code = code;
            this.problem = problem;
        }

        /** Whether a ticket is at (or possibly at) the printer. */
        boolean ticketOut() {
            return outcome == Outcome.PRINTED
                    || outcome == Outcome.UNCLEAR
                    || outcome == Outcome.ALREADY_AT_PRINTER;
        }

        @Override
        public String toString() {
            return outcome + " " + code + (problem == null ? "" : " (" + problem + ")");
        }
    }

    private final VoucherCodePool pool;
    private final Supplier<String> deviceId;
    private final Printer printer;
    private final Consumer<String> log;

    PooledTicket(VoucherCodePool pool, Supplier<String> deviceId, Printer printer,
            Consumer<String> log) {
        this.pool = pool;
        this.deviceId = deviceId;
        this.printer = printer;
        this.log = log;
    }

    /** Whether the pool is in use. */
    boolean active() {
        return pool.poolMode();
    }

    /** Print the pooled voucher for {@code gana} with no code known to
     *  have been sent before. {@code onCode} fires the moment the code is
     *  decided, before anything can block. */
    Result print(String gana, long cycleSeq, double creditedYuan,
            VoucherService.Summary summary, Consumer<String> onCode) {
        return print(gana, cycleSeq, creditedYuan, summary, null, onCode);
    }

    /** Print the pooled voucher for {@code gana}. When
     *  {@code alreadySentCode} already went to the printer, its pending
     *  report is confirmed and nothing is printed
     *  ({@link Outcome#ALREADY_AT_PRINTER}). */
    Result print(String gana, long cycleSeq, double creditedYuan,
            VoucherService.Summary summary, String alreadySentCode,
            Consumer<String> onCode) {
        // Checked before holding a new code, so a repeat call for a ticket already sent confirms
        // that code and never prints a second one.
        if (alreadySentCode != null && pool.wentToPrinter(alreadySentCode)) {
            pool.confirmPendingReport(alreadySentCode);
            log.accept("[PooledTicket.print] " + gana + " sent "
                    + alreadySentCode + " to the printer before — not again");
            return new Result(Outcome.ALREADY_AT_PRINTER, alreadySentCode,
                    "ticket " + alreadySentCode + " was already sent to the printer — not printed again");
        }

        String deviceId = this.deviceId.get();
        String orderId = CloudPosting.orderId(gana, cycleSeq, deviceId);
        String ref = CloudPosting.voucherTransactionId(deviceId, cycleSeq);

        // Null means no code is free for this gana today.
        VoucherCodePool.Hold hold = pool.holdFor(gana, orderId, creditedYuan);
        if (hold == null) {
            log.accept("[PooledTicket.print] " + gana
                    + ": no voucher code for today — no ticket");
            return new Result(Outcome.NO_CODE, null,
                    "no voucher code available today — ticket not printed");
        }
        // The code is handed over before any status or print call, so the caller still knows it
        // when a later step hangs or throws.
        onCode.accept(hold.code);

        // A held code whose print already started must not reach the
        // printer again.
        if (hold.started) {
            pool.confirmPendingReport(hold.code);
            return new Result(Outcome.ALREADY_AT_PRINTER, hold.code,
                    "ticket " + hold.code + " was already sent to the printer — not printed again");
        }

        // Only 0 and PAPER_NEAR_END let the print go ahead; low paper still prints, any other
        // status returns the code to the pool before the ledger is touched.
        int status = printer.status();
        if (status != 0 && status != PAPER_NEAR_END) {
            pool.release(hold.code);
            log.accept("[PooledTicket.print] printer status " + status + " — "
                    + hold.code + " back in the pool");
            return new Result(Outcome.NOT_PRINTED, hold.code, "printer not ready, status " + status);
        }

        try {
            // Marking the code as printing comes before the printer call, so a crash during
            // printing leaves a record that the code may be out.
            pool.printStarted(hold.code, orderId, creditedYuan);
        } catch (RuntimeException recordFailed) {
            // Do not print a ticket whose ledger state did not commit.
            pool.release(hold.code);
            log.accept("[PooledTicket.print] " + hold.code
                    + " could not be marked as printing — not printed: " + recordFailed);
            return new Result(Outcome.NOT_PRINTED, hold.code, "voucher code could not be recorded");
        }

        int sdkCode;
        try {
            // The printer is called exactly once per code; no path here retries.
            sdkCode = printer.print(summary, ref, hold.code);
        } catch (NotPrinted notPrinted) {
            // Only a definite refusal undoes the printing mark, since the code then surely never
            // reached paper.
            pool.rollbackUnconfirmedPrintStarted(hold.code);
            log.accept("[PooledTicket.print] " + hold.code + " not printed: " + notPrinted.getMessage());
            return new Result(Outcome.NOT_PRINTED, hold.code, "ticket failed: " + notPrinted.getMessage());
        } catch (RuntimeException unclear) {
            // The outcome is unknown: the code may be at the printer, so it
            // is confirmed, never returned to the pool.
            pool.confirmPendingReport(hold.code);
            log.accept("[PooledTicket.print] " + hold.code
                    + " at the printer, outcome unknown: " + unclear);
            return new Result(Outcome.UNCLEAR, hold.code,
                    "ticket may be incomplete: " + unclear.getMessage());
        }

        if (printed(sdkCode)) {
            pool.printFinished(hold.code, true, orderId, creditedYuan);
            log.accept("[PooledTicket.print] " + hold.code + " printed, ref "
                    + ref + ", order " + orderId);
            return new Result(Outcome.PRINTED, hold.code, null);
        }
        // NO_PRINTER means there is nothing that could have printed, so the mark is rolled back
        // like a refusal.
        if (sdkCode == NO_PRINTER) {
            pool.rollbackUnconfirmedPrintStarted(hold.code);
            log.accept("[PooledTicket.print] " + hold.code + " not printed: no printer (" + sdkCode + ")");
            return new Result(Outcome.NOT_PRINTED, hold.code, "printer code " + sdkCode);
        }

        // Any answer other than 0, 1000 or NO_PRINTER may mean paper came out, so the code is
        // confirmed rather than reused; a code printed twice is worse than one lost.
        pool.confirmPendingReport(hold.code);
        log.accept("[PooledTicket.print] " + hold.code
                + " at the printer, code " + sdkCode + " — reported as printed");
        return new Result(Outcome.UNCLEAR, hold.code,
                "ticket may be incomplete, printer code " + sdkCode);
    }

    /** Does this SDK answer mean the print started? */
    static boolean printed(int sdkCode) {
        // Both 0 and SDK_SUCCESS count as a started print; PAPER_NEAR_END here is an uncertain
        // answer, not a success.
        return sdkCode == 0 || sdkCode == SDK_SUCCESS;
    }
}
