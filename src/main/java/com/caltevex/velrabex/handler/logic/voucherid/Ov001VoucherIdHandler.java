/*
 * Assembles the 26-digit voucher id from the configured operator and vendor numbers, the device
 * code, the issue time in the default time zone and the voucher amount, then appends a weighted
 * check digit. generateVoucherId is the only method that reads global state and the clock; it
 * hands the values to buildOv001, which calls the encode helpers in field order and concatenates
 * their fixed-width results. Every helper returns digits only, which checkDigit relies on. One
 * shared instance serialises calls to generateVoucherId.
 */
package com.caltevex.velrabex.handler.logic.voucherid;

import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;

import eu.velrabex.base.logging.RvmLogger;

import java.util.Calendar;

import caltevex.velrabex.base.common.Constants;

/**
 * Builds the voucher id for a MG_EAN128_OV_001 voucher: a 26-digit voucher id.
 *
 * Layout (sequential, no separators, total = 26 digits):
 * 1. **Operator number** — 1 digit (right-aligned / narrowed if longer).
 * 2. **Vendor number** — 2 digits (right-aligned / narrowed if longer).
 * 3. **Serial number** — 10 digits (numeric serial without its first 2 digits, else each non-digit
 *    character replaced by its decimal character code).
 * 4. **Year** — 1 digit (`year % 10`).
 * 5. **Day of year** — 3 digits (`001`–`366`).
 * 6. **Second of day** — 5 digits (`00000`–`86399`).
 * 7. **Euro** — 3 digits with one implied decimal (euros × 10).
 * 8. **Check digit** — 1 digit.
 */
public final class Ov001VoucherIdHandler {

    /**
     * The holder class is loaded only on the first getInstance call, and JVM class initialisation
     * creates the single instance exactly once even with concurrent callers.
     */
    private static final class Holder {
        static final Ov001VoucherIdHandler INSTANCE = new Ov001VoucherIdHandler();
    }

    public static Ov001VoucherIdHandler getInstance() {
        return Holder.INSTANCE;
    }

    private Ov001VoucherIdHandler() {}

    /** Whether this format is currently selected. */
    public boolean isActive() {
        // Reads the shared print type on every call, so a settings change takes effect at the next
        // check.
        return ThrMachineInfo.voucherPrintType == AppInitEntity.BarcodeType.MG_EAN128_OV_001;
    }

    /**
     * Pure builder: assembles the 26-digit OV-001 id from explicit inputs (no globals, no I/O).
     * Used by {@link #generateVoucherId}.
     */
    static String buildOv001(String operatorNumber, String vendorNumber, String serialNumber,
                             long issuedAtMillis, double euro) {
        // The default time zone decides the day and second fields, so the same millisecond can
        // encode differently under another offset.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(issuedAtMillis);  // local time
        // Field widths add up to 1+2+10+1+3+5+3 = 25 digits, and the check digit makes 26;
        // operator "A7" becomes "7", and a value with no digits becomes zeros.
        String id = fitRight(digitsOnly(operatorNumber), 1)             // 1) operator number
                + fitRight(digitsOnly(vendorNumber), 2)                 // 2) vendor number
                + encodeSerial(serialNumber)                            // 3) serial number
                + encodeYear(now)                                       // 4) year % 10
                + encodeDayOfYear(now)                                  // 5) day of year
                + encodeSecondOfDay(now)                                // 6) second of day
                + encodeAmount(euro);                                   // 7) euro, one decimal scaled
        return id + checkDigit(id);                                    // 8) check digit
    }

    /**
     * Generates the 26-digit amount-bearing voucher id for the selected OV-001 format.
     * Operator number, vendor number and the device serial are read at call time.
     *
     * @return the 26-digit id, or {@code null} if operator/vendor number are not configured
     */
    public synchronized String generateVoucherId(String txId, double voucherEur) {
        // Both values are read once into locals so the blank check and the build use the same
        // pair.
        String operatorNumber = ThrMachineInfo.operatorNumber;
        String vendorNumber = ThrMachineInfo.vendorNumber;
        // Blank means null or whitespace only; a non-blank value without any digit still passes
        // and is encoded as zeros.
        if (isBlank(operatorNumber) || isBlank(vendorNumber)) {
            RvmLogger.w("[Ov001VoucherIdHandler.generateVoucherId] operator/vendor not configured"
                    + " (operator=" + operatorNumber + ", vendor=" + vendorNumber
                    + ") — cannot generate OV-001 voucher id");
            return null;
        }

        // The transaction id is not part of the id; it only appears in the log line.
        String voucherId = buildOv001(operatorNumber, vendorNumber,
                Constants.DEVICE_CODE, System.currentTimeMillis(), voucherEur);
        RvmLogger.i("[Ov001VoucherIdHandler.generateVoucherId] operator=" + operatorNumber
                + " vendor=" + vendorNumber + " serial=" + Constants.DEVICE_CODE
                + " amount=" + voucherEur + " tx=" + txId + " -> " + voucherId);
        return voucherId;
    }

    /** 3) Serial — a numeric device code without its first 2 digits, fitted to 10 digits. */
    static String encodeSerial(String deviceCode) {
        // Null counts as empty and ends as ten zeros.
        String serial = (deviceCode == null) ? "" : deviceCode.trim();
        // Numeric example: "1234567890123" drops "12" to "34567890123", then keeps its last 10
        // digits "4567890123"; two or fewer digits are kept whole.
        if (serial.matches("\\d+")) {
            if (serial.length() > 2) serial = serial.substring(2);
        } else {
            // non-numeric (e.g. DRM_0001) → replace each non-digit by its decimal character code
            StringBuilder sb = new StringBuilder();
            // Example: "AB12" becomes "65" + "66" + "12" = "656612", padded to "0000656612";
            // nothing is dropped before fitting in this branch.
            for (int i = 0; i < serial.length(); i++) {
                char c = serial.charAt(i);
                sb.append(Character.isDigit(c) ? Character.toString(c)
                        : Integer.toString((int) c));
            }
            serial = sb.toString();
        }
        return fitRight(serial, 10);
    }

    /** Last digit of the year, e.g. 2025 → "5". */
    static String encodeYear(Calendar cal) {
        return Integer.toString(cal.get(Calendar.YEAR) % 10);
    }

    /** Day of year, zero-padded to 3, e.g. Dec 31 → "365"/"366". */
    static String encodeDayOfYear(Calendar cal) {
        return leftPadZero(Integer.toString(cal.get(Calendar.DAY_OF_YEAR)), 3);
    }

    /** Second of the day, zero-padded to 5, e.g. 23:59:59 → "86399". */
    static String encodeSecondOfDay(Calendar cal) {
        // HOUR_OF_DAY runs 0..23, so 23:59:59 gives 82800 + 3540 + 59 = 86399, the largest value,
        // which fits 5 digits.
        int s = cal.get(Calendar.HOUR_OF_DAY) * 3600
                + cal.get(Calendar.MINUTE) * 60
                + cal.get(Calendar.SECOND);
        return leftPadZero(Integer.toString(s), 5);
    }

    /**
     * Amount as 3 digits with one implied decimal: euros scaled by 10, 3-wide zero-padded.
     * {@code > 99.5} → 999.
     */
    static String encodeAmount(double euro) {
        // Amounts above 99.5 would round to at least 996 tenths; all of them map to "999", e.g.
        // 99.51.
        if (euro > 99.5) {
            return "999";
        }
        // Example: 12.34 * 10 = 123.4 rounds to 123, giving "123"; 0.05 gives 1, so "001"; NaN
        // rounds to 0.
        long scaled = Math.round(euro * 10.0d);   // one implied decimal digit
        // Negative amounts therefore encode as "000".
        if (scaled < 0) scaled = 0;
        if (scaled > 999) scaled = 999;           // clamp to 3 digits
        return leftPadZero(Long.toString(scaled), 3);
    }

    /**
     * Check digit over the data digits (positions 1-indexed).
     * {@code check = (3 * sum(odd positions) + sum(even positions)) % 10}; {@code check != 0 → 10 - check}.
     */
    static String checkDigit(String data) {
        int sumOdd = 0, sumEven = 0;
        for (int i = 0; i < data.length(); i++) {
            // Treats each character as an ASCII digit, which every encode helper supplies.
            int d = data.charAt(i) - '0';
            // Index 0 is position 1, so the first, third, fifth ... digits carry weight 3.
            if ((i + 1) % 2 == 1) sumOdd += d; else sumEven += d;
        }
        // Example "123": odd 1+3 = 4, even 2, 3*4 + 2 = 14, remainder 4, check 10 - 4 = 6; a
        // remainder of 0 gives 0.
        int check = (3 * sumOdd + sumEven) % 10;
        return Integer.toString(check != 0 ? 10 - check : 0);
    }

    /** Strips every non-digit character. */
    private static String digitsOnly(String s) {
        return (s == null) ? "" : s.replaceAll("\\D", "");
    }

    /**
     * Fits the value into a fixed-width field:
     * - if it has the wanted length, return as is;
     * - if it is shorter, left-pad with zeros;
     * - if it is longer, narrow it to the right edge using its trailing digits.
     */
    static String fitRight(String s, int width) {
        // Examples: ("12345", 2) returns "45"; ("7", 3) returns "007"; null or empty fills the
        // field with zeros.
        String v = (s == null) ? "" : s;
        if (v.length() == width) {
            return v;
        }
        if (v.length() < width) {
            return leftPadZero(v, width);
        }
        return v.substring(v.length() - width);
    }

    static String leftPadZero(String s, int width) {
        String v = (s == null) ? "" : s;
        StringBuilder sb = new StringBuilder(v);
        // Never truncates: a value already at or over the width comes back unchanged.
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
