/*
 * Bitwise CRC-8 over a byte range, most significant bit first. The one-argument form covers the
 * whole array.
 */
package com.caltevex.yyyiotlib.util;

/**
 * CRC-8（多项式 0x07，初值 0x00）。
 */
public class CRC8Util {

    public static int calcCrc8(byte[] data) {
        return calcCrc8(data, 0, data.length);
    }

    public static int calcCrc8(byte[] data, int offset, int len) {
        int crc = 0;
        for (int i = offset; i < offset + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                // Example: the single byte 0x01 shifts up seven times to 0x80, then the eighth
                // shift XORs in 0x07, giving 0x07.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }
}
