package com.torlarex.velrabex.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.torlarex.velrabex.printer.model.VoucherPrintJob;

import java.util.List;

/** Registry of the installed {@link VoucherRenderer}. */
public final class VoucherRenderers {

    /**
     * The fallback logs an error and returns null, so a missing install shows in the log instead
     * of throwing.
     */
    private static volatile VoucherRenderer current = new VoucherRenderer() {
        @Override
        public Bitmap render(final Context ctx, final VoucherPrintJob job) {
            PrinterLog.get().e("[VoucherRenderers] no VoucherRenderer installed — cannot render the voucher");
            return null;
        }

        @Override
        public Bitmap renderTextLines(final Context ctx, final List<String> lines) {
            PrinterLog.get().e("[VoucherRenderers] no VoucherRenderer installed — cannot render text lines");
            return null;
        }
    };

    private VoucherRenderers() {
    }

    /** Install the voucher renderer for this process. */
    public static void install(final VoucherRenderer renderer) {
        // Null is ignored, keeping the previous renderer, so get() never returns null.
        if (renderer != null) {
            current = renderer;
        }
    }

    /** @return the installed voucher renderer (the logging fallback until one is installed). */
    public static VoucherRenderer get() {
        // Volatile: a renderer installed on one thread is seen by all later callers on any thread.
        return current;
    }
}
