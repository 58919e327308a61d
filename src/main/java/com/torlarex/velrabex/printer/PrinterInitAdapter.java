package com.torlarex.velrabex.printer;

import android.content.Context;

import com.torlarex.velrabex.algorithm.hardware.HardwarePort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;

import java.util.function.Consumer;

/**
 * The printer adapter of the self-check: it {@code init()}s the installed {@link VoucherPrinter},
 * opens it and reads the printer status, then reports whether the printer is ready and on which
 * driver.
 *
 * <p>It is registered under the single parameter {@code "printer"}.
 *
 * <p>The check runs on a background thread, so the report arrives later, not synchronously. For a
 * machine without a printer the {@link NoopVoucherPrinter} returns {@code -1}, so the printer is
 * reported as not ready.
 */
public final class PrinterInitAdapter implements HardwarePort {

    /** The single self-check parameter this adapter reports — the printer device. */
    private static final String PARAMETER = "printer";

    /**
     * Stored as the application context so the background check thread does not hold on to an
     * Activity.
     */
    private final Context context;
    private final Consumer<Event> events;

    /**
     * @param context used to {@code init} the driver.
     * @param events  receives the reports.
     */
    public PrinterInitAdapter(final Context context, final Consumer<Event> events) {
        // Throws NullPointerException on a null context.
        this.context = context.getApplicationContext();
        this.events = events;
    }

    @Override
    public void read(final String parameter) {
        // Every unknown parameter still receives a report, marked not ready, so a caller waiting
        // on the answer is not left hanging.
        if (!PARAMETER.equals(parameter)) {
            // An unknown parameter: answer rather than stay silent.
            report(parameter, false, "not verified — the printer adapter does not own this parameter");
            return;
        }
        // Run the check off the caller's thread.
        new Thread(() -> {
            // Stays false unless the status call completes, so any exception is reported as not
            // ready.
            boolean ready = false;
            String detail;
            try {
                final VoucherPrinter printer = Printers.get();
                printer.init(context);
                final int open = printer.open();
                final int status = printer.getStatus();
                // Only getStatus decides readiness; a non-zero open result is added to the detail
                // but does not by itself fail the check.
                final boolean statusReady = status == 0;
                detail = printer.name() + ": " + printer.describeStatus(status)
                        + (open == 0 ? "" : " (open returned " + open + ")");
                ready = statusReady;
            } catch (final Throwable t) {
                detail = "error: " + t;
            }
            // Runs on the background thread, so the event consumer must accept calls from off the
            // main thread.
            report(PARAMETER, ready, detail);
        }, "printer-init-check").start();
    }

    private void report(final String parameter, final boolean ready, final String detail) {
        events.accept(new HardwareEvent.ParameterReported(parameter, ready, detail));
    }
}
