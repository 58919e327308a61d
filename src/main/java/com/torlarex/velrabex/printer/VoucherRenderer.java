package com.torlarex.velrabex.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.torlarex.velrabex.printer.model.VoucherPrintJob;

import java.util.List;

/**
 * Renders a {@link VoucherPrintJob} or plain text lines into a {@link Bitmap}, decoupled from
 * the printer driver.
 */
public interface VoucherRenderer {

    /** Render {@code job} to a printable bitmap using the current layout settings. */
    public Bitmap render(Context ctx, VoucherPrintJob job);

    /** Render a plain list of text lines (used for the printer-test page). */
    public Bitmap renderTextLines(Context ctx, List<String> lines);
}
