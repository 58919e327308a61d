/*
 * Static helpers that turn byte arrays into uppercase hex or Base64 text and back, plus small
 * formatters that render possibly null values for log output. The Base64 encoder and decoder share
 * the alphabet in base64chars: the encoder indexes into it with 6-bit values, and the decoder maps
 * characters back with indexOf. The OrNull variants map a null array to an empty string, and the
 * Map formatter reuses the hex encoder for byte-array values. No state is kept between calls.
 */
package com.velneria.timapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversionHelper {
    /**
     * A character's position in this string is the 6-bit value it stands for, e.g. 'A' is 0, 'a'
     * is 26 and '/' is 63.
     */
    private static final String base64chars
            = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * The class cannot be instantiated, so it is used only through its static methods.
     */
    private ConversionHelper() {
    }

    /**
     * Produces two characters per byte, so the result is twice the array length; an empty array
     * gives an empty string.
     */
    public static String byteToHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking with 0xF0 before the shift drops the sign extension of negative bytes, so
            // 0xAB gives 10 rather than a negative value.
            int highNibble = (aByte & 0xF0) >> 4;
            // Adding 0x30 maps 0–9 to '0'–'9', and adding 0x37 maps 10–15 to 'A'–'F' (10 + 0x37 =
            // 0x41), so the output is always uppercase; e.g. byte 0xAB gives "AB".
            if (highNibble < 10) {
                result.append((char) (highNibble + 0x30));
            }
            else {
                result.append((char) (highNibble + 0x37));
            }

            int lowNibble = aByte & 0x0F;
            if (lowNibble < 10) {
                result.append((char) (lowNibble + 0x30));
            }
            else {
                result.append((char) (lowNibble + 0x37));
            }
        }
        return result.toString();
    }

    public static String byteOrNullToHexString(byte[] bytes) {
        return bytes == null ? "" : byteToHexString(bytes);
    }

    public static String byteToBase64String(byte[] bytes) {
        List<Integer> prepInts = new ArrayList<Integer>();
        for (byte aByte : bytes) {
            // Masking with 0xFF turns signed bytes into 0–255, so the shifts below build a
            // non-negative 24-bit group.
            prepInts.add((int) aByte & 0xFF);
        }
        StringBuilder result = new StringBuilder();
        StringBuilder fill = new StringBuilder();
        // pad the data to a multiple of 3 bytes and remember one '=' per padding byte
        int rest = prepInts.size() % 3;
        // Example: a single byte 0x4D leaves rest 1, so two zeros and "==" are added; the group
        // 0x4D0000 encodes to "TQAA", whose last two characters are later replaced, giving "TQ==".
        if (rest > 0) {
            for (int i = rest; i < 3; i++) {
                fill.append('=');
                prepInts.add(0);
            }
        }

        int nextInt;
        for (int i = 0; i < prepInts.size(); i += 3) {
            // Three bytes form one 24-bit group, which is cut into four 6-bit indexes, most
            // significant first.
            nextInt = (prepInts.get(i) << 16) + (prepInts.get(i + 1) << 8) + prepInts.get(i + 2);
            result.append(base64chars.charAt(nextInt >> 18 & 0x3F));
            result.append(base64chars.charAt(nextInt >> 12 & 0x3F));
            result.append(base64chars.charAt(nextInt >> 6 & 0x3F));
            result.append(base64chars.charAt(nextInt & 0x3F));
        }
        // Characters that come only from padding zeros are dropped and replaced by the same number
        // of '=', so the output length is always a multiple of four.
        return result.substring(0, result.length() - fill.length()) + fill;
    }

    public static String byteOrNullToBase64String(byte[] bytes) {
        return bytes == null ? "" : byteToBase64String(bytes);
    }

    public static byte[] hexStringToByte(String hex) {
        int nextByte;
        int index;
        int nibbleSlice;
        // Two hex characters make one byte; the array starts at zero, so each digit can be ORed
        // into place.
        byte result[] = new byte[hex.length() / 2];

        for (int i = 0; i < result.length; i++) {
            result[i] = 0;
        }

        index = 0;
        // nibbleSlice is the shift for the next digit: 4 for the high nibble, then 0 for the low
        // one, after which index moves to the next byte.
        nibbleSlice = 4;
        for (int i = 0; i < hex.length(); i++) {
            nextByte = hex.charAt(i);
            if (nextByte >= '0' && nextByte <= '9') {
                result[index] |= ((nextByte - '0') & 0xFF) << nibbleSlice;
            }
            else if (nextByte >= 'a' && nextByte <= 'f') {
                // 'W' is 10 below 'a' and '7' is 10 below 'A', so both letter cases map to 10–15;
                // e.g. "aB" gives 0xAB.
                result[index] |= ((nextByte - 'W') & 0xFF) << nibbleSlice;
            }
            else if (nextByte >= 'A' && nextByte <= 'F') {
                result[index] |= ((nextByte - '7') & 0xFF) << nibbleSlice;
            }

            // The toggle runs for every character, so a character that is not a hex digit still
            // takes a nibble position and leaves it zero.
            if (nibbleSlice == 4) {
                nibbleSlice = 0;
            }
            else {
                nibbleSlice = 4;
                index++;
            }
        }

        return result;
    }

    public static byte[] base64StringToByte(String base64) {
        // Null and empty input both decode to an empty array.
        if (base64 == null || base64.isEmpty()) {
            return new byte[]{};
        }
        List<Byte> resListByte = new ArrayList<Byte>();
        int aByte;
        String fill = "";
        // Whitespace, line breaks and any other character outside the alphabet and '=' are removed
        // before decoding.
        base64 = base64.replaceAll("[^ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=]", "");
        // Trailing '=' are replaced by 'A', which indexes to 0, so the last group decodes like a
        // full one; fill records how many bytes to drop afterwards.
        if (base64.charAt(base64.length() - 1) == '=') {
            fill = base64.charAt(base64.length() - 2) == '=' ?
                    "AA" :
                    "A";
        }
        base64 = base64.substring(0, base64.length() - fill.length()) + fill;
        for (int ii = 0; ii < base64.length(); ii += 4) {
            aByte = (base64chars.indexOf(base64.charAt(ii)) << 18)
                    + (base64chars.indexOf(base64.charAt(ii + 1)) << 12)
                    + (base64chars.indexOf(base64.charAt(ii + 2)) << 6)
                    + base64chars.indexOf(base64.charAt(ii + 3));
            // The unsigned shifts and 0xFF masks take one byte at a time out of the 24-bit group.
            resListByte.add((byte) (aByte >>> 16 & 0xFF));
            resListByte.add((byte) (aByte >>> 8 & 0xFF));
            resListByte.add((byte) (aByte & 0xFF));
        }
        // Example: "TQ==" becomes "TQAA", which decodes to 0x4D, 0x00 and 0x00; dropping
        // fill.length() = 2 bytes leaves the single byte 0x4D.
        byte[] result = new byte[resListByte.size() - fill.length()];
        for (int ii = 0; ii < result.length; ii++) {
            result[ii] = resListByte.get(ii);
        }
        return result;
    }

    public static String quotedOrNull(String str) {
        return str != null ? String.format("'%s'", str) : "<null>";
    }

    public static <T> String toString(List<T> list) {
        return list != null ? list.toString() : "<null>";
    }

    public static <T1, T2> String toString(Map<T1, T2> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder("{");
        // The outer loop body runs once and ends at the break; first marks the first entry, so
        // commas go only between entries.
        for (boolean first = true; ; first = false) {
            for (Map.Entry<T1, T2> entry: map.entrySet()) {
                if (first) {
                    first = false;
                }
                else {
                    result.append(",");
                }
                result.append(entry.getKey().toString());
                result.append("=>");
                // byte[] values are shown as uppercase hex, e.g. key k with bytes 0x01, 0xAB gives
                // "{k=>01AB}"; a null value fails the instanceof test and appends as null.
                if (entry.getValue() instanceof byte[]) {
                    result.append(ConversionHelper.byteOrNullToHexString((byte[]) entry.getValue()));
                }
                else {
                    result.append(entry.getValue());
                }
            }
            break;
        }
        return result.append("}").toString();
    }
}
