/*
 * Turns a fixed-layout binary status block from the device into a flat JSON string with Gson, and
 * also builds a hard-coded sample JSON of much the same shape. transAllStatusDataBytesToJsonStr
 * reads each field at a fixed byte offset: single bytes become signed ints, multi-byte numbers go
 * through DataConvertUtil, and text is decoded as UTF-8. It hands the three delivery-record slots
 * to transToDeliveryRecord, which renders each one as a single readable string. No state is kept
 * between calls, since each call builds and serializes a fresh JsonObject.
 */
package com.caltevex.yyyiotlib.util;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

public class DataTransUtil {

    /**
     * Expects a block laid out as the offsets below show: text at 0–31 and 64–123, single-byte
     * codes at 32, 50–53, 128–130, 164–168, 174 and 221–240, and numeric values on a 4-byte stride
     * from 256 up to 448. The method returns null only if the UTF-8 charset is rejected, and the
     * Java platform must support UTF-8. A null array or a block too short for these offsets throws
     * instead, because only UnsupportedEncodingException is caught.
     */
    public static String transAllStatusDataBytesToJsonStr(byte[] bytes) {

        try {
            JsonObject jsonObject = new JsonObject();
            byte[] deviceBytes = new byte[32];
            // arraycopy throws IndexOutOfBoundsException here if the array holds fewer than 32
            // bytes, before any property is added.
            System.arraycopy(bytes, 0, deviceBytes, 0, 32);
            // trim drops leading and trailing characters at or below U+0020, so NUL or space
            // padding after a shorter id is removed. The later text fields are not trimmed and
            // keep any padding in their values.
            jsonObject.addProperty("deviceId", new String(deviceBytes, "UTF-8").trim().trim());
            // Byte 33 is not read. The (int) cast keeps Java's signed byte, so a raw 0xC8 appears
            // as -56 rather than 200, and the same holds for every single-byte field below.
            jsonObject.addProperty("boxCode", (int) bytes[32]);
            // Offsets 34, 38, 42 and 46 step by four, and each is passed to
            // DataConvertUtil.bytesToIntBig as the start of one numeric value.
            jsonObject.addProperty("lastTimeStamp", DataConvertUtil.bytesToIntBig(bytes, 34));
            jsonObject.addProperty("powerOnTimeStamp", DataConvertUtil.bytesToIntBig(bytes, 38));
            jsonObject.addProperty("timeStamp", DataConvertUtil.bytesToIntBig(bytes, 42));
            jsonObject.addProperty("runTime", DataConvertUtil.bytesToIntBig(bytes, 46));
            jsonObject.addProperty("iotStatus", (int) bytes[50]);
            jsonObject.addProperty("signal", (int) bytes[51]);
            jsonObject.addProperty("signalStrength", (int) bytes[52]);
            jsonObject.addProperty("serialStatus", (int) bytes[53]);
            // After the values at 54 and 58, bytes 62–63 are not read and the text fields begin at
            // 64.
            jsonObject.addProperty("serialConfirmTime", DataConvertUtil.bytesToIntBig(bytes, 54));
            jsonObject.addProperty("serialConfirmCount", DataConvertUtil.bytesToIntBig(bytes, 58));
            byte[] programBytes = new byte[8];
            System.arraycopy(bytes, 64, programBytes, 0, 8);
            // The program number occupies 64–71. It is followed directly by the software version
            // at 72–75, hardware version at 76–79, release time at 80–85, format time at 86–91 and
            // info text at 92–123, so each copy length must stay as it is for the next offset to
            // line up.
            jsonObject.addProperty("deviceProgramNO", new String(programBytes, "UTF-8"));
            byte[] softBytes = new byte[4];
            System.arraycopy(bytes, 72, softBytes, 0, 4);
            jsonObject.addProperty("deviceSoftVersion", new String(softBytes, "UTF-8"));
            byte[] hardBytes = new byte[4];
            System.arraycopy(bytes, 76, hardBytes, 0, 4);
            jsonObject.addProperty("hardwareVersion", new String(hardBytes, "UTF-8"));
            byte[] softReleaseBytes = new byte[6];
            System.arraycopy(bytes, 80, softReleaseBytes, 0, 6);
            jsonObject.addProperty("softReleaseTime", new String(softReleaseBytes, "UTF-8"));
            byte[] deviceFormatDateBytes = new byte[6];
            System.arraycopy(bytes, 86, deviceFormatDateBytes, 0, 6);
            jsonObject.addProperty("deviceFormatTime", new String(deviceFormatDateBytes, "UTF-8"));
            byte[] infoBytes = new byte[32];
            System.arraycopy(bytes, 92, infoBytes, 0, 32);
            jsonObject.addProperty("infoCode", new String(infoBytes, "UTF-8"));

            // Bytes 124–127 are not read, and 131–139 are skipped as well, so the card number
            // below starts at 140 and runs through 163.
            jsonObject.addProperty("userIdCardType", (int) bytes[128]);
            jsonObject.addProperty("userIdCardStatus", (int) bytes[129]);
            jsonObject.addProperty("userIdAutoOpenLock", (int) bytes[130]);
            byte[] idCardNoBytes = new byte[24];
            System.arraycopy(bytes, 140, idCardNoBytes, 0, 24);
            jsonObject.addProperty("idCardNo", new String(idCardNoBytes, "UTF-8"));
            jsonObject.addProperty("platformScaleModel", (int) bytes[164]);
            jsonObject.addProperty("rangefinderModel", (int) bytes[165]);
            jsonObject.addProperty("loadingPercentage", (int) bytes[166]);
            jsonObject.addProperty("loadingStatus", (int) bytes[167]);
            jsonObject.addProperty("loadingErrorCode", (int) bytes[168]);
            // Byte 169 is skipped before the load value, which starts at 170.
            jsonObject.addProperty("loadingValue", (int) DataConvertUtil.bytesToIntBig(bytes, 170));
            jsonObject.addProperty("temperatureSource", (int) bytes[174]);
            // Reads from 175, directly after the single temperatureSource byte at 174, so this
            // value sits off the 4-byte grid used elsewhere.
            int mcuTem = (int) DataConvertUtil.bytesToIntBig(bytes, 175);
            // Integer division drops the tenths and truncates toward zero: a raw 365 gives 36, and
            // a raw -365 gives -36.
            jsonObject.addProperty("mcuTemperature", mcuTem / 10);
            // The three records sit 12 bytes apart at 180, 192 and 204, which matches the record
            // size transToDeliveryRecord reads, and they end at 215. Bytes 216–220 are not read.
            jsonObject.addProperty("firstDeliverRecord", transToDeliveryRecord(bytes, 180));
            jsonObject.addProperty("secondDeliverRecord", transToDeliveryRecord(bytes, 192));
            jsonObject.addProperty("thirdDeliverRecord", transToDeliveryRecord(bytes, 204));

            // Twenty consecutive status bytes cover 221 through 240. Bytes 241–255 are not read
            // before the numeric block at 256.
            jsonObject.addProperty("passage1Status", (int) bytes[221]);
            jsonObject.addProperty("passage2Status", (int) bytes[222]);
            jsonObject.addProperty("passage3Status", (int) bytes[223]);
            jsonObject.addProperty("passage4Status", (int) bytes[224]);
            jsonObject.addProperty("passage5Status", (int) bytes[225]);
            jsonObject.addProperty("passage6Status", (int) bytes[226]);
            jsonObject.addProperty("passage7Status", (int) bytes[227]);
            jsonObject.addProperty("passage8Status", (int) bytes[228]);
            jsonObject.addProperty("passage9Status", (int) bytes[229]);
            jsonObject.addProperty("passage10Status", (int) bytes[230]);
            jsonObject.addProperty("passage11Status", (int) bytes[231]);
            jsonObject.addProperty("passage12Status", (int) bytes[232]);
            jsonObject.addProperty("passage13Status", (int) bytes[233]);
            jsonObject.addProperty("passage14Status", (int) bytes[234]);
            jsonObject.addProperty("passage15Status", (int) bytes[235]);
            jsonObject.addProperty("passage16Status", (int) bytes[236]);
            jsonObject.addProperty("passage17Status", (int) bytes[237]);
            jsonObject.addProperty("passage18Status", (int) bytes[238]);
            jsonObject.addProperty("passage19Status", (int) bytes[239]);
            jsonObject.addProperty("passage20Status", (int) bytes[240]);

            // From here on, every value is a number at a 4-byte step, so inserting a field means
            // shifting every later offset by four.
            jsonObject.addProperty("deliveryPassage1Value", (int) DataConvertUtil.bytesToIntBig(bytes, 256));
            jsonObject.addProperty("deliveryPassage2Value", (int) DataConvertUtil.bytesToIntBig(bytes, 260));
            jsonObject.addProperty("deliveryPassage3Value", (int) DataConvertUtil.bytesToIntBig(bytes, 264));
            jsonObject.addProperty("recyclingPassage1Value", (int) DataConvertUtil.bytesToIntBig(bytes, 268));
            jsonObject.addProperty("recyclingPassage2Value", (int) DataConvertUtil.bytesToIntBig(bytes, 272));
            jsonObject.addProperty("customPassage1Value", (int) DataConvertUtil.bytesToIntBig(bytes, 276));
            jsonObject.addProperty("customPassage2Value", (int) DataConvertUtil.bytesToIntBig(bytes, 280));

            jsonObject.addProperty("deviceType", (int) DataConvertUtil.bytesToIntBig(bytes, 284));
            jsonObject.addProperty("lockModel", (int) DataConvertUtil.bytesToIntBig(bytes, 288));
            jsonObject.addProperty("electricDriverTime", (int) DataConvertUtil.bytesToIntBig(bytes, 292));
            jsonObject.addProperty("electricDriverDirection", (int) DataConvertUtil.bytesToIntBig(bytes, 296));
            jsonObject.addProperty("electricOpenLimit", (int) DataConvertUtil.bytesToIntBig(bytes, 300));
            jsonObject.addProperty("electricCloseLimit", (int) DataConvertUtil.bytesToIntBig(bytes, 304));
            jsonObject.addProperty("electricBitingLimit", (int) DataConvertUtil.bytesToIntBig(bytes, 308));
            jsonObject.addProperty("compressDriverTime", (int) DataConvertUtil.bytesToIntBig(bytes, 312));
            jsonObject.addProperty("compressDriverDirection", (int) DataConvertUtil.bytesToIntBig(bytes, 316));
            jsonObject.addProperty("electric2OpenLimit", (int) DataConvertUtil.bytesToIntBig(bytes, 320));
            jsonObject.addProperty("electric2CloseLimit", (int) DataConvertUtil.bytesToIntBig(bytes, 324));
            jsonObject.addProperty("electric2BitingLimit", (int) DataConvertUtil.bytesToIntBig(bytes, 328));
            jsonObject.addProperty("deliveryTime", (int) DataConvertUtil.bytesToIntBig(bytes, 332));
            jsonObject.addProperty("weightTimeout", (int) DataConvertUtil.bytesToIntBig(bytes, 336));
            jsonObject.addProperty("weightMiniValue", (int) DataConvertUtil.bytesToIntBig(bytes, 340));
            jsonObject.addProperty("weightReportDelay", (int) DataConvertUtil.bytesToIntBig(bytes, 344));
            jsonObject.addProperty("weightActionRange", (int) DataConvertUtil.bytesToIntBig(bytes, 348));
            int bottleDetectTime = (int) DataConvertUtil.bytesToIntBig(bytes, 352);
            jsonObject.addProperty("bottleDetectTime", bottleDetectTime);
            int beltRunningTime = (int) DataConvertUtil.bytesToIntBig(bytes, 356);
            jsonObject.addProperty("beltRunningTime", beltRunningTime);
            int beltDelayTime = (int) DataConvertUtil.bytesToIntBig(bytes, 360);
            jsonObject.addProperty("beltDelayTime", beltDelayTime);
            int spayTime = (int) DataConvertUtil.bytesToIntBig(bytes, 364);
            jsonObject.addProperty("spayTime", spayTime);
            int tempearatureUpValue = (int) DataConvertUtil.bytesToIntBig(bytes, 368);
            // Uses the same tenths truncation as mcuTemperature, so a raw 655 becomes 65.
            jsonObject.addProperty("temperatureUpValue", tempearatureUpValue / 10);
            int tempearatureDownValue = (int) DataConvertUtil.bytesToIntBig(bytes, 372);
            jsonObject.addProperty("temperatureDownValue", tempearatureDownValue / 10);
            int noLoadDistance = (int) DataConvertUtil.bytesToIntBig(bytes, 376);
            jsonObject.addProperty("noLoadDistance", noLoadDistance);
            int fullLoadDistance = (int) DataConvertUtil.bytesToIntBig(bytes, 380);
            jsonObject.addProperty("fullLoadDistance", fullLoadDistance);
            int overfillLimit = (int) DataConvertUtil.bytesToIntBig(bytes, 384);
            jsonObject.addProperty("overfillLimit", overfillLimit);
            int compressStartValue = (int) DataConvertUtil.bytesToIntBig(bytes, 388);
            jsonObject.addProperty("compressStartValue", compressStartValue);
            int compressStretchDistance = (int) DataConvertUtil.bytesToIntBig(bytes, 392);
            jsonObject.addProperty("compressStretchDistance", compressStretchDistance);
            int qrCodeRule = (int) DataConvertUtil.bytesToIntBig(bytes, 396);
            jsonObject.addProperty("qrCodeRule", qrCodeRule);
            int qrCodeLength = (int) DataConvertUtil.bytesToIntBig(bytes, 400);
            jsonObject.addProperty("qrCodeLength", qrCodeLength);
            int disableDevice = (int) DataConvertUtil.bytesToIntBig(bytes, 404);
            jsonObject.addProperty("disableDevice", disableDevice);
            int disableBackScan = (int) DataConvertUtil.bytesToIntBig(bytes, 408);
            jsonObject.addProperty("disableBackScan", disableBackScan);
            int disableIcCard = (int) DataConvertUtil.bytesToIntBig(bytes, 412);
            jsonObject.addProperty("disableIcCard", disableIcCard);
            int fanRunningTime = (int) DataConvertUtil.bytesToIntBig(bytes, 416);
            jsonObject.addProperty("fanRunningTime", fanRunningTime);
            int fanContinueTime = (int) DataConvertUtil.bytesToIntBig(bytes, 420);
            jsonObject.addProperty("fanContinueTime", fanContinueTime);
            int lightStartTime = (int) DataConvertUtil.bytesToIntBig(bytes, 424);
            jsonObject.addProperty("lightStartTime", lightStartTime);
            int lightEndTime = (int) DataConvertUtil.bytesToIntBig(bytes, 428);
            jsonObject.addProperty("lightEndTime", lightEndTime);
            int useDS18B20 = (int) DataConvertUtil.bytesToIntBig(bytes, 432);
            jsonObject.addProperty("useDS18B20", useDS18B20);
            int heatingPassage = (int) DataConvertUtil.bytesToIntBig(bytes, 436);
            jsonObject.addProperty("heatingPassage", heatingPassage);
            int validDistance = (int) DataConvertUtil.bytesToIntBig(bytes, 440);
            jsonObject.addProperty("validDistance", validDistance);
            int invalidDistance = (int) DataConvertUtil.bytesToIntBig(bytes, 444);
            jsonObject.addProperty("invalidDistance", invalidDistance);
            // 448 is the highest offset read here, so the block must extend past it by however
            // many bytes bytesToIntBig consumes.
            int photoLimitValue = (int) DataConvertUtil.bytesToIntBig(bytes, 448);
            jsonObject.addProperty("photoLimitValue", photoLimitValue);
            // Logs the full JSON at info level on every call, including the card number, and the
            // object is serialized a second time for the return value.
            Log.i("DataTransUtil", jsonObject.toString());
            return jsonObject.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Callers receive null on this path and must check for it before using the result.
            return null;
        }

    }

    // Formats one 12-byte delivery record starting at the given offset
    private static String transToDeliveryRecord(byte[] data, int start) {
        // Reads a sequence byte at start, a type flag at start+1, a two-byte value at start+2
        // through bytesToInt, and then two values at start+4 and start+8 through bytesToIntBig.
        // The parts are joined with labelled separators into one string that ends in a semicolon.
        StringBuilder stringBuilder = new StringBuilder();
        // data[start] is a signed byte, so sequence numbers above 127 print as negative.
        stringBuilder.append("第" + data[start] + "投递，");
        // Only a flag of exactly 0x01 selects the first label. A flag of 0x00, 0x02 or any other
        // value falls to the second, so a zero-filled slot reads as the second type.
        stringBuilder.append("投递类型-" + (data[start + 1] == 0x01 ? "瓶子" : "称重") + ",");
        // The two bytes are passed as separate arguments, so the order in which they are combined
        // is decided inside DataConvertUtil.bytesToInt.
        stringBuilder.append("开门时长-" + DataConvertUtil.bytesToInt(data[start + 2], data[start + 3]) + "秒,");
        stringBuilder.append("投递结束时间-" + DataConvertUtil.bytesToIntBig(data, start + 4) + ",");
        // The value at start + 8 is the last one read, which fits within the 12-byte stride the
        // caller uses between records.
        stringBuilder.append("投递数值-" + DataConvertUtil.bytesToIntBig(data, start + 8) + ";");
        return stringBuilder.toString();
    }


    /**
     * Returns fixed sample values and reads no input. Its key set differs from the parser's
     * output: it has no lastTimeStamp, powerOnTimeStamp, serial fields, delivery records,
     * temperatureSource, temperatureDownValue or the five fields after lightEndTime. It also adds
     * fanType, which the parser never emits.
     */
    public static String testAllStatusJsonStr() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deviceId", "56789098767898");
        jsonObject.addProperty("boxCode", 1);
        jsonObject.addProperty("timeStamp", 789788);
        jsonObject.addProperty("runTime", 200);
        jsonObject.addProperty("iotStatus", 0);
        jsonObject.addProperty("signal", 55);
        jsonObject.addProperty("signalStrength", 0);
        jsonObject.addProperty("deviceProgramNO", "P1T00101");
        jsonObject.addProperty("deviceSoftVersion", "V1.0");
        jsonObject.addProperty("hardwareVersion", "v1");
        jsonObject.addProperty("softReleaseTime", "191114");
        // This value is a 19-character date-time, while the parser decodes only six bytes for the
        // same key.
        jsonObject.addProperty("deviceFormatTime", "2019-11-14 10:18:11");
        jsonObject.addProperty("infoCode", "存储容量16MB");

        jsonObject.addProperty("userIdCardType", 0);
        jsonObject.addProperty("userIdCardStatus", 0);
        jsonObject.addProperty("userIdAutoOpenLock", 0);
        jsonObject.addProperty("idCardNo", "97747784789");
        // These two values are strings here, whereas the parser writes platformScaleModel and
        // rangefinderModel as integers from bytes 164 and 165, so consumers see a different JSON
        // type for each key.
        jsonObject.addProperty("platformScaleModel", "A27E");
        jsonObject.addProperty("rangefinderModel", "L1A205");
        jsonObject.addProperty("loadingPercentage", 45);
        jsonObject.addProperty("loadingStatus", 1);
        jsonObject.addProperty("loadingErrorCode", 0);
        jsonObject.addProperty("loadingValue", 988);
        // This value is not divided by ten, unlike the mcuTemperature the parser produces.
        jsonObject.addProperty("mcuTemperature", 360 );
        jsonObject.addProperty("passage1Status", 0);
        jsonObject.addProperty("passage2Status", 0);
        jsonObject.addProperty("passage3Status", 0);
        jsonObject.addProperty("passage4Status", 0);
        jsonObject.addProperty("passage5Status", 0);
        jsonObject.addProperty("passage6Status", 0);
        jsonObject.addProperty("passage7Status", 0);
        jsonObject.addProperty("passage8Status", 0);
        jsonObject.addProperty("passage9Status", 0);
        jsonObject.addProperty("passage10Status", 0);
        jsonObject.addProperty("passage11Status", 0);
        jsonObject.addProperty("passage12Status", 0);
        jsonObject.addProperty("passage13Status", 0);
        jsonObject.addProperty("passage14Status", 0);
        jsonObject.addProperty("passage15Status", 0);
        jsonObject.addProperty("passage16Status", 0);
        jsonObject.addProperty("passage17Status", 0);
        jsonObject.addProperty("passage18Status", 0);
        jsonObject.addProperty("passage19Status", 0);
        jsonObject.addProperty("passage20Status", 0);

        jsonObject.addProperty("deliveryPassage1Value", 1);
        jsonObject.addProperty("deliveryPassage2Value", 2);
        jsonObject.addProperty("deliveryPassage3Value", 3);
        jsonObject.addProperty("recyclingPassage1Value", 4);
        jsonObject.addProperty("recyclingPassage2Value", 5);
        jsonObject.addProperty("customPassage1Value", 6);
        jsonObject.addProperty("customPassage2Value", 7);

        jsonObject.addProperty("deviceType", 0);
        jsonObject.addProperty("lockModel", 0);
        jsonObject.addProperty("electricDriverTime", 6);
        jsonObject.addProperty("electricDriverDirection", 0);
        jsonObject.addProperty("electricOpenLimit", 8);
        jsonObject.addProperty("electricCloseLimit", 9);
        jsonObject.addProperty("electricBitingLimit", 10);
        jsonObject.addProperty("compressDriverTime", 100);
        jsonObject.addProperty("compressDriverDirection", 0);
        jsonObject.addProperty("electric2OpenLimit", 11);
        jsonObject.addProperty("electric2CloseLimit", 12);
        jsonObject.addProperty("electric2BitingLimit", 13);
        jsonObject.addProperty("deliveryTime", 90);
        jsonObject.addProperty("weightTimeout", 10);
        jsonObject.addProperty("weightMiniValue", 100);
        jsonObject.addProperty("weightReportDelay", 6);
        jsonObject.addProperty("weightActionRange", 1);
        jsonObject.addProperty("bottleDetectTime", 20);
        jsonObject.addProperty("beltRunningTime", 6);
        jsonObject.addProperty("beltDelayTime", 10);
        jsonObject.addProperty("spayTime", 20);
        // This key is already in whole units, matching the parser's divided output, and no
        // temperatureDownValue is paired with it.
        jsonObject.addProperty("temperatureUpValue", 65);
        jsonObject.addProperty("noLoadDistance", 999);
        jsonObject.addProperty("fullLoadDistance", 100);
        jsonObject.addProperty("overfillLimit", 100);
        jsonObject.addProperty("compressStartValue", 90);
        jsonObject.addProperty("compressStretchDistance", 2000);
        jsonObject.addProperty("qrCodeRule", 1);
        jsonObject.addProperty("qrCodeLength", 24);
        jsonObject.addProperty("disableDevice", 0);
        jsonObject.addProperty("disableBackScan", 0);
        jsonObject.addProperty("disableIcCard", 0);
        jsonObject.addProperty("fanType", 0);
        jsonObject.addProperty("fanRunningTime", 60);
        jsonObject.addProperty("fanContinueTime", 60);
        jsonObject.addProperty("lightStartTime", 8787);
        jsonObject.addProperty("lightEndTime", 12);

        // Unlike the parser, this method logs nothing and cannot return null.
        return jsonObject.toString();

    }


}
