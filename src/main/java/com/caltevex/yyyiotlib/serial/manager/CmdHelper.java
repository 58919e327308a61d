/*
 * Builds outgoing serial frames, decodes incoming ones into MessageEntity objects, and holds
 * device state shared through one lazily created instance. transToRawData puts a 5-byte header
 * (box code plus header flag, length, two 8-bit sums) in front of a data area (serial number,
 * flag, identity code, content); transToReadableData checks both sums and hands the frame to
 * handlerRawDataToEntity, which decodes the content according to the identity code. Other methods
 * build a static CRC8-framed variant, register-write requests for a solar controller, and 0xAA
 * 0x55 frames with a CRC16, and they turn a solar controller register dump into JSON.
 * FRAME_HEADER_FLAG is shared by the encoder and by transToInt. scanStatus and instanceType decide
 * what uploadCmdToScannerPort sends and where. A static peripheralStatusEntity notifies one
 * registered listener.
 */
package com.caltevex.yyyiotlib.serial.manager;

import android.content.Context;

import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.CompressMotorStateEntity;
import com.caltevex.yyyiotlib.entity.DetectObject;
import com.caltevex.yyyiotlib.entity.MessageEntity;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.ICmdHelper;
import com.caltevex.yyyiotlib.serial.callback.PeripheralUpdateListener;
import com.caltevex.yyyiotlib.serial.manager.helper.CornerstoneHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.caltevex.yyyiotlib.util.CRC8Util;
import com.caltevex.yyyiotlib.util.Crc16Utils;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CmdHelper implements ICmdHelper {

    public static final String TAG = "CmdHelper";

    /**
     * Formats the fault timestamp decoded from an IOT_STATUS frame into
     * IotConstants.IOT_STATUS_INFO, using local date and time.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Created on the first getInstance call. uploadCmdToScannerPort reads instance.instanceType
     * statically, so getInstance must run before any scanner upload.
     */
    private static CmdHelper instance;

    /**
     * Added to the box code to form header byte 0 of outgoing frames and subtracted again by
     * transToInt on received frames. With the default 'o' (0x6F), box 1 becomes 0x70.
     */
    private byte FRAME_HEADER_FLAG = (byte) 'o';

    /**
     * Only read and written through its accessors. The local serialFlag in transToReadableData is
     * the frame length and does not touch this field.
     */
    private int serialFlag = 0;

    /**
     * When the scanner board is independent, this holds 0x00 or 0x03 as a whole. Otherwise each
     * box code is a bit that openAndCloseScannerPower sets or clears. It is sent as its decimal
     * string.
     */
    public byte scanStatus = (byte) 0;
    /**
     * Selects the target in uploadCmdToScannerPort: 0 sends through ControlManager2Impl ports 4
     * and 5, 1 through RvmHelper, 2 through CornerstoneHelper. Any other value builds the command
     * but sends nothing.
     */
    private int instanceType = 0;

    public static final boolean isNeedDetectObjectByAndroid = false;

    /**
     * Index 0 holds entrance 1 and index 1 holds entrance 2. Both start at 2 until a setter
     * changes them.
     */
    private final int[] devCurStatus = new int[]{2, 2};

    private boolean scannerBoardIsIndependent = true;
    private DetectObject detectObject;
    private boolean isNeedSendHeartbeat = true;

    private String devId = "";
    private String fwVer = "";
    private int uhfPowerValue = 26;

    public static int current1Weight = 0;
    public static int current1Distance = 0;

    public static int current2Weight = 0;
    public static int current2Distance = 0;
    public static boolean isTurnOnOverflowLed = false;
    CompressMotorStateEntity compressMotorStateEntity;

    public static void setIsTurnOnOverflowLed(boolean isTurn) {
        isTurnOnOverflowLed = isTurn;
    }

    public int getUhfPowerValue() {
        return uhfPowerValue;
    }

    public void setUhfPowerValue(int uhfPowerValue) {
        this.uhfPowerValue = uhfPowerValue;
    }

    public void setInstanceType(int instanceType) {
        this.instanceType = instanceType;
    }

    public String getFwVer() {
        return fwVer;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public DetectObject getDetectObject() {
        return detectObject;
    }

    public void setDetectObject(DetectObject detectObject) {
        this.detectObject = detectObject;
    }

    public void setNeedSendHeartbeat(boolean needSendHeartbeat) {
        isNeedSendHeartbeat = needSendHeartbeat;
    }

    public boolean isNeedSendHeartbeat() {
        return isNeedSendHeartbeat;
    }

    private boolean isCompressorDev = false;

    public boolean isCompressorDev() {
        return isCompressorDev;
    }

    public void setCompressorDev(boolean compressorDev) {
        isCompressorDev = compressorDev;
    }

    public boolean isScannerBoardIsIndependent() {
        return scannerBoardIsIndependent;
    }

    public void setScannerBoardIsIndependent(boolean scannerBoardIsIndependent) {
        this.scannerBoardIsIndependent = scannerBoardIsIndependent;
    }

    public void setEntrance01DevCurStatus(int status) {
        devCurStatus[0] = status;
    }

    public int getEntrance01DevCurStatus() {
        return devCurStatus[0];
    }

    public void setEntrance02DevCurStatus(int status) {
        devCurStatus[1] = status;
    }

    public int getEntrance02DevCurStatus() {
        return devCurStatus[1];
    }

    public byte getScanStatus() {
        return scanStatus;
    }

    public void setScanStatus(byte scanStatus) {
        this.scanStatus = scanStatus;
    }

    public int getSerialFlag() {
        return serialFlag;
    }

    public void setSerialFlag(int serialFlag) {
        this.serialFlag = serialFlag;
    }

    /**
     * Changes both the encoding of header byte 0 and the decoding in transToInt. Set it before
     * frames are exchanged so that both directions agree.
     */
    public void setFrameHeader(byte frameHeader) {
        FRAME_HEADER_FLAG = frameHeader;
    }

    public byte getFRAME_HEADER_FLAG() {
        return FRAME_HEADER_FLAG;
    }

    /**
     * Not synchronized. The first caller creates the instance and every later call returns that
     * same object.
     */
    public static CmdHelper getInstance() {
        if (instance == null) {
            instance = new CmdHelper();
        }
        return instance;
    }

    @Override
    public byte[] transToRawData(int serialNum, int boxCode, byte flag, int identityCode, String content) {
        // String.getBytes() with no argument encodes with the platform default charset.
        return transToRawData(serialNum, boxCode, flag, identityCode, content.getBytes());
    }

    @Override
    public byte[] transToRawData(int serialNum, int boxCode, byte flag, int identityCode, byte[] content) {
        // Total frame size is 5 header bytes, plus 5 data-area prefix bytes, plus the content. For
        // example, 3 content bytes give 13.
        int contentLength = 10 + content.length;

        // 1、数据区校验和
        byte[] dataArea = getDataArea(serialNum, flag, identityCode, content);
        // The sum accumulates in a byte, so it wraps and keeps only the low 8 bits. For example,
        // 0x80 + 0x90 leaves 0x10.
        byte dataAreaLow8Sum = (byte) 0;
        for (byte b : dataArea) {
            dataAreaLow8Sum += b & 0xFF;
        }

        byte[] rawData = new byte[contentLength];

        // 2、帧头
        byte[] frameHeaderArea = getFrameHeaderArea(boxCode, contentLength, dataAreaLow8Sum);
        System.arraycopy(frameHeaderArea, 0, rawData, 0, 5);

        // 3、数据区
        System.arraycopy(dataArea, 0, rawData, 5, dataArea.length);
        return rawData;
    }

    private byte[] getFrameHeaderArea(int boxCode, int contentLength, byte dataAreaLow8Sum) {
        byte[] frameHeaderArea = new byte[5];
        // The length is stored little-endian. 13 gives low 0x0D and high 0x00. Bits above 15 are
        // dropped by the byte cast.
        byte lowFrameLength = (byte) (contentLength & 0xff);
        byte highFrameLength = (byte) (contentLength >> 8);

        // boxCode 为 -1 时使用固定帧头 0x7e
        if (boxCode == -1) {
            boxCode = 0x7e;
            frameHeaderArea[0] = (byte) (boxCode);
        } else {
            // With the default flag, box 2 is sent as 0x71. transToInt reverses this on receive.
            frameHeaderArea[0] = (byte) (boxCode + FRAME_HEADER_FLAG);
        }

        // Because & binds looser than +, the whole sum of bytes 0–3 is masked. That gives the same
        // value getFrameHeaderLow8Sum recomputes when a frame is received.
        byte FrameHeaderAreaLow8Sum = (byte) (frameHeaderArea[0] + lowFrameLength + highFrameLength + dataAreaLow8Sum & 0xff);
        frameHeaderArea[1] = lowFrameLength;
        frameHeaderArea[2] = highFrameLength;
        frameHeaderArea[3] = dataAreaLow8Sum;
        frameHeaderArea[4] = FrameHeaderAreaLow8Sum;
        return frameHeaderArea;
    }

    private byte[] getDataArea(int serialNum, byte flag, int identityCode, byte[] content) {
        // The serial number and identity code are both little-endian, with the flag between them.
        // Identity code 6001 (0x1771) is written as 0x71, 0x17, which lands at frame bytes 8–9.
        byte[] partDataArea = new byte[]{(byte) (serialNum & 0xff), (byte) ((serialNum & 0xff00) >> 8), flag, (byte) (identityCode & 0xff),
                (byte) ((identityCode & 0xff00) >> 8)};
        byte[] dataArea = new byte[5 + content.length];
        System.arraycopy(partDataArea, 0, dataArea, 0, 5);
        System.arraycopy(content, 0, dataArea, 5, content.length);
        return dataArea;
    }

    @Override
    public MessageEntity transToReadableData(byte[] rawData) {
        MessageEntity entity = new MessageEntity();
        // Header byte 0 is signed here, so a header byte of 0x80 or above yields a negative box
        // code. The fixed 0x7E header gives 15 with the default flag.
        int boxCode = transToInt(rawData[0]);

        // Read before the integrity check because command 7000 bypasses it. The frame must
        // therefore have at least 10 bytes.
        int cmdCode = (rawData[8] & 0xff) | ((rawData[9] & 0xff) << 8);

        // On failure the entity already carries the error fields set in checkDataIntegrity and is
        // returned without decoding.
        if (!checkDataIntegrity(cmdCode, rawData, entity, boxCode)) {
            return entity;
        }

        // Despite its name, this is the frame length from header bytes 1–2. It becomes the length
        // argument of handlerRawDataToEntity.
        int serialFlag = (rawData[1] & 0xff) | ((rawData[2] & 0xff) << 8);
        // The serial number written at data-area offset 0 by the encoder, stored as the entity's
        // serial_num.
        int messageID = (rawData[5] & 0xff) | ((rawData[6] & 0xff) << 8);

        // For identity codes 6000 to 6040 inclusive, the raw low and high bytes are copied into
        // the shared static CmdConstants.IDENTITY_CODE_FLAG. It always holds the last such code
        // received.
        if (cmdCode >= 6000 && cmdCode <= 6040) {
            CmdConstants.IDENTITY_CODE_FLAG[0] = rawData[8];
            CmdConstants.IDENTITY_CODE_FLAG[1] = rawData[9];
        }

        handlerRawDataToEntity(rawData, entity, "", boxCode, serialFlag, messageID, cmdCode);

        return entity;
    }


    /**
     * Recomputes the data sum over bytes 5 to the end of the array and the header sum over bytes
     * 0–3, then compares them with bytes 3 and 4. The data sum covers the whole array, so the
     * caller must pass exactly one frame with no trailing bytes. On mismatch, identify_id 0x10000
     * is set, which lies outside the 16-bit range of any decoded code.
     */
    private boolean checkDataIntegrity(int cmdCode, byte[] rawData, MessageEntity entity, int boxCode) {

        if (cmdCode == 7000) {
            return true;
        }

        byte dataAreaLow8Sum = getDataAreaLow8Sum(rawData);
        byte FrameHeaderAreaLow8Sum = getFrameHeaderLow8Sum(rawData);

        boolean isVerify = dataAreaLow8Sum == rawData[3] && FrameHeaderAreaLow8Sum == rawData[4];

        if (!isVerify) {
            entity.setRaw_data(DataConvertUtil.byte2HexStr(rawData, false));
            entity.setBox_code(boxCode);
            entity.setFunc_code((byte) -11);
            entity.setIdentify_id(0x10000);
            entity.setContent("通信异常，串口通信可能受到干扰");
            Logger.i("Communication error, serial communication may be interfered with\n" +
                    DataConvertUtil.byte2HexStr(rawData, true));
            return false;
        }
        return true;
    }


    private void handlerRawDataToEntity(byte[] rawData, MessageEntity entity, String content, int boxCode, int length, int messageID, int identityCode) {
        entity.setRaw_data(DataConvertUtil.byte2HexStr(rawData, false));
        // The length is capped by the array size and the 10 header-plus-prefix bytes are removed,
        // never going below zero. A frame length of 32 leaves 22 content bytes, the size
        // IOT_STATUS requires.
        int frameLength = Math.min(length, rawData.length);
        int contentLength = Math.max(frameLength - 10, 0);
        String contentStr = content;
        byte[] contentBytes = new byte[contentLength];
        System.arraycopy(rawData, 10, contentBytes, 0, contentLength);
        try {
            switch (identityCode) {
                case CmdConstants.CommonDataId.IOT_STATUS:
                    // Only a 22-byte payload is decoded. Any other size leaves the content empty.
                    if (contentLength == 22) {
                        int status01 = contentBytes[0] & 0xff;
                        int status02 = contentBytes[1] & 0xff;
                        byte[] helpByte = new byte[4];
                        System.arraycopy(contentBytes, 6, helpByte, 0, 4);
                        int faultRecord = DataConvertUtil.byte2int(helpByte);
                        // The 4 bytes at offset 6 are seconds since the epoch. Multiplying by
                        // 1000L widens to long before the millisecond product could overflow int.
                        Date faultTime = new Date(faultRecord * 1000L);
                        System.arraycopy(contentBytes, 18, helpByte, 0, 4);
                        int doorOpenCount = DataConvertUtil.byte2int(helpByte);
                        // Stored as "status01|status02|yyyy-MM-dd HH:mm:ss|doorOpenCount" in a
                        // static field. The entity's own content stays the empty string passed in.
                        IotConstants.IOT_STATUS_INFO = status01 + "|" + status02 + "|" + format.format(faultTime) + "|" + doorOpenCount;
                    }
                    break;
                case CmdConstants.CommonDataId.SIGNAL_POWER:
                case CmdConstants.CommonDataId.SECONDARY_DEVICE_VERSION_INFO:
                case CmdConstants.CommonDataId.SECONDARY_DEVICE_ID:
                case CmdConstants.CommonDataId.SECONDARY_DEVICE_VERSION:
                    contentStr = new String(contentBytes, "UTF-8");
                    break;
                case CmdConstants.SocketDataId.ChannelOne.CHANNEL_CONFIG:
                case CmdConstants.SocketDataId.ChannelTwo.CHANNEL_CONFIG:
                case CmdConstants.SocketDataId.ChannelThree.CHANNEL_CONFIG:
                case CmdConstants.SocketDataId.ChannelFour.CHANNEL_CONFIG:
                case CmdConstants.SocketDataId.ChannelFive.CHANNEL_CONFIG:
                case CmdConstants.SocketDataId.ChannelSix.CHANNEL_CONFIG:
                case CmdConstants.SocketDataId.ChannelSeven.CHANNEL_CONFIG:
                case CmdConstants.SocketDataId.ChannelEight.CHANNEL_CONFIG:
                    // Byte 0 is a flag, bytes 1–2 a serial number, and text starts at byte 3.
                    // infoLength excludes the last payload byte, so 10 content bytes yield 6 text
                    // bytes, indices 3–8. The minimum of 4 keeps infoLength from going negative.
                    if (contentLength >= 4) {
                        int serialFlag = contentBytes[0] & 0xff;
                        byte[] helpBytes3 = new byte[2];
                        System.arraycopy(contentBytes, 1, helpBytes3, 0, 2);
                        int serialNum = DataConvertUtil.bytesToInt(helpBytes3[0], helpBytes3[1]);
                        int infoLength = contentLength - 4;
                        byte[] tempInfoBytes = new byte[infoLength];
                        System.arraycopy(contentBytes, 3, tempInfoBytes, 0, infoLength);
                        contentStr = serialFlag + "|" + serialNum + "|" + new String(tempInfoBytes, "UTF-8");
                    }
                    break;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Set for every identity code after the switch. The function code comes from byte 7, the
        // flag position in the data area.
        entity.setContent(contentStr);
        entity.setContent_bytes(contentBytes);
        entity.setBox_code(boxCode);
        entity.setContent_length(contentLength);
        entity.setSerial_num(messageID);
        entity.setFunc_code(rawData[7]);
        entity.setIdentify_id(identityCode);
    }


    /**
     * The low 8 bits of the sum of header bytes 0–3, compared with header byte 4.
     */
    private byte getFrameHeaderLow8Sum(byte[] rawData) {
        byte[] frameHeaderArea = new byte[4];
        System.arraycopy(rawData, 0, frameHeaderArea, 0, 4);
        byte FrameHeaderAreaLow8Sum = 0x00;
        //计算帧头的校验和
        for (int i = 0; i < frameHeaderArea.length; i++) {
            FrameHeaderAreaLow8Sum += frameHeaderArea[i] & 0xFF;
        }
        return FrameHeaderAreaLow8Sum;
    }


    /**
     * The low 8 bits of the sum of every byte from index 5 to the end, compared with header byte
     * 3.
     */
    private byte getDataAreaLow8Sum(byte[] rawData) {
        int dataAreaLength = rawData.length - 5;
        byte[] dataArea = new byte[dataAreaLength];
        System.arraycopy(rawData, 5, dataArea, 0, dataAreaLength);
        byte dataAreaLow8Sum = 0x00;
        //计算校验数据区的校验位
        for (int i = 0; i < dataArea.length; i++) {
            dataAreaLow8Sum += dataArea[i] & 0xFF;
        }
        return dataAreaLow8Sum;
    }

    /**
     * Reverses the header byte encoding: with the default 'o', 0x70 returns 1.
     */
    private int transToInt(byte b) {
        if (FRAME_HEADER_FLAG == 0x6f) {
            return (int) (b - FRAME_HEADER_FLAG);
        } else {
            return (int) (b - FRAME_HEADER_FLAG);
        }
    }

    /**
     * posIndex points at the header start byte. The length follows little-endian, so 0x0D, 0x00
     * gives 13.
     */
    public int parseLen(byte[] buffer, int posIndex) {
        int lowFrameLength = buffer[posIndex + 1] & 0xff;
        int highFrameLength = buffer[posIndex + 2] & 0xff;
        return lowFrameLength | (highFrameLength << 8);
    }

    /**
     * The big-endian counterpart: bytes 0x00, 0x0D give 13.
     */
    public int parseBigLen(byte[] buffer, int posIndex) {
        int highFrameLength = buffer[posIndex + 1] & 0xff;
        int lowFrameLength = buffer[posIndex + 2] & 0xff;
        return lowFrameLength | (highFrameLength << 8);
    }

    /**
     * This static variant uses a 6-byte header: 0x7E, length little-endian, 0x7E, CRC8 of the data
     * area, and CRC8 of the first five header bytes. The serial number is always 0 and the length
     * is 11 plus the content.
     */
    public static byte[] transToRawData(int cmdCode, byte flag, byte[] content) {
        int contentLength = 11 + content.length;
        byte[] rawData = new byte[contentLength];

        byte[] frameHead = new byte[6];
        // 帧头固定位
        frameHead[0] = 0x7E;
        // 帧长度
        frameHead[1] = (byte) (contentLength & 0xff);
        frameHead[2] = (byte) (contentLength >> 8);
        // 帧类型固定位
        frameHead[3] = 0x7E;

        // 数据区
        byte[] dataArea = new byte[]{0x00, 0x00, flag, (byte) (cmdCode & 0xff), (byte) ((cmdCode & 0xff00) >> 8)};
        byte[] data = new byte[5 + content.length];
        System.arraycopy(dataArea, 0, data, 0, 5);
        System.arraycopy(content, 0, data, 5, content.length);
        // 数据校验位
        frameHead[4] = (byte) CRC8Util.calcCrc8(data);
        // Must follow the data CRC at index 4, because this CRC covers bytes 0–4.
        frameHead[5] = (byte) CRC8Util.calcCrc8(frameHead, 0, 5);

        System.arraycopy(frameHead, 0, rawData, 0, 6);
        System.arraycopy(data, 0, rawData, 6, data.length);
        return rawData;
    }

    /**
     * Reused across calls. addProperty with an existing key replaces the value, so each call
     * overwrites every key it sets.
     */
    JsonObject jsonObject = null;
    public String transRawDataToMPPTEntity(byte[] bs) {
        String result = "";
        // Returns an empty string when Crc16Utils.crc16 reports a mismatch.
        boolean isRight = Crc16Utils.crc16(bs, 0, 2, true);
        if (!isRight) {
            return result;
        }
        if (jsonObject == null) {
            jsonObject = new JsonObject();
        }
        // Values are big-endian 16-bit registers at fixed offsets, and the highest index read is
        // 80, so bs needs at least 81 bytes. A register value of 1 is reported as status 0; any
        // other value is reported as 1.
        int solarPanelRunningStatus = (bs[55] & 0xff) << 8 | bs[56] & 0xff;
        if (solarPanelRunningStatus == 1) {
            jsonObject.addProperty("solarPanelStatus", 0);
        } else {
            jsonObject.addProperty("solarPanelStatus", 1);
        }
        byte solarPanelInverseVoltageStatusHi = bs[57];
        byte solarPanelChargingLimitStatusLo = bs[58];
        byte solarPanelChargingLimitStatusHi = bs[59];
        byte solarPanelChargingLimitStatusLo2 = bs[60];
        byte solarPanelInputPowerStatusHi = bs[41];
        byte solarPanelInputPowerStatusLo = bs[42];
        byte solarPanelInputPowerPeakDayStatusHi = bs[43];
        byte solarPanelInputPowerPeakDayStatusLo = bs[44];
        byte solarPanelInputPowerPeakMonthStatusHi = bs[45];
        byte solarPanelInputPowerPeakMonthStatusLo = bs[46];
        int solarPanelVoltagePrecisionStatus = (bs[9] & 0xff) << 8 | bs[10] & 0xff;
        // Raw values are in tenths: 245 becomes 24.5.
        jsonObject.addProperty("solarPanelVoltage", getOneDecimalPlace(solarPanelVoltagePrecisionStatus, 10));
        int solarPanelChargingPrecisionStatus = (bs[17] & 0xff) << 8 | bs[18] & 0xff;
        jsonObject.addProperty("solarPanelChargingPower", solarPanelChargingPrecisionStatus);
        int batteryInverseVoltageStatusHi = (bs[47] & 0xff) << 8 | bs[48] & 0xff;
        int batteryInverseVoltageStatusLo = (bs[49] & 0xff) << 8 | bs[50] & 0xff;
        // Reports 0 only when the OR of the two registers equals exactly 1.
        if ((batteryInverseVoltageStatusHi | batteryInverseVoltageStatusLo) == 1) {
            jsonObject.addProperty("batteryStatus", 0);
        } else {
            jsonObject.addProperty("batteryStatus", 1);
        }
        int batteryType = (bs[37] & 0xff) << 8 | bs[38] & 0xff;
        jsonObject.addProperty("batteryType", batteryType);
        int batteryDischargingVoltagePrecisionStatusHi = (bs[5] & 0xff) << 8 | bs[6] & 0xff;
        jsonObject.addProperty("batteryVoltage", getOneDecimalPlace(batteryDischargingVoltagePrecisionStatusHi, 10));
        int batteryDischargingCurrentPrecisionStatusHi = (bs[7] & 0xff) << 8 | bs[8] & 0xff;
        jsonObject.addProperty("batteryCurrent", getOneDecimalPlace(batteryDischargingCurrentPrecisionStatusHi, 10));
        int batteryTemperaturePrecisionStatusHi = (bs[13] & 0xff) << 8 | bs[14] & 0xff;
        jsonObject.addProperty("batteryTemperature", getOneDecimalPlace(batteryTemperaturePrecisionStatusHi, 10));
        int batterSystemVoltagePrecisionStatusHi = (bs[3] & 0xff) << 8 | bs[4] & 0xff;
        // The variable is reused to hold the system voltage, (raw + 1) × 12: raw 1 gives 24. This
        // value is later sent as loadVoltage and used in loadPower.
        batteryInverseVoltageStatusHi = (batterSystemVoltagePrecisionStatusHi + 1) * 12;
        jsonObject.addProperty("batterySystemVoltage", batteryInverseVoltageStatusHi);
        int residualCapacityDetectedStatusHi = (bs[63] & 0xff) << 8 | bs[64] & 0xff;
        // Levels 0 to 4 map to the percentages below. Any other raw value is passed through
        // unchanged.
        switch(residualCapacityDetectedStatusHi)
        {
            case 0:
                residualCapacityDetectedStatusHi = 15;
                break;
            case 1:
                residualCapacityDetectedStatusHi = 25;
                break;
            case 2:
                residualCapacityDetectedStatusHi = 50;
                break;
            case 3:
                residualCapacityDetectedStatusHi = 75;
                break;
            case 4:
                residualCapacityDetectedStatusHi = 90;
                break;
        }
        jsonObject.addProperty("batteryCapacity", residualCapacityDetectedStatusHi);
        int controllerTemperaturePrecisionStatusHi = (bs[15] & 0xff) << 8 | bs[16] & 0xff;
        jsonObject.addProperty("controllerTemperature", getOneDecimalPlace(controllerTemperaturePrecisionStatusHi, 10));
        byte loadcurrentlimitingalarmInstrumentationStatusHi = bs[39];
        byte loadcurrentlimitingalarmInstrumentationStatusLo = bs[40];
        int workingStatusHi = (bs[51] & 0xff) << 8 | bs[52] & 0xff;
        int workingStatusLo = (bs[53] & 0xff) << 8 | bs[54] & 0xff;
        // loadStatus is 0 only when the OR of both working-status registers equals 1.
        if ((workingStatusHi | workingStatusLo) != 1) {
            jsonObject.addProperty("loadStatus", 1);
        } else {
            jsonObject.addProperty("loadStatus", 0);
        }
        jsonObject.addProperty("loadVoltage", batteryInverseVoltageStatusHi);
        int loadCurrentPrecisionStatusHi = (bs[11] & 0xff) << 8 | bs[12] & 0xff;
        jsonObject.addProperty("loadCurrent", getOneDecimalPlace(loadCurrentPrecisionStatusHi, 10));
        // System voltage times raw current in tenths, scaled back and truncated. For 24 and raw
        // 35: 840, then 84.0, then 84.
        int loadPower = (int) (batteryInverseVoltageStatusHi * loadCurrentPrecisionStatusHi);
        jsonObject.addProperty("loadPower", (int) getOneDecimalPlace(loadPower, 10));
        int chargeAHHigh = (bs[19] & 0xff) << 8 | bs[20] & 0xff;
        int chargeAHLow = (bs[21] & 0xff) << 8 | bs[22] & 0xff;
        // Two registers form a 32-bit count, high word shifted 16. It is divided by 600 and
        // truncated to int: 1800 gives 3.
        int chargeAH = chargeAHHigh << 16;
        chargeAH = chargeAH + chargeAHLow;
        jsonObject.addProperty("chargeAHCounts", (int) getOneDecimalPlace(chargeAH, 600));
        int dischargeAHHigh = (bs[23] & 0xff) << 8 | bs[24] & 0xff;
        int dischargeAHLow = (bs[25] & 0xff) << 8 | bs[26] & 0xff;
        int dischargeAH = dischargeAHHigh << 16;
        dischargeAH = dischargeAH + dischargeAHLow;
        jsonObject.addProperty("dischargeAHCounts", (int) getOneDecimalPlace(dischargeAH, 600));
        //float
        int floatChargingVoltage = (bs[27] & 0xff) << 8 | bs[28] & 0xff;
        jsonObject.addProperty("floatChargingVoltage", getOneDecimalPlace(floatChargingVoltage, 10));
        //Boost
        int increaseChargingVoltage = (bs[29] & 0xff) << 8 | bs[30] & 0xff;
        jsonObject.addProperty("increaseChargingVoltage", getOneDecimalPlace(increaseChargingVoltage, 10));
        int undervoltageRecoveryVoltage = (bs[31] & 0xff) << 8 | bs[32] & 0xff;
        jsonObject.addProperty("undervoltageRecoveryVoltage", getOneDecimalPlace(undervoltageRecoveryVoltage, 10));
        //Low voltage
        int undervoltageBreakingVoltage = (bs[33] & 0xff) << 8 | bs[34] & 0xff;
        jsonObject.addProperty("undervoltageBreakingVoltage", getOneDecimalPlace(undervoltageBreakingVoltage, 10));
        int loadWorkingTime = (bs[35] & 0xff) << 8 | bs[36] & 0xff;
        jsonObject.addProperty("loadWorkingTime", loadWorkingTime);
        int batteryInverseVoltageStatusH7 = (bs[61] & 0xff) << 8 | bs[62] & 0xff;
        int undervoltagesCounts = (bs[65] & 0xff) << 8 | bs[66] & 0xff;
        jsonObject.addProperty("undervoltagesCounts", undervoltagesCounts);
        int businessDays = (bs[67] & 0xff) << 8 | bs[68] & 0xff;
        jsonObject.addProperty("businessDays", businessDays);
        int overcurrentProtectionCounts = (bs[69] & 0xff) << 8 | bs[70] & 0xff;
        jsonObject.addProperty("overcurrentProtectionCounts", overcurrentProtectionCounts);
        byte tempStrVcMax = bs[71];
        byte tempStrVcMin = bs[72];
        byte tempStrVbTmp = bs[79];
        byte tempStrIbMpptEquivalent = bs[80];
        result = jsonObject.toString();
        return result;
    }

    /**
     * Returns null for any cmd other than 3, 6 or 16. Values are separated by "|" and each must
     * parse as an int, so an empty string throws NumberFormatException.
     */
    public byte[] transToMPPTRawData(int cmd, int codeKey, String data) {
        byte[] statCode = getStartRwCmd(cmd);
        if (statCode == null) {
            return null;
        }
        byte[] headerBytes = {};
        byte[] contentBytes;
        String[] dataArray = data.split("\\|");
        int valueCount = 1;
        if (dataArray.length > 1) {
            valueCount = dataArray.length;
            // For several values, the layout is device address 0x01, function 0x10, register
            // address, register count, byte count, then each value big-endian. The array is 2
            // bytes longer than these fields. For example, "10|20" at 0x9000 gives 01 10 90 00 00
            // 02 04 00 0A 00 14.
            headerBytes = new byte[9 + valueCount * 2];
            headerBytes[0] = (byte) 0x01;
            headerBytes[1] = (byte) 0x10;
            headerBytes[2] = (byte) ((codeKey >> 8) & 0xFF);
            headerBytes[3] = (byte) (codeKey & 0xFF);
            int numRegsForProgramming = valueCount;
            headerBytes[4] = (byte) ((numRegsForProgramming >> 8) & 0xFF);
            headerBytes[5] = (byte) ((numRegsForProgramming) & 0xFF);
            headerBytes[6] = (byte) (2 * valueCount & 0xFF);

            int containerIndex = 0;
            for (String item : dataArray) {
                int value = Integer.parseInt(item);
                headerBytes[7 + containerIndex] = (byte) ((value >> 8) & 0xFF);
                headerBytes[7 + containerIndex + 1] = (byte) (value & 0xFF);
                containerIndex += 2;
            }
        } else {
            int value = Integer.parseInt(dataArray[0]);
            // For one value, the layout is 0x01, 0x06, register address, value. The array holds 6
            // field bytes and 2 more.
            headerBytes = new byte[8];
            headerBytes[0] = (byte) 0x01;
            headerBytes[1] = (byte) 0x06;
            headerBytes[2] = (byte) ((codeKey >> 8) & 0xFFFF);
            headerBytes[3] = (byte) (codeKey & 0xFFFF);
            headerBytes[4] = (byte) ((value >> 8) & 0xFFFF);
            headerBytes[5] = (byte) (value & 0xFFFF);
        }
        Crc16Utils.crc16(headerBytes, 0,2, false);
        // The fixed prefix from getStartRwCmd is placed before the request.
        contentBytes = new byte[statCode.length + headerBytes.length];
        System.arraycopy(statCode, 0, contentBytes, 0, statCode.length);
        System.arraycopy(headerBytes, 0, contentBytes, statCode.length, headerBytes.length);
        return contentBytes;
    }

    /**
     * Maps cmd 3, and cmd 6 or 16, to fixed 6-byte prefixes that differ only in their fourth byte.
     * Any other cmd returns null.
     */
    private byte[] getStartRwCmd(int cmd) {
        if (cmd == 3) {// 配置寄存器读取
            return new byte[]{0x01, 0x06, (byte) 0x80, 0x24, 0x00, 0x01};
        } else if (cmd == 6 || cmd == 16) {// 配置寄存器写入
            return new byte[]{0x01, 0x06, (byte) 0x80, 0x25, 0x00, 0x01};
        }
        return null;
    }

    /**
     * Frame layout: 0xAA 0x55, two CRC bytes, type, address, argument length little-endian, then
     * the arguments. Null arguments give an 8-byte frame with length 0.
     */
    public byte[] transToStm32CmdData(byte commandType, int commAddr, byte[] commStatArgs) {

        int commArgsLength = 0;
        byte[] data;
        if (commStatArgs != null) {
            commArgsLength = commStatArgs.length;
        }
        data = new byte[8 + commArgsLength];
        data[0] = (byte) 0xaa;
        data[1] = (byte) 0x55;

        // 指令结构体从commStat开始
        // 一字节的指令类型
        data[4] = commandType;
        //一字节的地址
        data[5] = (byte) (commAddr & 0xff);

        //2字节的实际数据长度
        data[6] = (byte) (commArgsLength & 0xff);
        data[7] = (byte) ((commArgsLength & 0xff00) >> 8);

        if (commStatArgs != null) {
            // 数据
            System.arraycopy(commStatArgs, 0, data, 8, commArgsLength);
        }

        // Computed after every other byte is in place. The result goes into bytes 2–3, high byte
        // first.
        int crcRet = Crc16Utils.getCrcCode(data, 4, 0);

        data[3] = (byte) (crcRet & 0xff);
        data[2] = (byte) ((crcRet & 0xff00) >> 8);
        return data;
    }

    public byte[] transToStm32CmdData2(byte commandType, int commAddr, byte[] commStatArgs) {
        int commArgsLength = 0;
        byte[] data;
        if (commStatArgs != null) {
            commArgsLength = commStatArgs.length;
        }
        data = new byte[8 + commArgsLength];
        data[0] = (byte) 0xaa;
        data[1] = (byte) 0x55;

        // 指令结构体从commStat开始
        // 一字节的指令类型
        data[4] = commandType;
        //一字节的地址
        data[5] = (byte) (commAddr & 0xff);

        //2字节的实际数据长度
        data[6] = (byte) (commArgsLength & 0xff);
        data[7] = (byte) ((commArgsLength & 0xff00) >> 8);

        if (commStatArgs != null) {
            // 数据
            System.arraycopy(commStatArgs, 0, data, 8, commArgsLength);
        }

        // Same frame as transToStm32CmdData; only the order of the two CRC bytes differs.
        int crcRet = Crc16Utils.getCrcCode(data, 4, 0);

        // 校验码低字节在前
        data[2] = (byte) (crcRet & 0xff);
        data[3] = (byte) ((crcRet & 0xff00) >> 8);
        return data;
    }

    /**
     * Each byte is masked to 0–255, so 0xC0 prints as 192. The method throws when fewer than 4
     * bytes remain from startIndex.
     */
    public static String parseIpAddress(byte[] buffer, int startIndex) {
        if (buffer.length < startIndex + 4) {
            throw new IllegalArgumentException("数据长度不足");
        }

        return String.format("%d.%d.%d.%d",
                buffer[startIndex] & 0xFF,       // 第一部分
                buffer[startIndex + 1] & 0xFF,   // 第二部分
                buffer[startIndex + 2] & 0xFF,   // 第三部分
                buffer[startIndex + 3] & 0xFF);  // 第四部分
    }

    /**
     * Two uppercase hex digits per byte: {0x0A, 0xFF} gives "0AFF". A byteLength of 0 gives "".
     */
    public static String parseHexString(byte[] buffer, int startIndex, int byteLength) {
        // 检查边界
        if (buffer.length < startIndex + byteLength) {
            throw new IllegalArgumentException("数据长度不足");
        }

        StringBuilder hexString = new StringBuilder();

        // 遍历每字节，转成两位大写16进制字符串
        for (int i = 0; i < byteLength; i++) {
            hexString.append(String.format("%02X", buffer[startIndex + i] & 0xFF));
        }

        return hexString.toString().trim();
    }

    /**
     * Statuses 4 and 5 close the scanner power and statuses 2 and 3 open it. Any other status
     * changes nothing and sends nothing. On a shared board, closing box 1 from scanStatus 3 leaves
     * 2.
     */
    public void openAndCloseScannerPower(Context context, CmdResultEntity cmdResultEntity) {
        switch (cmdResultEntity.getStatus()) {
            case 4:
            case 5:
                if (isScannerBoardIsIndependent()) {
                    scanStatus = 0x00;
                } else {
                    scanStatus &= ~cmdResultEntity.getBox_code();
                }

                // Both cases send command 33. The close command uses box code + 2 as its serial
                // flag, while the open command uses the box code itself.
                CmdHelper.uploadCmdToScannerPort(
                        context,
                        cmdResultEntity.getBox_code(),
                        33,
                        cmdResultEntity.getBox_code() + 2,
                        "关闭投口扫描电源",
                        "" + scanStatus);
                break;

            case 2:
            case 3:
                if (isScannerBoardIsIndependent()) {
                    scanStatus = 0x03;
                } else {
                    scanStatus |= cmdResultEntity.getBox_code();
                }

                CmdHelper.uploadCmdToScannerPort(
                        context,
                        cmdResultEntity.getBox_code(),
                        33,
                        cmdResultEntity.getBox_code(),
                        "打开投口扫描电源",
                        "" + scanStatus);
                break;
        }
    }

    public static void uploadCmdToScannerPort(Context context, int boxCode, int cmdCode, int serialFlag,
                                              String description, String content) {
        // The JSON is built before the routing check. Box code 1 goes to the first scanner port
        // and any other box code to the second.
        String msgJsonStr = ControlManager2Impl.getInstance(context).testJsonCmdStr(boxCode, cmdCode,
                serialFlag, description, content);
        if (instance.instanceType == 0){
            if (boxCode == 1) {
                ControlManager2Impl.getInstance(context).sendCmdToPort(4, msgJsonStr);
            } else {
                ControlManager2Impl.getInstance(context).sendCmdToPort(5, msgJsonStr);
            }
        }
        if (instance.instanceType == 1){
            if (boxCode == 1) {
                RvmHelper.getInstance().sendCmdToPort(RvmHelper.DeviceInterface.SCANNER_A, msgJsonStr);
            } else {
                RvmHelper.getInstance().sendCmdToPort(RvmHelper.DeviceInterface.SCANNER_B, msgJsonStr);
            }
        }
        if (instance.instanceType == 2){
            if (boxCode == 1) {
                // CornerstoneHelper is addressed with RvmHelper's DeviceInterface constants.
                CornerstoneHelper.getInstance().sendCmdToPort(RvmHelper.DeviceInterface.SCANNER_A, msgJsonStr);
            } else {
                CornerstoneHelper.getInstance().sendCmdToPort(RvmHelper.DeviceInterface.SCANNER_B, msgJsonStr);
            }
        }
    }

    /**
     * 获取保留一位小数的类型为float的double型数据
     */
    public static double getOneDecimalPlace(int data, int Divisor) {
        // The division happens in float, then the result is rounded half-up to one decimal. For
        // example, 1805/600 ≈ 3.008 gives 3.0. Inputs above 2^24 lose precision in the float.
        return new BigDecimal((float) data / Divisor).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    public CompressMotorStateEntity getCompressMotorStateEntity() {
        return compressMotorStateEntity;
    }

    public void setCompressMotorStateEntity(CompressMotorStateEntity compressMotorStateEntity) {
        this.compressMotorStateEntity = compressMotorStateEntity;
    }

    /**
     * A static shared entity. Replacing it through setPeripheralStatusEntity notifies the
     * listener.
     */
    public volatile static PeripheralStatusEntity peripheralStatusEntity = new PeripheralStatusEntity();


    /**
     * Holds a single listener; setting a new one replaces the previous one.
     */
    private volatile PeripheralUpdateListener peripheralUpdateListener;


    public PeripheralStatusEntity getPeripheralStatusEntity() {
        return peripheralStatusEntity;
    }

    public void setPeripheralStatusEntity(PeripheralStatusEntity peripheralStatusEntity) {
        CmdHelper.peripheralStatusEntity = peripheralStatusEntity;
        firePeripheralUpdated();
    }

    public void setPeripheralUpdateListener(PeripheralUpdateListener listener) {
        this.peripheralUpdateListener = listener;
    }

    public void firePeripheralUpdated() {
        // Reads the volatile field once, so the null check and the call use the same listener even
        // if it is replaced concurrently. Anything the listener throws is swallowed, so it never
        // reaches the caller of setPeripheralStatusEntity.
        PeripheralUpdateListener listener = this.peripheralUpdateListener;
        if (listener != null) {
            try {
                listener.onPeripheralUpdated(peripheralStatusEntity);
            } catch (Throwable ignored) {
            }
        }
    }

}
