package com.torlarex.velrabex.printer;

import android.content.Context;

import com.torlarex.velrabex.printer.model.VoucherPrintJob;

import java.util.List;

/**
 * The default {@link VoucherPrinter} — no printer installed.
 *
 * <p>This is the fallback used by {@link Printers} until a real printer is installed.
 * {@link #open()} / {@link #getStatus()} return {@link #STATUS_NO_PRINTER}, and
 * {@link #printVoucher} returns it too, so no print is treated as a valid one. Replace it with
 * {@link Printers#install(VoucherPrinter)} once a real printer driver is available.
 */
public final class NoopVoucherPrinter implements VoucherPrinter {

    /** No-printer status. */
    public static final int STATUS_NO_PRINTER = -1;

    /**
     * Eagerly created, so every caller of get() receives the same instance and Printers can
     * compare or reset to it without creating new ones.
     */
    private static final NoopVoucherPrinter INSTANCE = new NoopVoucherPrinter();

    /** @return the shared no-op instance. */
    public static NoopVoucherPrinter get() {
        return INSTANCE;
    }

    private NoopVoucherPrinter() {
        // singleton
    }

    @Override public String name() {
        // Surfaces in the self-check detail text as the prefix before the status phrase.
        return "none (no-op)";
    }

    @Override public void init(Context ctx) {
        PrinterLog.get().i("[NoopVoucherPrinter] init — no printer installed");
    }

    /**
     * Ignores the code: with no driver every status maps to the same phrase.
     */
    @Override public String describeStatus(int s) {
        return "no printer installed";
    }

    @Override public String describeStatusZh(int s) {
        return "未安装打印机";
    }

    @Override public int close() {
        return STATUS_NO_PRINTER;
    }

    @Override public int getStatus() {
        return STATUS_NO_PRINTER;
    }

    /**
     * Non-zero, so callers that treat 0 as success see the open as failed and the self-check
     * appends "open returned -1".
     */
    @Override public int open() {
        return STATUS_NO_PRINTER;
    }

    @Override public int printTextLines(List<String> lines) {
        // no printer -> not printed, so not a valid print
        return STATUS_NO_PRINTER;
    }

    /**
     * Returns -1 rather than 0 so a voucher flow never counts a missing printer as a completed
     * print.
     */
    @Override public int printVoucher(Context ctx, VoucherPrintJob job) {
        // no printer -> not printed, so not a valid print
        return STATUS_NO_PRINTER;
    }
}
