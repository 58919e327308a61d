/*
 * Ticket renderer used for voucher printing. render reads the print-ticket template from the
 * current machine runtime and copies its fields onto the job. It then builds an optional refund QR
 * from the job and passes both to SingaporeTicketLayout. Plain text lines are delegated to
 * VoucherLayout. When no runtime, template or print template is present, the result is null.
 */
package com.torlarex.ui.singapore.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torlarex.data.entity.AdditionalExplanatory;
import com.torlarex.data.entity.PrintTicketConfigEntity;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.velrabex.printer.PrinterLog;
import com.torlarex.velrabex.printer.VoucherLayout;
import com.torlarex.velrabex.printer.VoucherRenderer;
import com.torlarex.velrabex.printer.model.TicketTextBlock;
import com.torlarex.velrabex.printer.model.VoucherPrintJob;
import com.torlarex.velrabex.printer.util.QrCodeUtil;
import com.torlarex.ui.singapore.RefundModeState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import caltevex.velrabex.base.common.StoragePaths;

/**
 * The ticket renderer: maps the print-ticket template carried by the machine template onto
 * the print job and hands it to {@link SingaporeTicketLayout}. Plain text lines go through
 * {@link VoucherLayout}.
 */
final class SingaporeVoucherLayout implements VoucherRenderer {

    /** Cache directory the ticket logos are read from. */
    private static final String LOGO_DIR = StoragePaths.BASE_CACHE_DIR + File.separator + "printer";

    @Override
    public Bitmap render(Context context, VoucherPrintJob job) {
        // The template is looked up on every render, so it reflects the runtime that is current at
        // that moment.
        PrintTicketConfigEntity tpl = template();
        if (tpl == null) {
            PrinterLog.get().e("[SingaporeVoucherLayout.render] no ticket template "
                    + "— the machine template carries no printVoucherTemplate, "
                    + "so there is nothing to print from");
            return null;
        }
        // apply has to run before layout, since the layout reads the explanatory lists, the column
        // text and the logos that apply sets on the job.
        apply(tpl, job);
        return SingaporeTicketLayout.render(job, refundQr(job));
    }

    @Override
    public Bitmap renderTextLines(Context context, List<String> lines) {
        return VoucherLayout.generateSimpleLines(context, lines);
    }

    /** Maps the template fields onto the print job the renderer reads from. */
    private void apply(PrintTicketConfigEntity tpl, VoucherPrintJob job) {
        // The print time is set on each render in English, as two-digit day, short month name,
        // year and 24-hour time.
        job.setPrintTime(new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.ENGLISH).format(new Date()));

        // The job's deposit items are replaced before rendering, so the ticket table always has
        // exactly one row.
        oneRow(job);

        // Only a set value overrides the renderer's own "$" default.
        if (isSet(tpl.getCurrency())) job.setCurrencySymbol(tpl.getCurrency());

        job.setSite(tpl.getStation());
        // An address already on the job wins; the template's address is used only when the job has
        // none and showAddress is "y".
        if (!isSet(job.getAddress())) {
            if ("y".equalsIgnoreCase(tpl.getShowAddress())) {
                job.setAddress(tpl.getAddress());
            }
        }

        job.setDesc(join(tpl.getTitleText(), tpl.getWelcomeText()));
        // A null peroration becomes "", and otherwise gets a trailing newline.
        job.setDesc2(tpl.getPerorationText() == null ? "" : tpl.getPerorationText() + "\n");

        job.setRemark("y".equalsIgnoreCase(tpl.getAdditionalExplanatoryStatus())
                ? tpl.getAdditionalExplanatoryText() : "");
        job.setAdditionalExplanatoryText("y".equalsIgnoreCase(tpl.getAdditionalExplanatoryStatus02())
                ? tpl.getAdditionalExplanatoryText02() : "");

        job.setDisplayPoint("y".equalsIgnoreCase(tpl.getPoints()));
        job.setDisplayDSR("y".equalsIgnoreCase(tpl.getDSR()));

        job.setPointsText(tpl.getPointsText());
        job.setDSRText(tpl.getDSRText());

        // The result is "header|qty" for the layout to split. A null qty text gives "header|", and
        // the second column then keeps its default heading.
        if (isSet(tpl.getItemText()))
            job.setItemText(tpl.getItemText() + "|" + orEmpty(tpl.getQtyText()));

        // A null source list stays null, and the layout then refuses to print.
        job.setAdditionalExplanatoryList(blocks(tpl.getAdditionalExplanatoryList()));
        job.setAdditionalExplanatoryList2(blocks(tpl.getAdditionalExplanatoryList2()));

        job.setBitmap(logo(tpl.getTopLogo()));
        // The bottom logo is used only when its flag is "y", and only if it is cached.
        job.setBottomBitmap("y".equalsIgnoreCase(tpl.getShowBottomLogo())
                ? logo(tpl.getBottomLogo()) : null);
    }

    /**
     * Collapses the deposit items into one row: the summed quantity and the total money.
     */
    private static void oneRow(VoucherPrintJob job) {
        // Null quantities count as zero, e.g. 3, null and 2 sum to 5. With no items at all the row
        // still exists with a count of 0.
        int count = 0;
        if (job.getDepositItems() != null) {
            for (VoucherPrintJob.DepositItem it : job.getDepositItems())
                count += it.getItemQuantity() == null ? 0 : it.getItemQuantity();
        }
        List<VoucherPrintJob.DepositItem> one = new ArrayList<>();
        one.add(new VoucherPrintJob.DepositItem(
                RefundModeState.unavailableModes(), count, job.getTotalMoney(), job.getTotalMoney()));
        job.setDepositItems(one);
    }

    /**
     * The refund QR, or {@code null} when the machine's QR switch is off or no URL could be
     * built.
     */
    private static Bitmap refundQr(VoucherPrintJob job) {
        MachineRuntime runtime = MachineRuntime.current();
        // The QR is drawn only when a runtime, its template and its hardware setting all exist and
        // the QR flag is "y".
        boolean on = runtime != null && runtime.template() != null
                && runtime.template().getHardwareSetting() != null
                && "y".equalsIgnoreCase(runtime.template().getHardwareSetting().getPrintTicketQrCode());
        if (!on) return null;
        String url = RefundQr.url(job.getOrderId(), job.getSn(),
                job.getTotalMoney(), job.getQrCode());
        // An empty URL means no QR.
        if (url.isEmpty()) return null;
        // Mask everything from the c parameter on before logging.
        PrinterLog.get().i("[SingaporeVoucherLayout.refundQr] "
                + url.replaceFirst("&c=.*$", "&c=…"));
        // The QR is encoded at 283 px.
        return QrCodeUtil.createQRCode(url, 283);
    }

    private static List<TicketTextBlock> blocks(List<AdditionalExplanatory> src) {
        if (src == null) return null;
        List<TicketTextBlock> out = new ArrayList<>();
        for (AdditionalExplanatory b : src)
            out.add(new TicketTextBlock(b.getTextList(), b.getBoldList(), "y".equalsIgnoreCase(b.getCenter())));
        return out;
    }

    private static Bitmap logo(String url) {
        if (!isSet(url)) return null;
        // The cached file name is the part after the last "/", e.g. ".../img/top.png" gives
        // "top.png"; a value with no "/" is used whole.
        String file = url.substring(url.lastIndexOf("/") + 1);
        File cached = new File(LOGO_DIR, file);
        if (!cached.exists()) {
            PrinterLog.get().i("[SingaporeVoucherLayout.logo] " + file
                    + " is not cached yet — the ticket prints without it");
            return null;
        }
        // A logo that is not cached yet is skipped rather than downloaded here.
        return BitmapFactory.decodeFile(cached.getAbsolutePath());
    }

    private static PrintTicketConfigEntity template() {
        MachineRuntime runtime = MachineRuntime.current();
        if (runtime == null || runtime.template() == null) return null;
        return runtime.template().getPrintVoucherTemplate();
    }

    /**
     * Blank parts are skipped, so only two set texts are joined with a newline; if both are blank
     * the result is "".
     */
    private static String join(String a, String b) {
        if (!isSet(a)) return orEmpty(b);
        if (!isSet(b)) return a;
        return a + "\n" + b;
    }

    private static boolean isSet(String s) {
        // Whitespace-only strings count as unset.
        return s != null && !s.trim().isEmpty();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
