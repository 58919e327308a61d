/*
 * Turns hex-string device replies into Gson JsonObjects by decoding the string to bytes and
 * reading fields at fixed offsets, mostly as big-endian unsigned values. The MPPT path drops an
 * 8-byte prefix and returns data only when the frame's CRC-16 matches its last two bytes. The
 * control board, range finder and compressor parsers read their offsets directly, with little
 * length checking. The remaining static helpers do the hex conversion, byte-to-integer assembly,
 * CRC-16 calculation and one-decimal scaling that the parsers use.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SolarBinDataConvertUtil {

    public static JsonObject getMpptData(String rawData) {
        byte[] bytes = hexStrtoBytes(rawData);
        // A string shorter than 8 bytes gives a negative array size here and throws
        // NegativeArraySizeException.
        byte[] data = new byte[bytes.length - 8];
        System.arraycopy(bytes, 8, data, 0, data.length);
        return transRawDataToMPPTEntity(data);
    }

    public static JsonObject getControlBoardData(String rawData) {
        byte[] data = hexStrtoBytes(rawData);
        JsonObject entity = new JsonObject();
        // Reads four big-endian bytes at indexes 8 to 11 as an unsigned long; DevId is the next 12
        // bytes as 24 hex characters without spaces.
        entity.addProperty("FWVersion", bytesToIntBig(data, 8));
        entity.addProperty("DevId", byte2HexStr(data, 12, 12, false));
        // liveBody and smoke are added only when the frame is long enough to hold them, and they
        // are stored as signed bytes.
        if (data.length >= 25) {
            entity.addProperty("liveBody", data[24]);
        }
        if (data.length >= 26) {
            entity.addProperty("smoke", data[25]);
        }
        return entity;
    }

    public static JsonObject getRangeFinderData(String rawData) {
        byte[] data = hexStrtoBytes(rawData);
        if (data.length < 14) return null;

        JsonObject rangeFinder = new JsonObject();

        // A zero result byte at index 11 means the measurement failed; the two bytes at 14 and 15
        // are reported as spaced hex, e.g. "0A 1B".
        if (data[11] == (byte) 0x00) {//测距失败
            byte[] errorBytes = new byte[2];
            System.arraycopy(data, 14, errorBytes, 0, 2);
            rangeFinder.addProperty("error", byte2HexStr(errorBytes, 0, true));//失败原因
            rangeFinder.addProperty("success", false);//是否成功
            return rangeFinder;
        }

        // Distance is four big-endian bytes from index 14; isClear is true only when byte 4 equals
        // 0xC5.
        rangeFinder.addProperty("distance", bytesToIntBig(data, 14));//距离(mm)
        rangeFinder.addProperty("isClear", data[4] == (byte) 0xC5);//是否干净
        rangeFinder.addProperty("success", true);//是否成功

        return rangeFinder;
    }

    public static JsonObject getCompressMotorData(String rawData) {
        byte[] data = hexStrtoBytes(rawData);
        JsonObject compressorMotor = new JsonObject();
        // Single-byte fields are added as signed Java bytes, so a raw value of 0x80 or higher
        // shows up negative in the JSON.
        compressorMotor.addProperty("runStatus", data[13]);//电机运转状态 0停止，1前进，2后退
        // Two-byte fields use the three-argument bytesToIntBig, e.g. bytes 14 and 15 of 0x01 0x2C
        // give 300.
        compressorMotor.addProperty("travelDistance", bytesToIntBig(data, 14, 2));//行程-mm

        compressorMotor.addProperty("alertFlag", data[16]);//报警标志（bit0欠压警告，bit1电机堵转，bit2人触发干扰，bit3行程上限，bit4电机反向，bit5断线，bit6风井门堵塞）
        compressorMotor.addProperty("batteryVoltage", data[17]);//电池电压-电量（以1/256表示）
        compressorMotor.addProperty("spinDirection", data[18]);//转向
        compressorMotor.addProperty("spinSpeed", bytesToIntBig(data, 19, 2));//转速-RPM
        compressorMotor.addProperty("residenceTime", data[21]);//前进停留时间-100ms(前进停留的时间)
        compressorMotor.addProperty("maxTravelTime", bytesToIntBig(data, 22, 2));//前进最大行程时间-100ms（距上次开关门的时间）
        compressorMotor.addProperty("hardwareVer", data[24]);//硬件版本号
        compressorMotor.addProperty("softwareVer", data[25]);//软件版本号

        // The lock byte is read only for a frame of exactly 29 bytes; any other length leaves
        // lockStatus out.
        if (data.length == 29) {
            compressorMotor.addProperty("lockStatus", data[26]);//当前电机上锁状态：0解锁；1：上锁
        }

        return compressorMotor;
    }

    /**
     * 解析太阳能控制器(MPPT)数据
     */
    public static JsonObject transRawDataToMPPTEntity(byte[] data) {
        JsonObject entity = new JsonObject();

        // end=2 keeps the last two bytes out of the CRC and compares them against it; a mismatch
        // returns null, not a partial object.
        boolean crcResult = crc16(data, 0, 2, true);
        if (!crcResult) return null;

        // Every field below is a big-endian unsigned 16-bit word at a fixed offset, so data must
        // be at least 81 bytes long. A status word of exactly 1 is reported as 0, and any other
        // value as 1.
        int runningStatus = ((data[55] & 0xFF) << 8) | (data[56] & 0xFF);
        /***太阳能板状态*/
        entity.addProperty("solarPanelStatus", runningStatus == 1 ? 0 : 1);

        // Voltages, currents and temperatures come in tenths, so a raw 145 becomes 14.5.
        int DcV = ((data[9] & 0xFF) << 8) | (data[10] & 0xFF);
        /***太阳能板电压**/
        entity.addProperty("solarPanelVoltage", getOneDecimalPlace(DcV, 10));

        int DcPower = ((data[17] & 0xFF) << 8) | (data[18] & 0xFF);
        /***充电功率（以1/256KW为单位）***/
        entity.addProperty("solarPanelChargingPower", DcPower);

        // The two status words are ORed, so the result is 0 only when their combined bits equal
        // exactly 1.
        int batteryStatus = (((data[47] & 0xFF) << 8) | (data[48] & 0xFF)) | (((data[49] & 0xFF) << 8) | (data[50] & 0xFF));
        int batteryStatusResult = batteryStatus == 0x1 ? 0 : 1;
        /***电池状态***/
        entity.addProperty("batteryStatus", batteryStatusResult);

        int batteryType = ((data[37] & 0xFF) << 8) | (data[38] & 0xFF);
        /***用电设备类型（蓄电池的数量）**/
        entity.addProperty("batteryType", batteryType);

        /******电池监测参数************/

        int batteryV = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
        /***电池电压***/
        entity.addProperty("batteryVoltage", getOneDecimalPlace(batteryV, 10));

        int batteryC = ((data[7] & 0xFF) << 8) | (data[8] & 0xFF);
        /***电池电流***/
        entity.addProperty("batteryCurrent", getOneDecimalPlace(batteryC, 10));

        int batteryT = ((data[13] & 0xFF) << 8) | (data[14] & 0xFF);
        /***电池温度**/
        entity.addProperty("batteryTemperature", getOneDecimalPlace(batteryT, 10));

        /*************控制器监测值****************/
        int batterySystemVoltage = ((((data[3] & 0xFF) << 8) | (data[4] & 0xFF)) + 1) * 12;
        /***电池系统电压***/
        entity.addProperty("batterySystemVoltage", batterySystemVoltage);

        // batterySystemVoltage above is (word + 1) * 12, so a word of 1 gives 24. Capacity codes 0
        // to 4 map to 15, 25, 50, 75 and 90, and any other code passes through unchanged.
        int batteryCapacity = ((data[63] & 0xFF) << 8) | (data[64] & 0xFF);
        int batteryCapacityResult = 0;
        /***电池容量**/
        switch (batteryCapacity) {
            case 0:
                batteryCapacityResult = 15;
                break;
            case 1:
                batteryCapacityResult = 25;
                break;
            case 2:
                batteryCapacityResult = 50;
                break;
            case 3:
                batteryCapacityResult = 75;
                break;
            case 4:
                batteryCapacityResult = 90;
                break;
            default:
                batteryCapacityResult = batteryCapacity;
                break;
        }
        entity.addProperty("batteryCapacity", batteryCapacityResult);

        int controllerT = ((data[15] & 0xFF) << 8) | (data[16] & 0xFF);
        /***控制器温度**/
        entity.addProperty("controllerTemperature", getOneDecimalPlace(controllerT, 10));

        int loadWorkingStatus = ((data[39] & 0xFF) << 8) | (data[40] & 0xFF);
        /****负载状态**/
        int loadStatus = ((data[51] & 0xFF) << 8) | (data[52] & 0xFF);
        int loadStatus2 = ((data[53] & 0xFF) << 8) | (data[54] & 0xFF);
        // Same inversion as the other status flags: the two load words ORed to exactly 1 give 0,
        // anything else gives 1.
        int loadStatusResult = (loadStatus | loadStatus2) == 1 ? 0 : 1;
        entity.addProperty("loadStatus", loadStatusResult);

        /***负载电压**/
        entity.addProperty("loadVoltage", batterySystemVoltage);

        int loadC = ((data[11] & 0xFF) << 8) | (data[12] & 0xFF);
        /***负载电流**/
        entity.addProperty("loadCurrent", getOneDecimalPlace(loadC, 10));

        /***负载功率**/
        int loadP = loadC * batterySystemVoltage;
        // loadC is in tenths of an amp and batterySystemVoltage in volts, e.g. 25 and 24 give 600,
        // which scales to 60.0 and truncates to 60.
        entity.addProperty("loadPower", (int) getOneDecimalPlace(loadP, 10));

        /***充电安时数A.H(把它们的值合起来*10后面部分)**/
        int ChargingNightAH1 = ((data[19] & 0xFF) << 8) | (data[20] & 0xFF);
        int ChargingNightAH2 = ((data[21] & 0xFF) << 8) | (data[22] & 0xFF);
        // The first word is the high half of a 32-bit count. Dividing by 600 and truncating gives
        // the reported value, e.g. words 0x0000 and 0x1770 (6000) give 10.
        int AH1 = ChargingNightAH2 + (ChargingNightAH1 << 16);
        entity.addProperty("chargeAHCounts", (int) getOneDecimalPlace(AH1, 600));

        /***放电安时数A.H(把它们的值合起来*10后面部分)**/
        int DisChargingNightAH1 = ((data[23] & 0xFF) << 8) | (data[24] & 0xFF);
        int DisChargingNightAH2 = ((data[25] & 0xFF) << 8) | (data[26] & 0xFF);
        int AH2 = DisChargingNightAH2 + (DisChargingNightAH1 << 16);
        entity.addProperty("dischargeAHCounts", (int) getOneDecimalPlace(AH2, 600));

        /***浮充电压***/
        int floatCharging = ((data[27] & 0xFF) << 8) | (data[28] & 0xFF);
        entity.addProperty("floatChargingVoltage", getOneDecimalPlace(floatCharging, 10));

        /***提升充电电压**/
        int increaseCharging = ((data[29] & 0xFF) << 8) | (data[30] & 0xFF);
        entity.addProperty("increaseChargingVoltage", getOneDecimalPlace(increaseCharging, 10));

        /***欠压复原电压**/
        int lossVoltageRecovery = ((data[31] & 0xFF) << 8) | (data[32] & 0xFF);
        entity.addProperty("undervoltageRecoveryVoltage", getOneDecimalPlace(lossVoltageRecovery, 10));

        /***欠压断开电压**/
        int lossVoltageBreaking = ((data[33] & 0xFF) << 8) | (data[34] & 0xFF);
        entity.addProperty("undervoltageBreakingVoltage", getOneDecimalPlace(lossVoltageBreaking, 10));

        /***负载工作时间**/
        int loadWorkingTime = ((data[35] & 0xFF) << 8) | (data[36] & 0xFF);
        entity.addProperty("loadWorkingTime", loadWorkingTime);

        /***控制器工作状态**/
        int controlWorkingStatus = ((data[61] & 0xFF) << 8) | (data[62] & 0xFF);

        /**** 欠压次数（放电过程中电池电压低于欠压点值的次数）**/
        int lossVoltageTimes = ((data[65] & 0xFF) << 8) | (data[66] & 0xFF);
        // Counts and day totals are reported as raw unsigned 16-bit values without scaling.
        entity.addProperty("undervoltagesCounts", lossVoltageTimes);

        /**系统运行天数**/
        int systemWorkingDays = ((data[67] & 0xFF) << 8) | (data[68] & 0xFF);
        entity.addProperty("businessDays", systemWorkingDays);


        /**过电流保护次数(负载、太阳能板、升压充电、降压充电路超过阈值电流次数总和)**/
        int overCurrentProtectionTimes = ((data[69] & 0xFF) << 8) | (data[70] & 0xFF);
        entity.addProperty("overcurrentProtectionCounts", overCurrentProtectionTimes);

        /*******控制器故障**********/
        int systemBreakdown1 = ((data[71] & 0xFF << 24)) | ((data[72] & 0xFF) << 16);
        int systemBreakdown2 = ((data[79] & 0xFF) << 8) | (data[80] & 0xFF);
        int systemError = (systemBreakdown1 | systemBreakdown2) == 1 ? 0 : 1;

        return entity;
    }

    private static final int INITIAL_VALUE = 0xFFFF;
    private static final int POLYNOMIAL = 0xA001; //校验值：1010 0000 0000 0001 新型逆序多项式
    private static final int BITS_OF_BYTE = 8;

    /**
     * With isCheckout false the CRC is written into the last two bytes, low byte first, and true
     * is always returned. With true, those two bytes are compared instead. Either way the array
     * needs at least two bytes.
     */
    public static boolean crc16(byte[] bytes, int start, int end, boolean isCheckout) {

        int crc = getCrcCode(bytes, start, end);
        //根据输入的报文，计算出CRC校验值
        byte crc1 = (byte) (crc & 0xFF);
        byte crc2 = (byte) ((crc >> 8) & 0xFF);

        if (!isCheckout) {
            bytes[bytes.length - 2] = crc1;
            bytes[bytes.length - 1] = crc2;
            return true;
        }


        return crc1 == bytes[bytes.length - 2] && crc2 == bytes[bytes.length - 1];
    }

    public static int getCrcCode(byte[] bytes, int start, int end) {
        int crc = INITIAL_VALUE;

        // end is the number of trailing bytes to leave out, not an index; passing 2 skips the CRC
        // slot.
        for (int i = start; i < bytes.length - end; i++) {
            int temp = bytes[i];
            // Masking stops a negative byte's sign extension from setting bits above bit 7, which
            // would corrupt the high half of crc.
            if ((temp & 0x80) != 0) { // & 0xFF：转为正数  0x80: 10000000默认是负数
                temp = temp & 0xFF; // 与运算出来的都是正数 & 0xFF：转为正数 0xff: 11111111
            }

            crc = crc ^ temp;

            for (int j = 0; j < BITS_OF_BYTE; j++) { //循环8次
                // Each bit is shifted out to the right, and 0xA001 is folded in when that bit was
                // set. crc never exceeds 16 bits because it starts at 0xFFFF and only shifts
                // right.
                if ((crc & 0x0001) == 1) {
                    crc = (crc >> 1) ^ POLYNOMIAL; // 按照右移 ^ 0xA001; __A001 1010 0000 0000 0001
                } else {
                    crc = crc >> 1;
                }
            }
        }

        return crc;
    }

    public static double getOneDecimalPlace(int data, int divisor) {
        // The division is done in float, then rounded half-up to one decimal place, e.g. 145 / 10
        // gives 14.5 and 600 / 600 gives 1.0.
        BigDecimal bigDecimal = new BigDecimal((float) data / divisor);
        return bigDecimal.setScale(1, RoundingMode.HALF_UP).doubleValue();
    }


    /**
     * 4个字节的byte 转成 一个整数。
     */
    public static long bytesToIntBig(byte[] buff, int startIndex) {
        // Only the top byte needs the long cast, since the lower shifts stay positive as int; 0xFF
        // 0xFF 0xFF 0xFF gives 4294967295, not -1.
        long a = (long) (buff[startIndex] & 0x000000ff) << 24,
                b = (buff[startIndex + 1] & 0x000000ff) << 16,
                c = (buff[startIndex + 2] & 0x000000ff) << 8,
                d = buff[startIndex + 3] & 0x000000ff;
        return a | b | c | d;
    }

    /**
     * bytes转换成16进制字符串
     *
     * @param bytes 输出的字节
     * @param start 开始取数据
     * @return byte数组转换成16进制字符串
     */
    public static String byte2HexStr(byte[] bytes, int start, boolean space) {
        String b = "";
        StringBuilder stringBuilder = new StringBuilder("");
        // Runs from start to the end of the array with two uppercase hex digits per byte, and trim
        // drops the trailing separator, e.g. {0x0A, 0x1B} with space gives "0A 1B".
        for (int n = start; n < bytes.length; n++) {
            b = Integer.toHexString(bytes[n] & 0xFF);
            if (b.length() == 1) {
                b = '0' + b;
            }
            stringBuilder.append(b);
            if (space) {
                stringBuilder.append(" ");
            }
        }
        return stringBuilder.toString().toUpperCase().trim();
    }

    /**
     * 4个字节的byte 转成 一个整数。
     */
    public static int bytesToIntBig(byte[] arr, int start, int byteLen) {
        int ret = 0;
        // Reads the last byteLen bytes of the window big-endian, so byteLen 2 at start 14 uses
        // indexes 14 and 15. byteLen 0 returns 0, and a 4-byte value with the top bit set comes
        // out negative.
        if (byteLen == 4)
            ret |= (arr[start + byteLen - 4] & 0xFF) << 24; // 取arr[0]，然后往左移动24位。 xx000000
        if (byteLen > 2)
            ret |= (arr[start + byteLen - 3] & 0xFF) << 16; // 取arr[1]，然后往左移动16位。 00xx0000
        if (byteLen > 1)
            ret |= (arr[start + byteLen - 2] & 0xFF) << 8; // 取arr[2]，然后往左移动8位。  0000xx00
        if (byteLen > 0)
            ret |= arr[start + byteLen - 1] & 0xFF; //  arr[3] 什么都不用干               000000xx

        return ret;
    }
    /**
     * 字符串转换成十六进制字节数组
     *
     * @param hexStr 需要转换的字符串
     * @return 字节数组
     */
    public static byte[] hexStrtoBytes(String hexStr) {
        // null or blank input gives an empty array, not an exception.
        if (hexStr == null || hexStr.trim().equals("")) {
            return new byte[0];
        }
        hexStr = hexStr.trim();
        // Each pair of characters becomes one byte, so an odd length drops the last character, and
        // inner spaces or non-hex characters throw NumberFormatException. For example, "0A1B"
        // gives {0x0A, 0x1B}.
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int n = 0; n < hexStr.length() / 2; n++) {
            String subStr = hexStr.substring(2 * n, 2 * n + 2);
            bytes[n] = (byte) Integer.parseInt(subStr, 16);
        }
        return bytes;
    }

    /**
     * bytes转换成16进制字符串
     *
     * @param bytes 输出的字节
     * @param start 开始取数据
     * @param len   数据长度
     * @param space 分隔符
     * @return byte数组转换成16进制字符串
     */
    public static String byte2HexStr(byte[] bytes, int start, int len, boolean space) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Reads exactly len bytes from start, so start + len must not pass the end of the array.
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
        return stringBuilder.toString().toUpperCase().trim();
    }
}
