/*
 * Computes a reflected CRC-16 over a byte range, then either stores it in the array's last two
 * bytes or checks it against them.
 */
package com.caltevex.yyyiotlib.util;

/**
 * CRC-16/MODBUS（初值 0xFFFF，逆序多项式 0xA001），校验码低字节在前。
 */
public class Crc16Utils {

    private static final int INITIAL_VALUE = 0xFFFF;
    private static final int POLYNOMIAL = 0xA001;

    /**
     * 计算 bytes[start, bytes.length - end) 的校验码
     */
    public static int getCrcCode(byte[] bytes, int start, int end) {
        int crc = INITIAL_VALUE;
        // end counts the bytes left off the tail, so with end 2 the two CRC bytes are excluded.
        // Example: the single byte 0x00 gives 0x40BF.
        for (int i = start; i < bytes.length - end; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) == 1) {
                    crc = (crc >> 1) ^ POLYNOMIAL;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }

    /**
     * isCheckout 为 true 时校验最后两字节，否则把校验码写入最后两字节
     */
    public static boolean crc16(byte[] bytes, int start, int end, boolean isCheckout) {
        int crc = getCrcCode(bytes, start, end);
        byte crc1 = (byte) (crc & 0xFF);
        byte crc2 = (byte) ((crc >> 8) & 0xFF);
        if (!isCheckout) {
            // Overwrites the last two bytes in place, so the array must already have room for the
            // code.
            bytes[bytes.length - 2] = crc1;
            bytes[bytes.length - 1] = crc2;
            return true;
        }
        // Both bytes must match, so 0x40BF is expected stored as BF then 40.
        return crc1 == bytes[bytes.length - 2] && crc2 == bytes[bytes.length - 1];
    }
}
