/*
 * Presents a supplier of runtime settings as VoucherLayoutSettings, reading the map afresh on
 * every call so later settings changes show up without a new instance; only the payout URL and
 * barcode type come from the map.
 */
package com.torlarex.runtime;

import com.torlarex.velrabex.printer.VoucherLayoutSettings;

import java.util.Map;
import java.util.function.Supplier;

/**
 * The voucher-code view of the runtime settings, presented as
 * {@link VoucherLayoutSettings}; the header and bottom-logo inputs are left empty.
 */
final class VoucherCodeSettings implements VoucherLayoutSettings {
    private final Supplier<Map<String, String>> settings;

    VoucherCodeSettings(Supplier<Map<String, String>> settings) {
        this.settings = settings;
    }

    /**
     * A null map or a missing key gives "" and values are trimmed, so callers can use length and
     * replace without null checks.
     */
    private String get(String key) {
        Map<String, String> s = settings.get();
        String value = s == null ? null : s.get(key);
        return value == null ? "" : value.trim();
    }

    @Override public String topLogoUrl() {
        return "";
    }

    @Override public String logoCacheDir() {
        return VoucherTicket.logoDir().getAbsolutePath();
    }

    @Override public boolean useQrCodeUrl() {
        // True only when the trimmed payoutUrl is longer than 10 characters; an empty or short
        // value turns the QR URL off.
        return get("payoutUrl").length() > 10;
    }

    @Override public String qrCodeUrl() {
        return get("payoutUrl");
    }

    @Override public String voucherCodeType() {
        // Hyphens become underscores, e.g. "CODE-128" becomes "CODE_128".
        return get("barcodeType").replace('-', '_');
    }

    @Override public String paymentVoucherContent() {
        return "";
    }

    @Override public boolean showBottomLogo() {
        return false;
    }
}
