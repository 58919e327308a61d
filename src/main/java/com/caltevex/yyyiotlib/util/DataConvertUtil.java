/*
 * Static, stateless converters between hex text and bytes, fixed-width integers in either byte
 * order, BCD and seconds timestamps. The frame readers at the end apply these converters at fixed
 * offsets. No method checks bounds, so a frame shorter than the offsets read throws
 * ArrayIndexOutOfBoundsException, and null is handled only where an explicit check appears.
 */
package com.caltevex.yyyiotlib.util;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * 字节、整数与十六进制字符串之间的转换，以及各板卡帧中数值字段的解析。
 */
public class DataConvertUtil {

    /**
     * bytes转换成16进制字符串（大写），space 为 true 时每个字节后加空格
     */
    public static String byte2HexStr(byte[] bytes, boolean space) {
        if (bytes == null) {
            return "";
        }
        return byte2HexStr(bytes, 0, bytes.length, space);
    }

    /**
     * bytes 从 start 起 len 个字节转换成16进制字符串（大写）
     */
    public static String byte2HexStr(byte[] bytes, int start, int len, boolean space) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int n = start; n < start + len; n++) {
            String b = Integer.toHexString(bytes[n] & 0xFF);
            if (b.length() == 1) {
                b = '0' + b;
            }
            stringBuilder.append(b);
            if (space) {
                stringBuilder.append(" ");
            }
        }
        // trim drops the space added after the last byte, so {0x0A, 0xFF} with space gives "0A
        // FF".
        return stringBuilder.toString().toUpperCase().trim();
    }

    /**
     * 16进制字符串转换成字节数组（忽略空格）
     */
    public static byte[] hexStrtoBytes(String hexStr) {
        if (hexStr == null || hexStr.trim().equals("")) {
            return new byte[0];
        }
        hexStr = hexStr.replace(" ", "");
        // Two digits make one byte once spaces are removed. An odd leftover digit is ignored and a
        // non-hex pair makes parseInt throw NumberFormatException. Example: "0A FF" gives {0x0A,
        // (byte) 0xFF}.
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int n = 0; n < bytes.length; n++) {
            bytes[n] = (byte) Integer.parseInt(hexStr.substring(2 * n, 2 * n + 2), 16);
        }
        return bytes;
    }

    /**
     * 16进制字符串按 ASCII 解码成字符串
     */
    public static String hexStringToString(String hexStr) {
        return new String(hexStrtoBytes(hexStr), StandardCharsets.UTF_8);
    }

    /**
     * 16进制字符串转整数
     */
    public static Integer hexStrToBigInteger2(String hexStr) {
        // Parsed as a long and then narrowed, so "FFFFFFFF" becomes -1, and more than eight digits
        // keep only the low 32 bits.
        return (int) Long.parseLong(hexStr, 16);
    }

    /**
     * 16进制字符串转长整数
     */
    public static Long hexStrToBigLong(String hexStr) {
        return Long.parseLong(hexStr, 16);
    }

    /**
     * 4个字节（大端）转成一个整数
     */
    public static long bytesToIntBig(byte[] buff, int startIndex) {
        // The first byte is widened to long before the 24-bit shift so a top byte of 0x80 or more
        // stays positive: FF 00 00 00 gives 4278190080.
        return ((long) (buff[startIndex] & 0xff) << 24)
                | ((buff[startIndex + 1] & 0xff) << 16)
                | ((buff[startIndex + 2] & 0xff) << 8)
                | (buff[startIndex + 3] & 0xff);
    }

    /**
     * 2个字节（大端）转成一个整数
     */
    public static int bytesToIntBig2(byte[] buff, int startIndex) {
        return _bytesToIntBig(buff, startIndex, 2);
    }

    /**
     * 2个字节（大端）转成一个整数
     */
    public static int _bytesToIntBig(byte[] buff, int startIndex) {
        return _bytesToIntBig(buff, startIndex, 2);
    }

    /**
     * byteLen(1~4)个字节（大端）转成一个整数
     */
    public static int _bytesToIntBig(byte[] buff, int startIndex, int byteLen) {
        int ret = 0;
        for (int i = 0; i < byteLen; i++) {
            // Each step moves the earlier bytes up by eight bits. With byteLen 4 and a top byte of
            // 0x80 or more, the int result is negative.
            ret = (ret << 8) | (buff[startIndex + i] & 0xff);
        }
        return ret;
    }

    /**
     * 4个字节（小端）转成一个整数
     */
    public static int bytesToIntLittle(byte[] buff, int startIndex) {
        // The result is a signed int, so FF FF FF FF gives -1. This is how the weight readers
        // return negative grams.
        return (buff[startIndex] & 0xff)
                | ((buff[startIndex + 1] & 0xff) << 8)
                | ((buff[startIndex + 2] & 0xff) << 16)
                | ((buff[startIndex + 3] & 0xff) << 24);
    }

    /**
     * 2个字节（小端）转成一个整数
     */
    public static int bytesToIntLittleX(byte[] buff, int startIndex) {
        return bytesToInt(buff[startIndex], buff[startIndex + 1]);
    }

    /**
     * 低字节在前、高字节在后的两个字节转成一个整数
     */
    public static int bytesToInt(byte low, byte high) {
        return (low & 0xff) | ((high & 0xff) << 8);
    }

    /**
     * 4个字节（小端）转成一个整数
     */
    public static int byte2int(byte[] bytes) {
        return bytesToIntLittle(bytes, 0);
    }

    /**
     * 4个字节（大端）转成一个无符号长整数
     */
    public static long bytesToLong(byte[] bytes) {
        return bytesToIntBig(bytes, 0);
    }

    /**
     * 高字节、低字节组成的有符号16位整数
     */
    public static int convertToSignInt(byte high, byte low) {
        // The short cast sign-extends: high 0xFF with low 0x9C gives -100.
        return (short) (((high & 0xff) << 8) | (low & 0xff));
    }

    /**
     * BCD 码转十进制字符串，每字节两位数字
     */
    public static String bcdToDecimalString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each nibble prints in decimal, so {0x12, 0x34} gives "1234", and a nibble above 9
            // prints as two digits.
            sb.append((b & 0xf0) >> 4).append(b & 0x0f);
        }
        return sb.toString();
    }

    /**
     * 整数转4个字节（小端）
     */
    public static byte[] intToBytesLittle(int value) {
        // Example: 0x12345678 gives 78 56 34 12.
        return new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff),
                (byte) ((value >> 16) & 0xff), (byte) ((value >> 24) & 0xff)};
    }

    /**
     * 整数转4个字节（大端）
     */
    public static byte[] intToBytesBig(int value) {
        // Example: 0x12345678 gives 12 34 56 78.
        return new byte[]{(byte) ((value >> 24) & 0xff), (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 8) & 0xff), (byte) (value & 0xff)};
    }

    /**
     * 秒级时间戳
     */
    public static int getSecondTimestamp(Date date) {
        if (date == null) {
            return 0;
        }
        // Integer division drops the milliseconds, so 1500 ms gives 1.
        return (int) (date.getTime() / 1000);
    }

    /**
     * 秒级时间戳（取毫秒时间戳的前10位）
     */
    public static int getSecondTimestampTwo(Date date) {
        if (date == null) {
            return 0;
        }
        String timestamp = String.valueOf(date.getTime());
        // For a 13-digit millisecond value, the first ten digits equal the seconds. A ten-digit
        // value above Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        return Integer.parseInt(timestamp.substring(0, Math.min(10, timestamp.length())));
    }

    /**
     * 控制板重量帧（0x56）：data[8] 投口，data[9] 子指令，data[10..13] 重量（克，小端有符号）
     */
    public static int parseNowWeight(byte[] data) {
        return bytesToIntLittle(data, 10);
    }

    /**
     * 去皮重量，格式同 parseNowWeight
     */
    public static int parsePeelWeight(byte[] data) {
        // Reads the same four bytes at offset 10 as parseNowWeight, so which weight it returns
        // depends only on the frame passed in.
        return bytesToIntLittle(data, 10);
    }

    /**
     * 净重，格式同 parseNowWeight
     */
    public static int parseNetWeight(byte[] data) {
        return bytesToIntLittle(data, 10);
    }

    /**
     * 温湿度帧（0x5C）：data[8..9] 温度（0.1℃，有符号，大端）
     */
    public static String parseTemperature(byte[] data) {
        // Example: bytes FF 9C give -100, which prints as "-10.0".
        return String.valueOf(convertToSignInt(data[8], data[9]) / 10.0);
    }

    /**
     * 温湿度帧（0x5C）：data[10..11] 湿度（0.1%RH，大端）
     */
    public static String parseHumidity(byte[] data) {
        // Read unsigned: 02 58 is 600, which prints as "60.0".
        return String.valueOf(_bytesToIntBig(data, 10, 2) / 10.0);
    }
}
