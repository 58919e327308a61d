/*
 * Draws a QR code bitmap of the given content and size by handing both straight to the printer
 * library's QrCodeUtil.
 */
package caltevex.velrabex.base.utils;

import android.graphics.Bitmap;

/**
 * QR codes of the RVM app: those the printer library draws
 * ({@link com.torlarex.velrabex.printer.util.QrCodeUtil}).
 */
public class QrCodeUtil {

    public static Bitmap createQRCode(String content, int size) {
        return com.torlarex.velrabex.printer.util.QrCodeUtil.createQRCode(content, size);
    }
}
