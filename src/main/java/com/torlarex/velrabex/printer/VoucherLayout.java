/*
 * Renders two kinds of print bitmap: a plain text page in a monospace font, and a voucher ticket
 * built from a VoucherPrintJob and the current VoucherLayoutSettings. Both generators work in two
 * passes. They first build every StaticLayout and sum the heights, because the bitmap must be
 * created at its final size, then draw top to bottom on a canvas that is translated down after
 * each section. The render and renderTextLines overrides wrap the static generators, so any
 * exception becomes a logged null instead of reaching the printer code.
 */
package com.torlarex.velrabex.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.torlarex.velrabex.printer.model.VoucherPrintJob;
import com.torlarex.velrabex.printer.util.QrCodeUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Physical print layout: renders vouchers and plain text pages into print bitmaps.
 */
public class VoucherLayout implements VoucherRenderer {

    /** Paper width of the plain text page (px). */
    private static final float PRINTER_PEAK_WIDTH = 639.37006F;

    /**
     * The pattern always gives two decimals and drops a zero integer part: 3.5 gives "3.50" and
     * 0.5 gives ".50".
     */
    public static String formatNumber(double num) {
        DecimalFormat df = new DecimalFormat("#.00");
        return df.format(num);
    }

    /**
     * Current bottom-logo bitmap, or {@code null} when bottom-logo is disabled or the cached
     * file is missing.
     *
     * <p>{@link VoucherLayoutSettings} gates and resolves the file. The file read may block.</p>
     */
    public static Bitmap getLogoBitmap() {
        // Stays null unless the setting is on and the cached file exists, so callers must
        // null-check before using it.
        Bitmap bitmap = null;
        VoucherLayoutSettings settings = VoucherLayoutSettings.Holder.get();
        if (settings.showBottomLogo()) {
            // The bottom logo's cache file is named after the file name in topLogoUrl, not after a
            // separate bottom-logo URL.
            String logoUrl = settings.topLogoUrl();
            // The substring keeps the leading slash, so "…/img/logo.png" gives "/logo.png", which
            // is appended directly to the cache directory.
            String imageName = logoUrl.substring(logoUrl.lastIndexOf("/"));
            String localLogoUrl = settings.logoCacheDir() + imageName;
            PrinterLog.get().i("[System] Bottom Logo: " + imageName);
            File file = new File(localLogoUrl);
            if (file.exists()) {
                // The decode result is returned as is, so an unreadable file also ends as a null
                // bitmap.
                bitmap = BitmapFactory.decodeFile(localLogoUrl);
            }
        }
        return bitmap;
    }

    /**
     * Render an ordered list of plain text lines as a print bitmap in a monospace font, with the
     * bottom logo (if enabled) below the text. Blocking — call from a worker thread.
     *
     * @param context to inflate the monospace font resource.
     * @param lines   the lines to print, top to bottom (an empty list prints a blank page).
     * @return the rendered bitmap.
     */
    public static Bitmap generateSimpleLines(Context context, List<String> lines) {
        // Traced for the 639 px page: left padding 63, top 119, bottom 39 and right 31 (each
        // truncated), which leaves a text width of 545 px.
        int paperWidth = (int) PRINTER_PEAK_WIDTH;
        int paddingLeft = (int) (paperWidth * 0.10F);
        int paddingTop = (int) (paperWidth * 0.1875F);
        int paddingBottom = (int) (paperWidth * 0.0625F);
        int paddingRight = (int) (paperWidth * 0.05F);

        int textWidth = paperWidth - paddingLeft - paddingRight;
        Typeface monoTypeface = ResourcesCompat.getFont(context, R.font.robotomono_regular);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(22f);
        textPaint.setTypeface(monoTypeface);
        textPaint.setAntiAlias(true);

        // Each line is measured at the text width, so a line that wraps adds all of its rows.
        int totalHeight = paddingTop + paddingBottom;
        // This first pass only measures. It builds the same layouts as the drawing loop below, so
        // the summed height matches what is drawn. An empty list gives a 158 px page (119 + 39)
        // plus any logo.
        for (String line : lines) {
            totalHeight += new StaticLayout(line, textPaint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false).getHeight();
        }

        // The logo is read once here and reused below, so the measured height and the drawn image
        // come from the same bitmap.
        Bitmap logoBitmap = getLogoBitmap();
        if (logoBitmap != null) {
            totalHeight = totalHeight + logoBitmap.getHeight();
        }

        // The width is the same 639 px used for the padding and the height is the exact sum from
        // above, so the logo's bottom edge lands on the last pixel row.
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Start below the top padding.
        canvas.translate(paddingLeft, paddingTop);

        // Tracks the absolute y of the text bottom. The logo step below needs it after the canvas
        // translation is discarded.
        int heightAll = paddingTop;
        for (String line : lines) {
            StaticLayout layout = new StaticLayout(line, textPaint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            layout.draw(canvas);
            int height = layout.getHeight();
            canvas.translate(0, height);
            heightAll += height;
        }

        if (logoBitmap != null) {
            canvas.save();
            // Resetting to the identity matrix drops the accumulated padding and line
            // translations, so atx and aty are absolute page coordinates. The save/restore pair
            // brings the translated state back afterwards.
            canvas.setMatrix(null);
            // Centred horizontally, for example (639 − 300) / 2 = 169 for a 300 px wide logo. The
            // logo sits one bottom padding below the text.
            int atx = (paperWidth - logoBitmap.getWidth()) / 2;
            int aty = heightAll + paddingBottom;
            canvas.drawBitmap(logoBitmap, atx, aty, null);
            canvas.restore();
        }

        return bitmap;
    }

    /**
     * Generate the voucher ticket print bitmap.
     */
    public static Bitmap generateKDMedicalTicket(Context context, VoucherPrintJob voucherJob) throws IOException {

        // The voucher uses a 614 px width, narrower than the 639 px text page. Every section below
        // is laid out at this width or at a width derived from it.
        int paperWidth = (int) 614.37006F;
        int width = paperWidth;

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(32);

        // Each section gets its own StaticLayout, with sizes 32, about 28 (32 × 0.88, truncated)
        // and 24, and they are all measured before the bitmap exists.
        StaticLayout descLayout = new StaticLayout(voucherJob.getDesc(), textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);

        TextPaint writeOffNumberMarkTextPaint = new TextPaint();
        writeOffNumberMarkTextPaint.setColor(Color.BLACK);
        writeOffNumberMarkTextPaint.setTextSize((int)(32 * 0.88));
        StaticLayout writeOffNumberMarkLayout = new StaticLayout(voucherJob.getWriteOffNumberMark(), writeOffNumberMarkTextPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);

        TextPaint desc2TextPaint = new TextPaint();
        desc2TextPaint.setColor(Color.BLACK);
        desc2TextPaint.setTextSize(24);
        StaticLayout desc2Layout = new StaticLayout(voucherJob.getDesc2(), desc2TextPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        StaticLayout snLayout = new StaticLayout("SN: " + voucherJob.getSn(), desc2TextPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);

        // The remark is optional and stays null when empty. measureHeight and the drawing step
        // both test for null, so the remark is either counted and drawn, or neither.
        StaticLayout remarkLayout = null;
        if (!TextUtils.isEmpty(voucherJob.getRemark())) {
            remarkLayout = new StaticLayout(voucherJob.getRemark(), desc2TextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        }

        TextPaint paymentVoucherTextPaint = new TextPaint();
        paymentVoucherTextPaint.setColor(Color.BLACK);
        paymentVoucherTextPaint.setTextSize(24);
        StaticLayout paymentVoucherLayout = null;
        // The payment text is built only when the settings give non-empty content. The drawing
        // step and measureHeight repeat this same emptiness check before touching the layout.
        if (!TextUtils.isEmpty(VoucherLayoutSettings.Holder.get().paymentVoucherContent())) {
            String value = VoucherLayoutSettings.Holder.get().paymentVoucherContent();
            paymentVoucherLayout = new StaticLayout(value, paymentVoucherTextPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        }

        TextPaint itemPaint = new TextPaint();
        itemPaint.setColor(Color.BLACK);
        itemPaint.setTextSize(32);

        TextPaint separatorPaint = new TextPaint();
        separatorPaint.setColor(Color.BLACK);
        separatorPaint.setTextSize(24);

        List<StaticLayout> itemLayouts = new ArrayList<>();

        int paddingGap = 10;
        // The trailing newline adds an extra empty line to this layout's measured height. The
        // drawing step advances a fixed 40 px after it instead of using that height.
        StaticLayout dateTimeLayout = new StaticLayout("Date Time: " + voucherJob.getPrintTime() + "\n", desc2TextPaint, width - paddingGap, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        TextPaint explanationPaint = new TextPaint();
        explanationPaint.setColor(Color.WHITE);
        explanationPaint.setTextSize(32);
        StaticLayout additionalExplanatorylayout = null;
        if (!TextUtils.isEmpty(voucherJob.getAdditionalExplanatoryText())) {
            // 40 px narrower than the paper, so the text fits inside the rectangle drawn from x 20
            // to width - 20.
            additionalExplanatorylayout = new StaticLayout(voucherJob.getAdditionalExplanatoryText(), explanationPaint, width - 40, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        }

        String separator = "----------------------------------------------------------------------------------";

        // One separator layout object is shared: it is added to itemLayouts several times and
        // drawn at each of those positions.
        StaticLayout splitTextLayout = new StaticLayout(separator, separatorPaint, width - paddingGap, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

        itemLayouts.add(splitTextLayout);

        // With no custom item text, the header uses the column widths 28/15/8, while the item rows
        // below use 28/18/10.
        String title = TextUtils.isEmpty(voucherJob.getItemText()) ? String.format("%-28s%-15s%8s", "Item", "Qty", "Amount") : voucherJob.getItemText();
        itemLayouts.add(new StaticLayout(title, itemPaint, width - paddingGap, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false));

        String itemTemplate = "%-28s%-18s%10s";
        // The list is always separator, header, then a separator and a row for each deposit item,
        // then a closing separator. Two items give 3 + 2 × 2 = 7 layouts.
        for (VoucherPrintJob.DepositItem depositItem : voucherJob.getDepositItems()) {
            itemLayouts.add(splitTextLayout);

            // The amount is formatted to two decimals and right-justified in 10 columns, so 1.5
            // becomes "      1.50".
            StaticLayout itemLayout = new StaticLayout(String.format(itemTemplate, depositItem.getItemName(), depositItem.getItemQuantity(), String.format("%.2f", depositItem.getItemAmount())), itemPaint, width - paddingGap, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            itemLayouts.add(itemLayout);
        }

        itemLayouts.add(splitTextLayout);

        TextPaint payDepositTextPaint = new TextPaint();
        payDepositTextPaint.setColor(Color.BLACK);
        payDepositTextPaint.setTextSize(32);
        payDepositTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // These empty layouts are placeholders, so measureHeight and the drawing step always have
        // a non-null layout when the display flags are set but no label text was given.
        StaticLayout dsrLayout = new StaticLayout("", payDepositTextPaint, width - paddingGap, Layout.Alignment.ALIGN_CENTER, 1.2F, 0.0F, false);
        StaticLayout pointsLayout = new StaticLayout("", payDepositTextPaint, width - paddingGap, Layout.Alignment.ALIGN_CENTER, 1.2F, 0.0F, false);
        if (!TextUtils.isEmpty(voucherJob.getDSRText())) {
            String dsrKeyDesc = TextUtils.isEmpty(voucherJob.getDSRText()) ? "Deposit Fee" : voucherJob.getDSRText();
            // The text is composed as label, currency symbol and total, for example "Deposit Fee €
            // 1.25".
            String dsrText = dsrKeyDesc + " " + voucherJob.getCurrencySymbol() + " " + voucherJob.getTotalMoney();
            dsrLayout = new StaticLayout(dsrText, payDepositTextPaint, width - paddingGap, Layout.Alignment.ALIGN_CENTER, 1.2F, 0.0F, false);
        }

        if (!TextUtils.isEmpty(voucherJob.getPointsText())) {
            String pointsKeyDesc = TextUtils.isEmpty(voucherJob.getPointsText()) ? "Points" : voucherJob.getPointsText();
            // Points are the total money times 100, rounded, so a total of 1.25 prints as 125.
            String pointsText = pointsKeyDesc + " " + Math.round(voucherJob.getTotalMoney() * 100.0);
            pointsLayout = new StaticLayout(pointsText, payDepositTextPaint, width - paddingGap, Layout.Alignment.ALIGN_CENTER, 1.2F, 0.0F, false);
        }

        Bitmap qrCode;
        // The barcode is 80% of the paper width: (int) (614 × 0.8) = 491 px wide and 200 px high.
        // QR codes use 400 px instead.
        int barcodeWidth = (int) (width * 0.8);
        // The code is chosen in this order: a URL-prefixed QR when useQrCodeUrl is on; otherwise
        // EAN-128 with its text shown, Code128, or, for any other type, a QR of the job's own QR
        // payload.
        if (!VoucherLayoutSettings.Holder.get().useQrCodeUrl()) {
            //use barcode
            if (VoucherLayoutSettings.MG_EAN128_OV_001.equals(VoucherLayoutSettings.Holder.get().voucherCodeType())) {
                PrinterLog.get().i("[VoucherLayout] use EAN-128 (GS1) Voucher-Id: " + voucherJob.getVoucherId());
                qrCode = QrCodeUtil.getBarcodeBitmap(voucherJob.getVoucherId(), barcodeWidth, 200, /*displayText*/true);
            } else if (VoucherLayoutSettings.CODE_128_VOUCHER_ID.equals(VoucherLayoutSettings.Holder.get().voucherCodeType())) {
                PrinterLog.get().i("[VoucherLayout] use Barcode-Voucher-Id: " + voucherJob.getVoucherId());
                qrCode = QrCodeUtil.getBarcodeBitmap(voucherJob.getVoucherId(), barcodeWidth, 200);
            } else {
                PrinterLog.get().i("[VoucherLayout] use DEFAULT");
                qrCode = QrCodeUtil.createQRCode(voucherJob.getQrCode(), 400);
            }
        } else {
            String qrCodeUrl = VoucherLayoutSettings.Holder.get().qrCodeUrl() + voucherJob.getVoucherId();
            PrinterLog.get().i("[VoucherLayout] use Voucher-URL:" + qrCodeUrl);
            qrCode = QrCodeUtil.createQRCode(qrCodeUrl, 400);
        }

        Bitmap positionQrCode = qrCode;

        // The height is the sum of every section except the item rows, which are added just below,
        // plus measureHeight's fixed gap allowance.
        int totalHeight = measureHeight(descLayout, writeOffNumberMarkLayout, desc2Layout, dateTimeLayout, dsrLayout, pointsLayout,
                positionQrCode, paymentVoucherLayout, snLayout, remarkLayout, additionalExplanatorylayout, voucherJob);

        for (int i = 0; i < itemLayouts.size(); i++) {
            totalHeight = totalHeight + itemLayouts.get(i).getHeight();
        }

        // Create Large Paper
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, totalHeight, Bitmap.Config.ARGB_8888);
        // Create Canvas
        Canvas canvas = new Canvas(bitmap);
        // Background color, here set to white
        canvas.drawColor(Color.WHITE);
        canvas.translate(0, 0);

        if (voucherJob.getBitmap() != null) {
            // Top logo align center
            canvas.drawBitmap(voucherJob.getBitmap(), (paperWidth - voucherJob.getBitmap().getWidth()) / 2, 0, null);
            // The top logo is drawn centred at y 0, and the origin then moves past it with a 20 px
            // gap.
            canvas.translate(0, voucherJob.getBitmap().getHeight() + 20);
        }
        descLayout.draw(canvas);
        canvas.translate(0, descLayout.getHeight() + 20);

        writeOffNumberMarkLayout.draw(canvas);

        canvas.translate(0, writeOffNumberMarkLayout.getHeight() + 10);

        // The code image is centred in the paper width. The following translate also indents x by
        // 20 for all later sections until the −20 below.
        canvas.drawBitmap(positionQrCode, (width - positionQrCode.getWidth()) / 2, 0, null);
        canvas.translate(20, positionQrCode.getHeight() + 10);

        // Show the timestamp
        dateTimeLayout.draw(canvas);
        canvas.translate(0, 40);

        snLayout.draw(canvas);
        canvas.translate(0, snLayout.getHeight() + 15);

        if (additionalExplanatorylayout != null) {
            int rectHeight = additionalExplanatorylayout.getHeight();
            Paint    rectPaint  = new Paint();
            rectPaint.setColor(Color.BLACK); // 设置矩形背景颜色为黑色

            float left = 20;
            float top = 0;
            float right = width - 20;
            float bottom = top + rectHeight + 20;  // 设置矩形背景高度

            canvas.drawRect(left, top, right, bottom, rectPaint);

            canvas.translate(left, 10);
            // 绘制文字
            additionalExplanatorylayout.draw(canvas);
            // Steps by the rectangle bottom plus 10, from the rectangle top; the x returns to the
            // indent in use before the rectangle.
            canvas.translate(-left, bottom + 10);
        }

        // Starts at the header so the variable is set even before the loop. The list always holds
        // at least three entries, so index 1 exists.
        StaticLayout rowLayout = itemLayouts.get(1);
        for (int i = 0; i < itemLayouts.size(); i++) {
            rowLayout = itemLayouts.get(i);
            rowLayout.draw(canvas);
            // No translate after the last row. The step after the loop advances by that row's
            // height instead, adding 15 px and undoing the 20 px indent.
            if (i < itemLayouts.size() - 1) {
                canvas.translate(0, rowLayout.getHeight());
            }
        }

        canvas.translate(-20, rowLayout.getHeight() + 15);
        // The DSR and points sections are drawn only when their display flags are set, matching
        // the same flags in measureHeight.
        if (voucherJob.isDisplayDSR()) {
            dsrLayout.draw(canvas);
            canvas.translate(0, dsrLayout.getHeight() + 15);
        }
        if (voucherJob.isDisplayPoint()) {
            pointsLayout.draw(canvas);
            canvas.translate(0, pointsLayout.getHeight() + 15);
        }
        if (!TextUtils.isEmpty(VoucherLayoutSettings.Holder.get().paymentVoucherContent())) {
            paymentVoucherLayout.draw(canvas);
            canvas.translate(0, paymentVoucherLayout.getHeight() + 10);
        }

        desc2Layout.draw(canvas);
        canvas.translate(0, desc2Layout.getHeight() + 20);

        if (remarkLayout != null) {
            remarkLayout.draw(canvas);
            canvas.translate(0, remarkLayout.getHeight() + 40);
        }

        // The bottom bitmap is drawn at the current origin, directly below the remark or desc2
        // section, centred on the paper width.
        if (voucherJob.getBottomBitmap() != null) {
            // Bottom Logo align center
            int atx = (paperWidth - voucherJob.getBottomBitmap().getWidth()) / 2;
            int aty = 0;
            canvas.drawBitmap(voucherJob.getBottomBitmap(), atx, aty, null);
        }
        return bitmap;
    }

    /**
     * Measure the ticket height of all sections except the item list, including the fixed
     * gaps between them.
     */
    private static int measureHeight(StaticLayout descLayout, StaticLayout writeOffNumberMarkLayout, StaticLayout desc2Layout, StaticLayout dateTimeLayout,
                                     StaticLayout dsrLayout, StaticLayout pointsLayout, Bitmap positionQrCode, StaticLayout paymentVoucherLayout,
                                     StaticLayout snLayout, StaticLayout remarkLayout, StaticLayout additionalExplanatorylayout, VoucherPrintJob voucherJob) {
        // The four text sections always shown are counted unconditionally. Each optional section
        // is added under the same condition that decides whether it is drawn.
        int totalHeight = descLayout.getHeight() + desc2Layout.getHeight() + writeOffNumberMarkLayout.getHeight()
                + dateTimeLayout.getHeight();
        if (voucherJob.isDisplayDSR()) {
            totalHeight += dsrLayout.getHeight();
        }
        if (voucherJob.isDisplayPoint()) {
            totalHeight += pointsLayout.getHeight();
        }
        // The code image height is always included, since the ticket always draws a code.
        totalHeight += positionQrCode.getHeight();
        if (!TextUtils.isEmpty(VoucherLayoutSettings.Holder.get().paymentVoucherContent())) {
            totalHeight += paymentVoucherLayout.getHeight();
        }
        totalHeight += snLayout.getHeight();
        if (remarkLayout != null) {
            totalHeight += remarkLayout.getHeight();
        }
        if (additionalExplanatorylayout != null) {
            totalHeight += additionalExplanatorylayout.getHeight();
        }
        if (voucherJob.getBitmap() != null) {
            totalHeight += voucherJob.getBitmap().getHeight();
        }
        if (voucherJob.getBottomBitmap() != null) {
            totalHeight += voucherJob.getBottomBitmap().getHeight();
        }
        // Fixed allowance for the gaps between the sections
        totalHeight += 240;

        // The 240 px gap allowance is added whether or not the optional sections appear.
        return totalHeight;
    }

    @Override
    public Bitmap render(Context context, VoucherPrintJob job) {
        try {
            // Delegates to the ticket generator. Exceptions, including the IOException it
            // declares, are caught below.
            return generateKDMedicalTicket(context, job);
        } catch (Exception e) {
            PrinterLog.get().e("[VoucherLayout] render failed: " + e.getMessage(), e);
            // Returns null on failure, the same result the VoucherRenderers fallback gives when no
            // renderer is installed.
            return null;
        }
    }

    @Override
    public Bitmap renderTextLines(Context context, List<String> lines) {
        try {
            return generateSimpleLines(context, lines);
        } catch (Exception e) {
            PrinterLog.get().e("[VoucherLayout] renderTextLines failed: " + e.getMessage(), e);
            // The text page also reports failure as a logged null rather than throwing.
            return null;
        }
    }
}
