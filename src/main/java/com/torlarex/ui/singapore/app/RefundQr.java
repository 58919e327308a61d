/*
 * The refund URL is the configured payout base followed by a query string. The separator is "?" or
 * "&" depending on whether the base already holds a query. Each value is URL-encoded as UTF-8, and
 * the amount always has two decimals.
 */
package com.torlarex.ui.singapore.app;

import com.torlarex.velrabex.printer.VoucherLayoutSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * The URL a voucher's refund QR code carries: the backend's payout address with the order
 * ({@code o}), the machine serial ({@code s}), the amount ({@code a}) and the voucher's own code
 * ({@code c}, last, as the part that is never logged).
 */
final class RefundQr {

    private RefundQr() {
    }

    /** The URL, or "" when there is no payout address or no order. */
    static String url(String orderId, String sn, double totalMoney, String code) {
        String base = VoucherLayoutSettings.Holder.get().qrCodeUrl();
        // A blank base or blank order id yields "", so the voucher gets no URL.
        if (base == null || base.trim().isEmpty() || orderId == null || orderId.trim().isEmpty()) {
            return "";
        }
        base = base.trim();
        // A base without "?" gets "?o=…", and one that already has a query gets "&o=…".
        return base + (base.contains("?") ? "&" : "?")
                + "o=" + encode(orderId.trim())
                + "&s=" + encode(sn)
                + "&a=" + String.format(Locale.ROOT, "%.2f", totalMoney)
                + "&c=" + encode(code);
    }

    /**
     * A null value is encoded as an empty parameter instead of the text "null".
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the Java platform, so this branch is wrapped as an
            // unchecked exception rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
