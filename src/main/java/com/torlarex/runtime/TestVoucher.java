package com.torlarex.runtime;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Prints a {@code TEST} voucher with fixed counts on demand, without touching
 * any real session.
 */
final class TestVoucher {

    static final String MARK = "TEST VOUCHER";
    static final double FEE = 0.25;
    static final int BOTTLES = 3;
    static final int CANS = 2;

    private final Context context;
    private final Consumer<String> log;
    private final AtomicBoolean printing = new AtomicBoolean(false);

    TestVoucher(Context context, Consumer<String> log) {
        this.context = context;
        this.log = log;
    }

    /**
     * Prints on a background thread; a second press while the first voucher is
     * still printing is ignored rather than queued.
     */
    void print() {
        // Only the press that sets the flag starts a thread; the flag is released in finally,
        // whatever the outcome.
        if (!printing.compareAndSet(false, true)) {
            log.accept("[TestVoucher.print] the previous test voucher is still printing — ignored");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String reference = reference(System.currentTimeMillis());
                    // A non-zero code is treated as refusal by the printer.
                    int code = VoucherService.print(context, summary(), reference, MARK);
                    if (code == 0) {
                        log.accept("[TestVoucher.print] " + reference + " printed");
                    } else {
                        log.accept("[TestVoucher.print] " + reference + " refused by the printer, code " + code);
                    }
                } catch (RuntimeException e) {
                    log.accept("[TestVoucher.print] not printed: " + e);
                } finally {
                    printing.set(false);
                }
            }
        }, "test-voucher").start();
    }

    /** Fixed counts and amounts for the test voucher. */
    static VoucherService.Summary summary() {
        VoucherService.Summary summary = new VoucherService.Summary();
        summary.bottles = BOTTLES;
        summary.cans = CANS;
        // With a fee of 0.25 this gives 0.75 for three bottles and 0.50 for two cans.
        summary.bottleAmount = BOTTLES * FEE;
        summary.canAmount = CANS * FEE;
        return summary;
    }

    /** A 14-digit timestamp with a TEST prefix. */
    static String reference(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK);
        // For example 9:05:07 on a given day yields TEST followed by that date and 090507.
        return "TEST" + format.format(new Date(millis));
    }
}
