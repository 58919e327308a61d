package com.torlarex.velrabex.printer;

import android.content.Context;

import com.torlarex.velrabex.printer.model.VoucherPrintJob;

import java.util.List;

/**
 * The voucher-printer driver interface. An implementation is installed with
 * {@link Printers#install(VoucherPrinter)}; a no-op {@link NoopVoucherPrinter} is the default.
 */
public interface VoucherPrinter {

    /** @return a human-readable name of the installed printer driver. */
    String name();

    /** One-time init. */
    void init(Context context);

    /** Map a {@link #open()}/{@link #getStatus()} code to a technician phrase. */
    String describeStatus(int code);

    /** Map a {@link #getStatus()} code to a Chinese phrase. */
    String describeStatusZh(int code);

    /** Close the printer. @return the close status. */
    int close();

    /** Query the printer status (0 = ready). */
    int getStatus();

    /** Open the printer session. @return the open status (0 = success). */
    int open();

    /** Print a list of lines (a self-check test print). */
    int printTextLines(List<String> lines);

    /** Print a voucher. */
    int printVoucher(Context context, VoucherPrintJob voucherJob);
}
