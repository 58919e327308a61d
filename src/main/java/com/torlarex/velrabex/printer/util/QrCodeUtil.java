/*
 * Turns text into black-on-white ticket bitmaps with ZXing: a square QR code, or a CODE-128
 * barcode that can carry its text under the bars. Each method encodes to a BitMatrix, copies it
 * into a row-major ARGB pixel array and loads that into a new Bitmap. Empty input, non-positive
 * sizes and encoding failures all return null after logging, so callers must check for null before
 * printing.
 */
package com.torlarex.velrabex.printer.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import com.torlarex.velrabex.printer.PrinterLog;

import java.util.EnumMap;
import java.util.Map;

/** QR codes and barcodes for the printed tickets. */
public final class QrCodeUtil {

    /**
     * The class only has static methods, so the private constructor blocks instantiation.
     */
    private QrCodeUtil() {
    }

    /**
     * A black-on-white QR code of {@code content}, {@code size} pixels square; null for empty
     * content or when it cannot be encoded.
     */
    public static Bitmap createQRCode(String content, int size) {
        // This check runs before the encoder, so a null, empty or zero-size request returns null
        // with nothing logged.
        if (content == null || content.isEmpty() || size <= 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 1 keeps a one-module quiet zone round the symbol instead of the
            // encoder's wider default.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // Pixel (x, y) is stored at y * size + x; with size 200, pixel (3, 2) lands at index
            // 403.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // ARGB_8888 matches the int colours in the array, so setPixels copies them in
            // unchanged.
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            // The error is only logged; the caller sees nothing but the null return.
            PrinterLog.get().e("[QrCodeUtil.createQRCode] " + e.getMessage());
            return null;
        }
    }

    /** A CODE-128 barcode of {@code content}, {@code width} by {@code height}; null when it cannot be encoded. */
    public static Bitmap getBarcodeBitmap(String content, int width, int height) {
        return getBarcodeBitmap(content, width, height, false);
    }

    /**
     * A CODE-128 barcode of {@code content}; with {@code displayText} the content is printed below
     * the bars, inside the same height. Null for empty content or when it cannot be encoded.
     */
    public static Bitmap getBarcodeBitmap(String content, int width, int height, boolean displayText) {
        // As in createQRCode, this guard runs before any encoding, so bad input returns null
        // without a log entry.
        if (content == null || content.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        // One fifth of the height is kept for the caption; with height 100 that gives textHeight
        // 20 and barsHeight 80, and without text the bars get all 100 pixels.
        int textHeight = displayText ? height / 5 : 0;
        int barsHeight = height - textHeight;
        try {
            // The bars are encoded to barsHeight only, so the matrix never overlaps the caption
            // band.
            BitMatrix matrix = new Code128Writer().encode(content, BarcodeFormat.CODE_128, width, barsHeight);
            int[] pixels = new int[width * barsHeight];
            for (int y = 0; y < barsHeight; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The pixel array covers only the top barsHeight rows, so the bitmap is first painted
            // white; otherwise the caption band would stay transparent.
            bitmap.eraseColor(Color.WHITE);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, barsHeight);
            if (displayText) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                // The glyphs take 80% of the band: 16 px when textHeight is 20.
                paint.setTextSize(textHeight * 0.8f);
                paint.setTextAlign(Paint.Align.CENTER);
                // Centre alignment puts the text mid-width, and the baseline sits 20% of the band
                // above the bottom edge: y = 100 - 4 = 96 for height 100.
                new Canvas(bitmap).drawText(content, width / 2f, height - textHeight * 0.2f, paint);
            }
            return bitmap;
        } catch (IllegalArgumentException e) {
            PrinterLog.get().e("[QrCodeUtil.getBarcodeBitmap] " + e.getMessage());
            return null;
        }
    }
}
