/*
 * A singleton adapts the printer manager's own singleton to VoucherPrinter by forwarding each
 * call. Port type and port info are read from PrinterConfig each time open or name runs, so config
 * changes take effect at the next open. Vouchers are rendered to a bitmap by the renderer
 * installed at print time and printed as an image. The printer's success code becomes 0, and a
 * failed render returns the printer manager's render-failed constant without printing anything.
 */
package com.torlarex.velrabex.printer.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.torlarex.velrabex.printer.PrinterConfig;
import com.torlarex.velrabex.printer.PrinterLog;
import com.torlarex.velrabex.printer.VoucherPrinter;
import com.torlarex.velrabex.printer.VoucherRenderers;
import com.torlarex.velrabex.printer.model.VoucherPrintJob;

import java.util.List;

/**
 * The receipt printer of the machine as a {@link VoucherPrinter}: the RVM app's printer manager
 * ({@link com.caltevex.velrabex.utils.printer.PrinterManager}, the JALDAZA SDK on its worker thread)
 * opened on the transport of {@link PrinterConfig}; vouchers are rendered by the installed
 * {@link VoucherRenderers renderer} and printed as an image.
 */
public final class PrinterManager implements VoucherPrinter {

    private static final PrinterManager INSTANCE = new PrinterManager();

    /** What the printer SDK answers for a printed and cut image. */
    private static final int SDK_PRINTED = 1000;

    /**
     * Holds the printer manager's shared instance, so all calls reach the same printer state.
     */
    private final com.caltevex.velrabex.utils.printer.PrinterManager printer =
            com.caltevex.velrabex.utils.printer.PrinterManager.getInstance();

    private PrinterManager() {
    }

    public static PrinterManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String name() {
        // Reflects the current port type on each call.
        return "JALDAZA " + PrinterConfig.getPortType();
    }

    @Override
    public void init(Context context) {
        printer.init(context);
    }

    @Override
    public String describeStatus(int code) {
        return com.caltevex.velrabex.utils.printer.PrinterManager.getPrintStatusDesc(code);
    }

    @Override
    public String describeStatusZh(int code) {
        return com.caltevex.velrabex.utils.printer.PrinterManager.getPrintStatusDescZH(code);
    }

    @Override
    public int close() {
        return printer.ClosePrinter();
    }

    @Override
    public int getStatus() {
        return printer.getPrinterStatus();
    }

    @Override
    public int open() {
        return printer.OpenPrinter(PrinterConfig.getPortType(), PrinterConfig.getPortInfo());
    }

    @Override
    public int printTextLines(List<String> lines) {
        return printer.printSimpleTextLines(lines);
    }

    @Override
    public int printVoucher(Context context, VoucherPrintJob voucherJob) {
        // The renderer is looked up on every print, so a newly installed renderer applies to the
        // next voucher.
        Bitmap bitmap = VoucherRenderers.get().render(context, voucherJob);
        if (bitmap == null) {
            PrinterLog.get().e("[PrinterManager.printVoucher] the voucher did not render — nothing printed");
            return com.caltevex.velrabex.utils.printer.PrinterManager.PRINT_RENDER_FAILED;
        }
        int code = printer.printImage(bitmap);
        // The payout, the test voucher and the crash recovery take 0 for a printed voucher.
        return code == SDK_PRINTED ? 0 : code;
    }
}
