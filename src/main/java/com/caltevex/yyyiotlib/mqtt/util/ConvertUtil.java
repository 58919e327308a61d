/*
 * Converts frames between a platform form and a shorter open form, as hex strings or as bytes, and
 * decides whether a platform frame's command id is filtered. iot2open drops the 10 bytes after the
 * start byte and marks the start with A. open2iot adds fresh timestamps, a length and checksums
 * back and restores start digit 6.
 */
package com.caltevex.yyyiotlib.mqtt.util;

import java.util.Arrays;

public class ConvertUtil {

    private static String[] ids = new String[]{"5011", "5012", "5013", "5026", "5028"};

    /**
     * 是否阻止上报Iot平台
     *
     * @param iot
     * @return
     */
    public static boolean blockIot(String iot) {
        // In a frame built by IotCmd with a two-digit start, chars 36 to 40 hold the command. The
        // value is compared as a decimal string, so hex "1393" (5011) is blocked. Input shorter
        // than 40 chars throws.
        String command = iot.substring(36, 40);
        Integer commandId = Integer.parseInt(command, 16);
        return Arrays.asList(ids).contains(commandId.toString());
    }

    /**
     * 平台数据转换至开放数据
     */
    public static String iot2open(String iot) {
        if (iot == null || "".equals(iot) || iot.length() < 40) {
            return null;
        }
        String secondChar;
        secondChar = iot.substring(1, 2);
        String open = "A" + secondChar + iot.substring(22);
        open = open.toUpperCase();
        return open;
    }

    public static byte[] iot2open(byte[] iot) {
        if (iot == null || iot.length < 20) {
            return null;
        }
        int len = iot.length - 10;
        byte[] open = new byte[iot.length - 10];
        // Adds 0x40 to the start byte, so 0x61 becomes 0xA1. open[i] then takes iot[i+10], which
        // skips bytes 1 to 10.
        open[0] = (byte) (iot[0] + 0x40);
        for (int i = 1; i < len; i++) {
            open[i] = iot[i + 10];
        }
        return open;
    }

    /**
     * 开放数据转换至平台数据
     */
    public static String open2iot(String open) {
        if (open == null || "".equals(open) || open.length() < 20) {
            return null;
        }
        long time = System.currentTimeMillis();
        // The length is the chars from index 16 on, counted as bytes, plus 18: 8 chars give 4 + 18
        // = 22, written "0016".
        String frameLength = toHexStr(((open.substring(16)).length() / 2) + 18, 4);
        // New send seconds (8 digits) and milliseconds (4 digits) go in front of everything after
        // the two open prefix chars.
        String checkedPayload = toHexStr(time / 1000, 8) + toHexStr(time % 1000, 4) + open.substring(2);
        String check1 = sign(checkedPayload);
        String iot = "6" + open.substring(1, 2) + frameLength + check1;
        String head = iot + sign(iot);
        String iot_all = head + checkedPayload;
        iot_all = iot_all.toUpperCase();
        return iot_all;
    }

    /**
     * 转为指定长度、左侧补零的16进制字符串
     */
    private static String toHexStr(long num, int len) {
        String format = "%0" + len + "x";
        return String.format(format, num);
    }

    /**
     * 求出累加和再取低位
     */
    private static String sign(String str) {
        int sumSign = 0;
        int cnt = str.length() / 2;
        for (int i = 0; i < cnt; i++) {
            int start = i * 2;
            String hex = str.substring(start, start + 2);
            int cur = Integer.parseInt(hex, 16);
            sumSign += cur;
        }
        String lowHex = Integer.toHexString(sumSign);
        int lhl = lowHex.length();
        if (lhl < 2) {
            return "0" + lowHex;
        } else {
            // Keeps the low byte of the byte sum: "FF01" sums to 256, hex "100", which gives "00".
            // An odd trailing char is ignored.
            return lowHex.substring(lhl - 2, lhl);
        }
    }
}
