/*
 * Produces ticket bitmaps by installing SETTINGS into VoucherLayoutSettings.Holder and then
 * calling VoucherLayout to draw. For a voucher, the AIBottlePrintEntity is first copied field by
 * field into a VoucherPrintJob. SETTINGS reads ThrMachineInfo and the current ticket config on
 * every call, so a change there shows on the next ticket.
 */
package com.caltevex.velrabex.utils.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.caltevex.velrabex.entity.PrintTicketConfigEntity;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.dalvanix.uvc.provider.OverallContext;
import com.torlarex.velrabex.printer.VoucherLayout;
import com.torlarex.velrabex.printer.VoucherLayoutSettings;
import com.torlarex.velrabex.printer.model.VoucherPrintJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.AIBottlePrintEntity;

/**
 * Renders the voucher and plain text pages into print bitmaps. The drawing is VoucherLayout's
 * (the same ticket layout); the code type and QR URL come from ThrMachineInfo and the bottom logo
 * from the ticket config.
 */
public final class TicketUtils {

    /** The RVM app's voucher settings, read at each use. */
    private static final VoucherLayoutSettings SETTINGS = new VoucherLayoutSettings() {
        @Override public boolean useQrCodeUrl() {
            return ThrMachineInfo.useQrCodeUrl;
        }

        @Override public String qrCodeUrl() {
            return ThrMachineInfo.qrCodeUrl;
        }

        @Override public boolean showBottomLogo() {
            // A missing config means no logo. Only the exact lowercase "y" turns the logo on, so
            // "Y" or "yes" does not.
            PrintTicketConfigEntity config = AppConfigHandler.getInstance().getPrintTicketConfigEntity();
            return config != null && "y".equals(config.getShowBottomLogo());
        }

        @Override public String voucherCodeType() {
            // Uses the enum constant's name as declared, so renaming a constant changes the string
            // VoucherLayout receives.
            return ThrMachineInfo.voucherPrintType.name();
        }

        @Override public String paymentVoucherContent() {
            // Always empty for this app.
            return "";
        }

        @Override public String logoCacheDir() {
            // Logo files are cached in a printer folder under Constants.BASE_CACHE_DIR.
            return Constants.BASE_CACHE_DIR + File.separator + "printer";
        }

        @Override public String topLogoUrl() {
            PrintTicketConfigEntity config = AppConfigHandler.getInstance().getPrintTicketConfigEntity();
            // Returns an empty string when there is no config or no top logo, never null.
            return config == null || config.getTopLogo() == null ? "" : config.getTopLogo();
        }
    };

    private TicketUtils() {
    }

    public static Bitmap generateKDMedicalTicket(Context context, AIBottlePrintEntity entity) throws IOException {
        // Installed on every render, so these settings replace whatever was in the shared holder
        // before this call.
        VoucherLayoutSettings.Holder.install(SETTINGS);
        VoucherPrintJob job = new VoucherPrintJob();
        List<VoucherPrintJob.DepositItem> items = new ArrayList<>();
        // Missing deposit items become an empty list rather than null on the job.
        if (entity.getDepositItems() != null) {
            for (AIBottlePrintEntity.DepositItem item : entity.getDepositItems()) {
                // Each item is copied field by field into the layout's own item type.
                items.add(new VoucherPrintJob.DepositItem(item.getName(), item.getCount(), item.getPrice(),
                        item.getAmount()));
            }
        }
        job.setDepositItems(items);
        // The remaining fields are handed over one to one, with nothing checked or defaulted here.
        job.setTotalMoney(entity.getTotalMoney());
        job.setCurrencySymbol(entity.getCurrencySymbol());
        job.setPrintTime(entity.getPrintTime());
        job.setVoucherId(entity.getVoucherId());
        job.setWriteOffNumberMark(entity.getWriteOffNumberMark());
        job.setQrCode(entity.getQrCode());
        job.setDesc(entity.getDesc());
        job.setDesc2(entity.getDesc2());
        job.setSn(entity.getSn());
        job.setAddress(entity.getAddress());
        job.setSite(entity.getSite());
        job.setItemText(entity.getItemText());
        job.setDSRText(entity.getDSRText());
        job.setPointsText(entity.getPointsText());
        job.setDisplayDSR(entity.isDisplayDSR());
        job.setDisplayPoint(entity.isDisplayPoint());
        job.setRemark(entity.getRemark());
        job.setAdditionalExplanatoryText(entity.getAdditionalExplanatoryText());
        job.setBitmap(entity.getBitmap());
        job.setBottomBitmap(entity.getBottomBitmap());
        return VoucherLayout.generateKDMedicalTicket(context, job);
    }

    /** Plain text lines in a monospace font, with the bottom logo if the ticket config shows one. */
    public static Bitmap generateSimpleLines(List<String> lines) {
        VoucherLayoutSettings.Holder.install(SETTINGS);
        // Draws with OverallContext.baseContext, so no caller context is needed.
        return VoucherLayout.generateSimpleLines(OverallContext.baseContext, lines);
    }
}
