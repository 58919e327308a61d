/*
 * Draws the service ticket as one white bitmap 629 px wide. render first lays out every text piece
 * as a StaticLayout and sums their heights, together with the table, the label lines, the QR and
 * the logos, to size the bitmap. It then draws the pieces top to bottom with a running y. The two
 * labelled lines are inserted just before the rule line. The boxed two-column table follows the
 * generated lines, and the trailing blocks, with the refund QR placed among them, follow the
 * table. The result is null when the job lacks either list of explanatory blocks.
 */
package com.torlarex.ui.singapore.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.torlarex.velrabex.printer.PrinterLog;
import com.torlarex.velrabex.printer.model.TicketTextBlock;
import com.torlarex.velrabex.printer.model.VoucherPrintJob;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the service ticket: optional top logo, header lines, the first explanatory blocks,
 * machine ID and location, date/time, the boxed totals table, the second explanatory blocks
 * with the optional refund QR, and an optional bottom logo.
 */
final class SingaporeTicketLayout {

    private SingaporeTicketLayout() {
    }

    /**
     * Fixed width of the output bitmap in pixels, and the width every horizontal position below is
     * measured against.
     */
    static final int TICKET_WIDTH = 629;

    private static final float MM_TO_PX = 7.992126F;

    /**
     * Added to the taller cell of each table row or header, so a cell drawn centred vertically
     * gets 10 px above and below.
     */
    private static final int TABLE_INNER_PADDING = 20;
    private static final int CELL_VERTICAL_PADDING = 10;
    /** Inset of every column and of the block boundaries. */
    private static final int CONTENT_PADDING = 25;
    /** Spacing around the QR block. */
    private static final int QR_MARGIN = 15;
    private static final int TITLE_BOTTOM_SPACING = 5;
    private static final int LINE_SPACING = 5;
    private static final int EXTRA_SPACING = 50 / 10 * 3;

    private static final float PRINTER_DPI = 203;

    private static final String RULE = "------------------------------------------------------------------------";

    /**
     * Same ticket without a refund QR.
     */
    static Bitmap render(VoucherPrintJob job) {
        return render(job, null);
    }

    /** {@code refundQr} is drawn after the second trailing block; {@code null} leaves it out. */
    static Bitmap render(VoucherPrintJob job, Bitmap refundQr) {
        List<TicketTextBlock> explain1 = job.getAdditionalExplanatoryList();
        List<TicketTextBlock> explain2 = job.getAdditionalExplanatoryList2();
        // Both block lists must be non-empty, otherwise the caller gets null and nothing is
        // printed.
        if (explain1 == null || explain1.isEmpty() || explain2 == null || explain2.isEmpty()
        ) {
            PrinterLog.get().e("[SingaporeTicketLayout.render] the ticket template carries no explanatory blocks — nothing is printed rather than a ticket that does not say how to claim");
            return null;
        }

        TextPaint paint = paint(25, false);
        TextPaint bold = paint(25, true);
        TextPaint liner = paint(20, true);
        TextPaint boldLabel = paint(20, true);
        Paint line = new Paint();
        line.setColor(Color.BLACK);
        line.setStrokeWidth(1.5f);
        line.setStyle(Paint.Style.STROKE);
        line.setAntiAlias(true);

        String qrCode = notBlank(job.getQrCode(), "");
        String transactionId = notBlank(job.getOrderId(), "");
        String rvmId = notBlank(job.getSn(), "");
        String location = notBlank(job.getAddress(), "");
        String dateTime = notBlank(job.getPrintTime(), "");
        // A blank or missing symbol falls back to "$", and a set symbol is trimmed.
        String currency = job.getCurrencySymbol() == null || job.getCurrencySymbol().trim().isEmpty() ? "$" : job.getCurrencySymbol().trim();
        // Height of one bold line; ascent is negative, so descent minus ascent is the full glyph
        // height. This is the height used for the RVM ID and location lines.
        float blankLineHeight = Math.abs(bold.descent() - bold.ascent());

        boolean hasTableHeader = !TextUtils.isEmpty(job.getItemText());
        String firstColumn = "Total\nContainers";
        String secondColumn = "Total\nRefund Due";
        if (hasTableHeader) {
            // Splitting "Items|Qty" gives both headers. "Items|" yields only one element, because
            // split drops trailing empty strings, so the second header keeps "Total\nRefund Due".
            // "|Qty" makes the first header empty.
            String[] columns = job.getItemText().split("\\|");
            if (columns.length >= 1) {
                firstColumn = columns[0];
            }
            if (columns.length >= 2) {
                secondColumn = columns[1];
            }
        }
        // Each column is (629 - 2 * 25) / 2 = 289 px, and centred() narrows the text to 249 px.
        StaticLayout firstHeader = centred(firstColumn, boldLabel, (TICKET_WIDTH - 2 * CONTENT_PADDING) / 2);
        StaticLayout secondHeader = centred(secondColumn, boldLabel, (TICKET_WIDTH - 2 * CONTENT_PADDING) / 2);
        int headerHeight = Math.max(firstHeader.getHeight(), secondHeader.getHeight()) + TABLE_INNER_PADDING;

        List<StaticLayout> firstColumnRows = new ArrayList<>();
        List<StaticLayout> secondColumnRows = new ArrayList<>();
        List<Integer> rowHeights = new ArrayList<>();
        // Without deposit items the table is just its header.
        List<VoucherPrintJob.DepositItem> rows = job.getDepositItems() == null ? new ArrayList<VoucherPrintJob.DepositItem>() : job.getDepositItems();
        for (VoucherPrintJob.DepositItem row : rows) {
            StaticLayout containers = centred(String.valueOf(row.getItemQuantity()), boldLabel, (TICKET_WIDTH - 2 * CONTENT_PADDING) / 2);
            // The amount is printed with two decimals after the currency symbol, e.g. "$" and 1.5
            // give "$1.50".
            StaticLayout amount = centred(currency + String.format("%.2f", row.getItemAmount()), boldLabel, (TICKET_WIDTH - 2 * CONTENT_PADDING) / 2);
            firstColumnRows.add(containers);
            secondColumnRows.add(amount);
            rowHeights.add(Math.max(containers.getHeight(), amount.getHeight()) + TABLE_INNER_PADDING);
        }
        int tableHeight = headerHeight;
        for (int height : rowHeights) {
            tableHeight += height;
        }

        // Order matters: the spacer at index 2 is drawn at half height, and the RULE line marks
        // where the RVM ID and location lines are inserted.
        List<StaticLayout> generated = new ArrayList<>();
        // The width passed to spacer only sets the wrap width; an empty StaticLayout is one line
        // of the 25 px paint high.
        generated.add(spacer(paint, 3));
        generated.add(line("Service Ticket", bold, TICKET_WIDTH - 2 * CONTENT_PADDING));
        generated.add(spacer(paint, LINE_SPACING));
        generated.add(line("Transaction ID.: " + transactionId, bold, TICKET_WIDTH - 2 * CONTENT_PADDING));
        generated.add(line("Ticket code: " + qrCode, bold, TICKET_WIDTH - 2 * CONTENT_PADDING));
        generated.add(spacer(paint, QR_MARGIN));
        // These leading blocks get no transaction id or ticket code appended.
        for (TicketTextBlock block : explain1) {
            generated.add(block(block, paint, TICKET_WIDTH - 2 * CONTENT_PADDING, null, null));
        }
        generated.add(spacer(paint, QR_MARGIN));
        generated.add(line(RULE, liner, TICKET_WIDTH - 2 * CONTENT_PADDING));
        generated.add(line("Date/Time: " + dateTime, bold, TICKET_WIDTH - 2 * CONTENT_PADDING));

        List<StaticLayout> trailing = new ArrayList<>();
        for (TicketTextBlock block : explain2) {
            // These blocks get the transaction id and ticket code appended to the segments that
            // name them.
            trailing.add(block(block, paint, TICKET_WIDTH - 2 * CONTENT_PADDING, transactionId, qrCode));
        }

        // The height is summed from the same pieces the drawing pass uses: the logo plus 20, each
        // generated line plus 5, and two label lines of blankLineHeight plus 5 each with 20 px
        // extra. It also adds each trailing block plus 5, the QR plus two 15 px margins, the
        // table, and the bottom logo plus 5.
        int overlaysAndLogo = 0;
        if (job.getBitmap() != null) {
            overlaysAndLogo += job.getBitmap().getHeight() + 20;
        }
        int generatedHeight = overlaysAndLogo;
        for (StaticLayout layout : generated) {
            generatedHeight += layout.getHeight() + 5;
        }
        generatedHeight += (int) (blankLineHeight + 5f) * 2 + 20;
        for (StaticLayout layout : trailing) {
            generatedHeight += layout.getHeight() + 5;
        }
        generatedHeight += refundQr == null ? 0 : refundQr.getHeight() + 30;
        generatedHeight += tableHeight;

        int totalHeight = generatedHeight + (job.getBottomBitmap() != null ? job.getBottomBitmap().getHeight() : 0) + 5;
        // The bitmap is ARGB_8888 and is filled white before anything is drawn on it.
        Bitmap bitmap = Bitmap.createBitmap(TICKET_WIDTH, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Drawing starts 10 px below the top edge.
        float y = 10f;

        if (job.getBitmap() != null) {
            Bitmap logo = job.getBitmap();
            // The logo is centred horizontally, e.g. a 400 px logo starts at (629 - 400) / 2 =
            // 114.5.
            float left = (TICKET_WIDTH - logo.getWidth()) / 2f;
            canvas.drawBitmap(logo, left, y, null);
            y += logo.getHeight() + 20;
        }
        for (int index = 0; index < generated.size(); index++) {
            StaticLayout layout = generated.get(index);
            // The check uses the layout's full source text, so it matches even if the dashes wrap
            // onto several lines.
            if (layout.getText().toString().startsWith(RULE)) {
                // The RVM ID and location lines go right above the rule.
                y = labelled(canvas, "Location: ", location, labelled(canvas, "RVM ID: ", rvmId, y, bold, paint, blankLineHeight), bold, paint, blankLineHeight);
            }
            canvas.save();
            canvas.translate(CONTENT_PADDING, y);
            layout.draw(canvas);
            canvas.restore();
            float spacing = layout.getHeight();
            // The spacer below the title only takes half its height.
            if (index == 2) {
                spacing = spacing / 2f;
            }
            y += spacing + 5;
        }

        // The table starts right after the last generated line and is exactly tableHeight tall.
        float tableTop = y;
        float tableRight = TICKET_WIDTH - CONTENT_PADDING;
        float tableBottom = y + tableHeight;
        canvas.drawRect(new RectF(CONTENT_PADDING, tableTop, tableRight, tableBottom), line);
        // Integer division puts the divider at 314 px.
        float middle = TICKET_WIDTH / 2;
        canvas.drawLine(middle, tableTop, middle, tableBottom, line);

        // Since headerHeight is the taller header plus 20, this offsets the headers by 10 px.
        float headerTop = tableTop + (headerHeight - Math.max(firstHeader.getHeight(), secondHeader.getHeight())) / 2f;
        // The first column's text spans 45 to 294 px and the second's 334 to 583 px, each 249 px
        // wide.
        draw(canvas, firstHeader, CONTENT_PADDING + TABLE_INNER_PADDING, headerTop);
        draw(canvas, secondHeader, middle + TABLE_INNER_PADDING, headerTop);
        float rowTop = tableTop + headerHeight;
        // Rule under the header.
        canvas.drawLine(CONTENT_PADDING, rowTop, tableRight, rowTop, line);

        for (int index = 0; index < firstColumnRows.size(); index++) {
            StaticLayout first = firstColumnRows.get(index);
            StaticLayout second = secondColumnRows.get(index);
            int rowHeight = rowHeights.get(index);
            float top = rowTop + (rowHeight - Math.max(first.getHeight(), second.getHeight())) / 2f;
            draw(canvas, first, CONTENT_PADDING + TABLE_INNER_PADDING, top);
            draw(canvas, second, middle + TABLE_INNER_PADDING, top);
            // No rule is drawn after the last row; the box's bottom edge closes it.
            if (index < firstColumnRows.size() - 1) {
                rowTop += rowHeight;
                canvas.drawLine(CONTENT_PADDING, rowTop, tableRight, rowTop, line);
            }
        }

        // The trailing blocks start below the table.
        y = tableBottom;
        for (int index = 0; index < trailing.size(); index++) {
            StaticLayout layout = trailing.get(index);
            draw(canvas, layout, CONTENT_PADDING, y);
            y += layout.getHeight();
            // The QR goes after the second block, or after the only block when there is just one.
            // With three blocks it follows index 1; explain2 was checked non-empty, so at least
            // one block exists.
            if (refundQr != null && (index == 1 || (index == trailing.size() - 1 && trailing.size() < 2))) {
                y += QR_MARGIN;
                canvas.drawBitmap(refundQr, (TICKET_WIDTH - refundQr.getWidth()) / 2f, y, null);
                y += refundQr.getHeight() + QR_MARGIN;
            }
        }

        if (job.getBottomBitmap() != null) {
            Bitmap logo = job.getBottomBitmap();
            // The bottom logo is centred and placed 5 px below the last trailing content.
            canvas.drawBitmap(logo, (TICKET_WIDTH - logo.getWidth()) / 2f, y + LINE_SPACING, null);
        }

        PrinterLog.get().i("[SingaporeTicketLayout.render] ticket " + qrCode
                + " for transaction " + transactionId
                + ", " + rows.size() + " line(s), " + totalHeight + " px high");
        return bitmap;
    }

    /**
     * The baseline sits half the glyph height below y, so the text is centred vertically on y. The
     * label is drawn bold and the value in the regular paint right after the label's measured
     * width. The return value advances y by one bold line plus 5.
     */
    private static float labelled(Canvas canvas, String label, String value, float y, TextPaint bold, TextPaint paint, float blankLineHeight) {
        float baseline = y - (bold.ascent() + bold.descent()) / 2;
        canvas.drawText(label, CONTENT_PADDING, baseline, bold);
        canvas.drawText(value, CONTENT_PADDING + bold.measureText(label), baseline, paint);
        return y + blankLineHeight + LINE_SPACING;
    }

    private static void draw(Canvas canvas, StaticLayout layout, float x, float y) {
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    private static TextPaint paint(int size, boolean bold) {
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        if (bold) {
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        return paint;
    }

    private static StaticLayout line(String text, TextPaint paint, int width) {
        // The layout is left-aligned with no extra line spacing or font padding.
        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    }

    private static StaticLayout spacer(TextPaint paint, int width) {
        return line("", paint, width);
    }

    /**
     * The wrap width is narrowed by 40 px, e.g. 289 becomes 249, and the text is centred inside
     * it.
     */
    private static StaticLayout centred(String text, TextPaint paint, int width) {
        return new StaticLayout(text, paint, width - CELL_VERTICAL_PADDING * 4, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
    }

    /**
     * A block's own centre flag decides between centred and left alignment across the full content
     * width.
     */
    private static StaticLayout block(TicketTextBlock block, TextPaint paint, int width, String transactionId, String qrCode) {
        CharSequence text = richText(block, transactionId, qrCode);
        Layout.Alignment alignment = block.isCentred() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment)
                .build();
    }

    /**
     * Appends the transaction id or ticket code directly to the segment that names it, and
     * makes each segment bold where its bold flag is "y".
     */
    private static CharSequence richText(TicketTextBlock block, String transactionId, String qrCode) {
        // Each segment gets its own span, which includes any appended id. For example, segments
        // ["Transaction ID: ", "Keep this"] with bold ["y", "n"] give a bold "Transaction ID: "
        // plus the id, then a plain "Keep this". A missing bold entry means normal weight. A
        // segment containing both words gets only the transaction id.
        SpannableStringBuilder text = new SpannableStringBuilder();
        String[] segments = block.getTextList() == null ? new String[0] : block.getTextList();
        String[] emphasis = block.getBoldList() == null ? new String[0] : block.getBoldList();
        int offset = 0;
        for (int index = 0; index < segments.length; index++) {
            String segment = segments[index] == null ? "" : segments[index];
            // The match ignores case. The leading blocks pass null ids, so nothing is appended to
            // them.
            if (transactionId != null && segment.toLowerCase().contains("transaction")) {
                segment = segment + transactionId;
            } else if (qrCode != null && segment.toLowerCase().contains("ticket code")) {
                segment = segment + qrCode;
            }
            text.append(segment);
            int end = offset + segment.length();
            boolean bold = index < emphasis.length && "y".equalsIgnoreCase(emphasis[index]);
            text.setSpan(new StyleSpan(bold ? Typeface.BOLD : Typeface.NORMAL), offset, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            offset = end;
        }
        return text;
    }

    /**
     * A value that is set is returned untrimmed; only the blank check trims.
     */
    private static String notBlank(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }
}
