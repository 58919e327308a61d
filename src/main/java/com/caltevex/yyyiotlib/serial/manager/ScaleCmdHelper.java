/*
 * Turns raw frames from a scale into MessageEntity objects. When ControlManagerScaleImpl.scaleType
 * is "FLH", the frame is checked with a CRC-16. Otherwise, bytes 1 to 8 are XOR-checked against
 * two ASCII hex digits in bytes 9 and 10, then decoded as an ASCII number whose last byte gives
 * the number of decimal places. A single shared instance is created lazily by getInstance on its
 * first call.
 */
package com.caltevex.yyyiotlib.serial.manager;

import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.MessageEntity;
import com.caltevex.yyyiotlib.util.Crc16Utils;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.text.SimpleDateFormat;

public class ScaleCmdHelper {

    private static ScaleCmdHelper instance;
    public static final String TAG = "ScaleCmdHelper";

    public static ScaleCmdHelper getInstance() {
        if (instance == null) {
            instance = new ScaleCmdHelper();
        }
        return instance;
    }

    // 读取重量指令
    public static final byte[] GetWeightCmd = {0x01, 0x04, 0x00, 0x04, 0x00, 0x03, (byte) 0xF1, (byte) 0xCA};
    // 置零指令
    public static final byte[] Set2Zero = {0x01, 0x05, 0x00, 0x09, (byte) 0xFF, 0x00, 0x5C, 0x38};
    public static boolean flagWeighting = false;

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

    public MessageEntity transToReadableData(byte[] datas) {

        // Only this branch sets identify id, taken from byte 1. Content becomes "YES" only when
        // the last two bytes equal the CRC's low byte then high byte. The entity is returned even
        // when they differ, so callers must check the content.
        if ("FLH".equals(ControlManagerScaleImpl.scaleType)) {
            int crcCode = Crc16Utils.getCrcCode(datas, 0, 2);
            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setContent_bytes(datas);
            messageEntity.setIdentify_id(datas[1]);
            if (datas[datas.length - 2] == (byte) (crcCode & 0x000000FF) && datas[datas.length - 1] == (byte) ((crcCode & 0x0000FF00) >> 8)) {
                messageEntity.setContent("YES");
            }
            return messageEntity;
        }

        MessageEntity result;
        // Needs at least 11 bytes: the payload sits at indexes 1 to 8 and the check digits at 9
        // and 10. A mismatch is logged and null is returned.
        byte[] contentBytes = subBytes(datas, 1, 8);
        byte[] checkBytes = getXor(contentBytes);

        Logger.i("[Scale Check Value] " + DataConvertUtil.byte2HexStr(datas, true));
        if ((datas[9] ^ checkBytes[0]) == 0 && (datas[10] ^ checkBytes[1]) == 0) {
            result = new MessageEntity();
            result.setContent(hexToAscii(contentBytes));
            result.setContent_bytes(datas);
        } else {
            Logger.i("[Scale] data check error: " + DataConvertUtil.byte2HexStr(datas, true));
            result = null;
        }

        return result;
    }

    private static String asciiToHex(String asciiValue) {
        char[] chars = asciiValue.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            hex.append(Integer.toHexString(ch));
        }

        return hex.toString();
    }

    private static String hexToAscii(byte[] hexValue) {
        String hexString = DataConvertUtil.byte2HexStr(hexValue, false);
        StringBuilder sbu = new StringBuilder();
        // The last payload byte must be an ASCII digit, because its char is parsed as the decimal
        // count. For example, the bytes for "0001250" followed by '2' give "00012.50".
        char power = (char) Integer.parseInt(hexString.substring(hexString.length() - 2), 16);
        // 每两位十六进制转换为一个字符，最后一个字节表示小数位数
        for (int i = 0; i < hexString.length() - 2; i += 2) {
            sbu.append((char) (Integer.parseInt(hexString.substring(i, i + 2), 16)));
        }

        String result = sbu.toString();

        int decimalPlaces = Integer.parseInt(String.valueOf(power));

        if (decimalPlaces > 0) {
            result = sbu.substring(0, result.length() - decimalPlaces) + "." + sbu.substring(result.length() - decimalPlaces);

        }

        return result;
    }

    /**
     * XORs all bytes and renders the result as two uppercase ASCII hex digits, high nibble first;
     * for example, 0x3A gives {'3','A'}.
     */
    public byte[] getXor(byte[] datas) {
        int temp = datas[0];
        for (int i = 1; i < datas.length; i++) {
            byte b = datas[i];
            temp ^= b;
        }
        int low = temp & 0x0F;
        int high = temp >> 4;
        if (low <= 9) {
            low += 0x30;
        } else {
            low += 0x37;
        }

        if (high <= 9) {
            high += 0x30;
        } else {
            high += 0x37;
        }

        byte h = (byte) high;
        byte l = (byte) low;
        return new byte[]{h, l};
    }

    public byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    private byte getDataAreaLow8Sum(byte[] datas) {
        // Adds every byte from index 5 to the end as an unsigned value. The byte sum wraps,
        // keeping only the low 8 bits, so 0xF0 plus 0x20 gives 0x10.
        int length = datas.length - 5;
        byte[] dataAreaArr = new byte[length];
        System.arraycopy(datas, 5, dataAreaArr, 0, length);
        byte dataAreaLow8Sum = 0;
        for (int i = 0; i < length; i++) {
            dataAreaLow8Sum += (dataAreaArr[i] & 0Xff);
        }
        return dataAreaLow8Sum;
    }


}
