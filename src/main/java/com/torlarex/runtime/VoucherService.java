/*
 * Builds a VoucherPrintJob from a deposit Summary and hands it to Printers. The ticket, serial
 * number, address and logo folder come from static sources set by install and installAddress, and
 * the currency symbol from setCurrencySymbol; each is read when a job is built, so a change
 * applies only to later jobs. Before install, the ticket is NONE, the serial number and address
 * are null and the logo folder is null, so no logos are loaded.
 */
package com.torlarex.runtime;

import android.content.Context;

import com.torlarex.velrabex.printer.PrinterLog;
import com.torlarex.velrabex.printer.Printers;
import com.torlarex.velrabex.printer.model.VoucherPrintJob;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Decides what a voucher says and sends it to the printer module, which owns
 * the drawing and writing.
 */
public final class VoucherService {

    /**
     * One return's counts and amounts; returned is printed separately from bottles and cans.
     */
    public static final class Summary {
        public int returned;
        public int bottles;
        public int cans;
        public double bottleAmount;
        public double canAmount;

        public double total() {
            return bottleAmount + canAmount;
        }
    }

    private static volatile Supplier<VoucherTicket> ticket = () -> VoucherTicket.NONE;
    private static volatile Supplier<String> serialNumber = () -> null;
    private static volatile Supplier<String> address = () -> null;
    /** Where the printer logos are cached. */
    private static volatile File logoDir;

    private VoucherService() {
    }

    static void install(Supplier<VoucherTicket> ticketSource, Supplier<String> serialNumberSource,
                        File logoCache) {
        ticket = ticketSource;
        serialNumber = serialNumberSource;
        logoDir = logoCache;
    }

    static void installAddress(Supplier<String> source) {
        address = source == null ? () -> null : source;
    }

    private static volatile String currencySymbol = "";

    /** The currency mark a voucher prints next to every amount. */
    public static void setCurrencySymbol(String currencyName) {
        // Null becomes "", which job() checks to leave the symbol off.
        currencySymbol = currencyName == null ? "" : currencyName.trim();
        PrinterLog.get().i("[VoucherService.setCurrencySymbol] currency is now '" + currencySymbol + "'");
    }

    public static String currencySymbol() {
        return currencySymbol;
    }

    /**
     * Prints a voucher whose code is the order id, and returns what the printer
     * module reports.
     */
    public static int print(Context context, Summary summary, String orderId, String desc) {
        // The order id doubles as the voucher code, so the log line leaves out the separate code.
        return send(context, job(summary, orderId, orderId, desc));
    }

    /** Prints a voucher with its own voucher code. */
    public static int print(Context context, Summary summary, String orderId, String voucherId, String desc) {
        return send(context, job(summary, orderId, voucherId, desc));
    }

    static VoucherPrintJob job(Summary summary, String orderId, String voucherId, String desc) {
        VoucherPrintJob job = new VoucherPrintJob();
        job.setDepositItems(items(summary));
        job.setTotalMoney(summary.total());
        // A space is added only after a real symbol, e.g. "SGD" becomes "SGD ", while "" stays ""
        // with no leading blank.
        job.setCurrencySymbol(currencySymbol.isEmpty() ? "" : currencySymbol + " ");
        // The ticket replaces this time with its own date pattern when it has any fields.
        job.setPrintTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.UK).format(new Date()));
        job.setOrderId(orderId);
        job.setVoucherId(voucherId);
        job.setWriteOffNumberMark(voucherId);
        // The QR code carries the voucher code.
        job.setQrCode(voucherId);
        job.setDesc(desc == null ? "" : desc);
        job.setDesc2(summary.returned + " container(s) were returned.");
        String sn = serialNumber.get();
        job.setSn(sn == null ? "" : sn);
        String station = address.get();
        // A blank or missing address leaves the job's own address untouched.
        if (station != null && !station.trim().isEmpty()) job.setAddress(station.trim());

        // The ticket is applied after the defaults above, so its fields override desc and print
        // time.
        VoucherTicket t = ticket.get();
        t.applyTo(job, new Date(), logoDir);
        PrinterLog.get().i("[VoucherService.job] " + summary.bottles + " bottle(s), " + summary.cans
                + " can(s), total " + summary.total() + " " + currencySymbol
                + ", ref " + orderId + (voucherId == null || !voucherId.equals(orderId) ? ", code " + voucherId : "")
                + ", ticket from " + t.source());
        return job;
    }

    static int send(Context context, VoucherPrintJob job) {
        return Printers.get().printVoucher(context, job);
    }

    private static List<VoucherPrintJob.DepositItem> items(Summary summary) {
        List<VoucherPrintJob.DepositItem> result = new ArrayList<>();
        if (summary.bottles > 0) {
            // Unit price is amount divided by count, and the count > 0 check avoids division by
            // zero; e.g. 3 bottles for 0.30 give 0.10 each. A kind with zero count is left out, so
            // both zero give an empty list.
            result.add(new VoucherPrintJob.DepositItem("Bottles", summary.bottles,
                    summary.bottleAmount / summary.bottles, summary.bottleAmount));
        }
        if (summary.cans > 0) {
            result.add(new VoucherPrintJob.DepositItem("Cans", summary.cans,
                    summary.canAmount / summary.cans, summary.canAmount));
        }
        return result;
    }
}
