/*
 * Turns the OV-002 settings into an OkOperatorVoucherBarcode and uses it to issue a 22-digit
 * voucher id stamped with the current UTC time. buildBarcode is the only reader of settingsMap and
 * is called afresh by both isActive and generateVoucherId, so each call sees the current settings.
 * Every rejection along the way becomes null rather than an exception, and the randomizing key is
 * accepted only as a permutation of 0..15.
 */
package com.caltevex.velrabex.handler.logic.voucherid;

import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;

import eu.velrabex.base.logging.RvmLogger;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Voucher barcode source for {@code MG_EAN128_OV_002}: a 22-digit code laid out as
 * {@code [contractor prefix: 6] [encrypted payload: 16]}.
 *
 * <p>The encoding lives in {@link OkOperatorVoucherBarcode}. Its parameters are read, at the
 * moment a voucher is created, from {@link ThrMachineInfo#settingsMap}: the contractor prefix,
 * collection-point id, device id, secret key ({@link AppInitEntity.AppInitSettings#getOkSecretKey})
 * and randomizing key. A missing/invalid parameter does not crash: {@link #isActive()}
 * stays false and no id is generated.
 */
public final class Ov002VoucherIdHandler {

    private static final class Holder {
        static final Ov002VoucherIdHandler INSTANCE = new Ov002VoucherIdHandler();
    }

    public static Ov002VoucherIdHandler getInstance() {
        return Holder.INSTANCE;
    }

    private Ov002VoucherIdHandler() {}

    /** Whether this format is selected AND a valid barcode can be built (false if a parameter is missing/bad). */
    public boolean isActive() {
        // The short circuit keeps buildBarcode from running unless this format is selected; once
        // it runs, rejected string settings are logged on every check.
        return ThrMachineInfo.voucherPrintType == AppInitEntity.BarcodeType.MG_EAN128_OV_002
                && buildBarcode() != null;
    }

    /**
     * Generates the 22-digit encrypted voucher id for the selected OV-002 format.
     *
     * @param txId transaction id (only logged)
     * @return the 22-digit id, or {@code null} if any of the parameters are absent/invalid
     */
    public synchronized String generateVoucherId(String txId) {
        OkOperatorVoucherBarcode barcode = buildBarcode();
        if (barcode == null) {
            RvmLogger.w("[Ov002VoucherIdHandler.generateVoucherId]"
                    + " OV-002 parameters missing or invalid — cannot generate a voucher id");
            return null;
        }

        // Taking now in UTC matches the UTC conversion inside the barcode, so the encoded epoch
        // seconds equal the real instant; the log adds Z because LocalDateTime carries no zone.
        LocalDateTime issuedAt = LocalDateTime.now(ZoneOffset.UTC);
        String voucherId = barcode.generateEncryptedVoucherId(issuedAt);
        RvmLogger.i("[Ov002VoucherIdHandler.generateVoucherId] issuedAt=" + issuedAt + "Z tx=" + txId
                + " -> " + voucherId);
        return voucherId;
    }

    /**
     * Builds the barcode object from the settings, or {@code null} when the settings or the
     * 16-int randomizing key are absent/unparseable, or the other parameters are rejected by
     * {@link OkOperatorVoucherBarcode}.
     */
    private OkOperatorVoucherBarcode buildBarcode() {
        AppInitEntity.AppInitSettings s = ThrMachineInfo.settingsMap;
        if (s == null) {
            return null;
        }
        // The key is parsed first, so a bad key returns null without a log line, while bad string
        // settings are logged in the catch below.
        int[] randomizingKey = parseRandomizingKey(s.getOkRandomizingKey());
        if (randomizingKey == null) {
            return null;   // the 16-int permutation is required
        }
        try {
            // Missing strings become empty, which fail the constructor's length checks and end in
            // the catch.
            return new OkOperatorVoucherBarcode(
                    nullToEmpty(s.getOkContractorPrefix()),
                    nullToEmpty(s.getOkCollectionPointId()),
                    nullToEmpty(s.getOkDeviceId()),
                    nullToEmpty(s.getOkSecretKey()),
                    randomizingKey);
        } catch (IllegalArgumentException | NullPointerException e) {
            RvmLogger.w("[Ov002VoucherIdHandler.buildBarcode] OV-002 parameters rejected: " + e);
            return null;
        }
    }

    /**
     * Parses the 16-int randomizing key string — {@code "12, 7, 9, ..."} — into a validated
     * permutation of {@code 0..15}. Returns {@code null} when the string is blank or not a
     * valid permutation. Pure (no I/O).
     */
    static int[] parseRandomizingKey(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        // The regex absorbs spaces around commas, so "0, 1 ,2" splits cleanly; split drops
        // trailing empty strings, so one trailing comma still yields 16 parts, while an empty
        // middle entry fails parsing.
        String[] parts = raw.trim().split("\\s*,\\s*");
        if (parts.length != 16) {
            return null;
        }
        int[] key = new int[16];
        boolean[] seen = new boolean[16];
        for (int i = 0; i < parts.length; i++) {
            int v;
            try {
                v = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;   // non-numeric entry
            }
            // Sixteen distinct values in 0..15 cover every index once, which makes the barcode's
            // position scatter reversible.
            if (v < 0 || v > 15 || seen[v]) {
                return null;   // out of range or duplicate → not a permutation (e.g. "0,0,..,0")
            }
            seen[v] = true;
            key[i] = v;
        }
        return key;
    }

    private static String nullToEmpty(String s) {
        return (s == null) ? "" : s;
    }
}
