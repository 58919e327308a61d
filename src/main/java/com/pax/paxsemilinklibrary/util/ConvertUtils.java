/*
 * Formats bytes as upper-case hex, one nibble at a time. Null gives an empty string.
 */
package com.pax.paxsemilinklibrary.util;

public class ConvertUtils {

    /**
     * Each byte as two hex digits (BCD bytes read as their digits), e.g. {0x12, 0xAB} gives "12AB".
     */
    public static String bcd2Str(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign bits, so (byte) 0xAB gives A rather than an
            // invalid negative digit.
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
        }
        return sb.toString();
    }
}
