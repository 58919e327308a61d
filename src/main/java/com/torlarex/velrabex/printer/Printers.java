package com.torlarex.velrabex.printer;

/** Registry of the installed {@link VoucherPrinter}. */
public final class Printers {

    /**
     * Starts as the no-op printer so get() never returns null even before install.
     */
    private static volatile VoucherPrinter current = NoopVoucherPrinter.get();

    private Printers() {
    }

    /** Install the voucher printer (ignored if null). */
    public static void install(final VoucherPrinter printer) {
        // Null is ignored; use reset() to return to the no-op printer.
        if (printer != null) {
            current = printer;
        }
    }

    /** @return the installed voucher printer (the no-op fallback until one is installed). */
    public static VoucherPrinter get() {
        return current;
    }

    /** Restore the no-op fallback. */
    public static void reset() {
        current = NoopVoucherPrinter.get();
    }
}
