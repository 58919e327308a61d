/*
 * Static helpers that pick bytes off a frame and turn them into hex text or an unsigned seconds
 * count. Nothing checks length, so short arrays throw index or buffer exceptions.
 */
package com.caltevex.yyyiotlib.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 帧字节的十六进制与时间戳提取。
 */
public class ByteToHexUtils {

    /**
     * 每个字节转成两位大写十六进制字符串
     */
    public static String[] byteArrayToHexArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String[] hexArray = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xFF widens without sign, so (byte) -1 prints as FF, not FFFFFFFF.
            hexArray[i] = String.format("%02X", bytes[i] & 0xFF);
        }
        return hexArray;
    }

    /**
     * 取最后4个字节
     */
    public static byte[] extractLast4Bytes(byte[] bytes) {
        byte[] last = new byte[4];
        System.arraycopy(bytes, bytes.length - 4, last, 0, 4);
        return last;
    }

    /**
     * 取最后一个字节
     */
    public static byte extractLastBytes(byte[] bytes) {
        return bytes[bytes.length - 1];
    }

    /**
     * 4字节秒级时间戳（无符号）
     */
    public static long bytesToTimestamp(byte[] bytes, ByteOrder order) {
        // Reads only the first four bytes. The mask keeps the value unsigned, so FF FF FF FF gives
        // 4294967295 rather than -1.
        return ByteBuffer.wrap(bytes).order(order).getInt() & 0xFFFFFFFFL;
    }
}
