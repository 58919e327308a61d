package com.caltevex.yyyiotlib.serial.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.DetectObject;
import com.caltevex.yyyiotlib.entity.MessageEntity;
import com.caltevex.yyyiotlib.serial.manager.communication.RecyclingSerialPort;
import com.caltevex.yyyiotlib.serial.manager.helper.FoodWHelper;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.io.UnsupportedEncodingException;

public class ReceiveDataHandler {

    static float firmVersion;

    public static CmdResultEntity getCmdResultToCallback(Context context, MessageEntity message) {
        CmdResultEntity result = new CmdResultEntity();
        switch (message.getFunc_code()) {
            case (byte) 0x81:
                handlerRecruitFlag(result, message);
                break;

            case 0x03:
                result = handlerRequestCmd(result, message);
                break;

            case 0x04:
                result = handlerUploadCmd(context, result, message);
                break;

            case (byte) 0xC1:
                result = null;
                break;

            case (byte) 0xC2:
                Log.i(RecyclingSerialPort.TAG, "downlink response invalid");
                result = null;
                break;

            case (byte) 0x82:
                Log.i(RecyclingSerialPort.TAG, "downlink response valid");
                result = null;
                break;

            default:
                result = handlerOtherResultToBack(result, message);
                break;
        }

        if (result == null) {
            return null;
        }
        return result;
    }

    private static CmdResultEntity handlerRequestCmd(CmdResultEntity result, MessageEntity message) {

        switch (message.getIdentify_id()) {
            case 0x13bb:
                result.setBox_code(message.getBox_code());
                String value = message.getContent_bytes()[0] + "|" + message.getContent_bytes()[1];
                result.setFunc_code(message.getIdentify_id());
                result.setPassage_num(-1);
                result.setDesc("请求标签显示价格");
                result.setStatus(-1);
                result.setValue(value);
                result.setOperate_id(-1);
                result.setRaw_data(message.getRaw_data());

        }
        return result;
    }

    /**
     * 处理下位机主动上传数据
     *
     * @param result
     * @param message
     * @return
     */
    private static CmdResultEntity handlerUploadCmd(Context context, CmdResultEntity result, MessageEntity message) {
        int cmd;
        cmd = message.getIdentify_id();
        // 6000~6040 区间交由 CommonDataHandler 处理
        if (message.getIdentify_id() >= 0x1770 && message.getIdentify_id() <= 0x1798) {
            CommonDataHandler.handlerIotData(context, message);
            return null;
        }

        switch (cmd) {
            case 0x138d:
            case 0x13a7:
            case 0x13a8:
            case 0x13ab:
            case 0x13ac:
            case 0x13b1:
            case 0x13b2:
                result = handlerCommonToBack(result, message, 0);
                break;

            case 0x13b9:
                result = handlerIceRealWeight(result, message);
                break;

            case 0x13a1:
            case 0x13a2:
            case 0x13a3:
                result = handlerCommonToBack(result, message, 4);
                break;

            case 0x13a0:

                // 重启
                result.setFunc_code(0x13a0);
                result.setDesc("请求重启");
                Logger.i("Control board requested restart");
                break;

            case 0x13a4:
                result = handlerCommonToBack(result, message, 1);
                break;

            case 0x13b7:
                result = handlerParamRecruit(result, message);
                break;
            case 0x138e:
                String ver = message.getContent().trim();
                if (ver != null && ver.length() > 13) {
                    message.setContent(ver.substring(8, 12));
                    result = handlerOtherResultToBack(result, message);
                } else {
                    message.setContent(ver);
                    result = handlerOtherResultToBack(result, message);
                }
                break;
            case 0x15e4:
                result = handlerResultToBack(result, message, 1, 1);
                Logger.i("(" + result.getBox_code() + " box) channel " + result.getPassage_num() + " opened successfully");
                break;

            case 0x15e5:
                result = handlerResultToBack(result, message, 1, 0);
                Logger.i("(" + result.getBox_code() + " box) channel " + result.getPassage_num() + " open failed");
                break;
            case 0x15e7:
                result = handlerResultToBack(result, message, 0, 1);
                Logger.i("(" + result.getBox_code() + " box) channel " + result.getPassage_num() + " closed successfully");
                break;

            case 0x15e8:
                result = handlerResultToBack(result, message, 0, 0);
                Logger.i("(" + result.getBox_code() + " box) channel " + result.getPassage_num() + " close failed");
                break;
            case 0x15e9:
                result = handlerResultToBack(result, message, 1, 1);
                Logger.i("(" + result.getBox_code() + " box) key " + (result.getPassage_num() - 50) + " pressed");
                break;
            case 0x15ea:
                result = handlerResultToBack(result, message, 1, 0);
                Logger.i("(" + result.getBox_code() + " box) key " + (result.getPassage_num() - 50) + " released");
                break;
            default:
                result = handlerOtherResultToBack(result, message);
                break;
        }
        return result;
    }

    private static CmdResultEntity handlerIceRealWeight(CmdResultEntity result, MessageEntity message) {
        result.setBox_code(message.getBox_code());


        byte channelNumber = message.getContent_bytes()[0];
        byte LedId = message.getContent_bytes()[1];
        byte errorCode = message.getContent_bytes()[2];


        int passage = message.getContent_bytes()[1] * 100 + message.getContent_bytes()[2];

        String value = channelNumber + "";
        int weight = DataConvertUtil.bytesToIntLittleX(message.getContent_bytes(), 4);
        value += "|" + weight;
        value += "|" + LedId + "|" + errorCode;

        String desc = CommonDataHandler.transFuncCodeToName(passage);

        result.setFunc_code(message.getIdentify_id());
        result.setPassage_num(passage);
        result.setDesc(desc);
        result.setStatus(-1);

        result.setValue(value);

        result.setOperate_id(-1);


        result.setRaw_data(message.getRaw_data());

        return result;
    }

    /**
     * 处理下位机具有返回值属性的非唯一性cmd
     *
     * @param result
     * @param message
     * @return
     */
    private static CmdResultEntity handlerOtherResultToBack(CmdResultEntity result, MessageEntity message) {
        String value;
        result.setBox_code(message.getBox_code());

        String desc = CommonDataHandler.transFuncCodeToName(message.getIdentify_id());
        value = message.getContent();
        byte[] msgBytes;
        switch (message.getIdentify_id()) {
            case 0x138e:
                value = message.getContent().replaceAll("[\u0000]", "");
                firmVersion = Float.parseFloat(value.substring(1));
                Logger.i("Firmware Ver: " + value);
                break;
            case 0x138f:
                value = message.getContent().replaceAll("[\u0000]", "");
                CmdConstants.DEVICE_MAC = value;
                RecyclingSerialPort.haveGetDeviceId = true;
                Logger.i("Dev ID: " + value);
                break;
            case 0x138d:
                value = message.getContent().replaceAll("[\u0000]", "");
                break;
            case 0x1395:
                msgBytes = new byte[24];
                System.arraycopy(message.getContent_bytes(), 12, msgBytes, 0, 24);
                value = new String(msgBytes).replace("\\000026", "").trim();

                break;
            case 0x13b3:
            case 0x1393:
            case 0x1394:
                msgBytes = new byte[32];
                System.arraycopy(message.getContent_bytes(), 0, msgBytes, 0, 32);
                value = new String(msgBytes).replace("\\000026", "").trim();
                break;
            case 0x13bd:
                value = new String(message.getContent_bytes()).replace("\\000026", "").trim();
                break;
            case 0xEE0B:
                result.setDesc("压缩中");
                break;
            case 0x13b4: // 人脸机用户信息
                String faceName = "";
                String faceCode = "";
                // 姓名
                msgBytes = new byte[24];
                System.arraycopy(message.getContent_bytes(), 0, msgBytes, 0, 24);
                faceName = new String(msgBytes).trim();
                // 用户代码
                System.arraycopy(message.getContent_bytes(), 24, msgBytes, 0, 24);
                faceCode = new String(msgBytes).trim();
                value = faceName + "|" + faceCode;
                Logger.i("(" + result.getBox_code() + " box) face machine user info: " + value);
                break;
            default:

                break;
        }
        result.setDesc(desc);

        result.setFunc_code(message.getIdentify_id());
        result.setStatus(-1);

        result.setValue(value);

        result.setOperate_id(-1);

        result.setRaw_data(message.getRaw_data());

        return result;
    }

    /**
     * 处理下位机具有非唯一性返回值属性的传统值型cmd
     *
     * @param result
     * @param message
     * @param type：为1时解析溢满信息，否则作为数值解析的起始位置
     * @return
     */
    private static CmdResultEntity handlerCommonToBack(CmdResultEntity result, MessageEntity message, int type) {
        String value;
        result.setBox_code(message.getBox_code());

        String desc = CommonDataHandler.transFuncCodeToName(message.getIdentify_id());
        if (type == 1) {
            // 通道号
            int passage = message.getContent_bytes()[0] & 0xff;
            value = passage + "|";

            value += message.getContent_bytes()[1] + "|";
            value += message.getContent_bytes()[2] + "|";

            int height = DataConvertUtil.bytesToIntLittleX(message.getContent_bytes(), 4);
            value += height;

            // 判断是否溢满，处理
            if (CmdHelper.isTurnOnOverflowLed) {
                FoodWHelper.getInstance().turnOnForSpecifyRGBWithOverflow(result.getBox_code(), passage);
            }
            Logger.i(result.getBox_code() + " box overflow info: overflow status(" + message.getContent_bytes()[1] + ") error code(" + message.getContent_bytes()[2] + ")) detected height(" + height + " mm )");
        } else if (message.getIdentify_id() == 0x13a2 || message.getIdentify_id() == 0x13a3) {
            if (message.getContent_bytes().length > 5) {
                // 具有用户信息的称重
                value = DataConvertUtil.bytesToIntLittle(message.getContent_bytes(), type) + "";

                String userId = "";
                byte[] userIdBytes = new byte[24];
                System.arraycopy(message.getContent_bytes(), 8, userIdBytes, 0, 24);
                try {
                    userId = new String(userIdBytes, "UTF-8").trim();
                    userId = TextUtils.isEmpty(userId) ? "000000" : userId;
                    byte wGroup = message.getContent_bytes()[1];
                    byte wScale = message.getContent_bytes()[2];
                    byte infoSource = message.getContent_bytes()[3];

                    // 固件版本低于4.4时，信息源为0按2处理
                    if (infoSource == 0 && firmVersion < 4.4f) {
                        infoSource = 2;
                    }
                    if (infoSource == 0) {
                        // 丢弃无信息源的返回信息
                        return null;
                    }
                    if (infoSource == 2) {
                        Logger.i(desc + "(" + result.getBox_code() + " box) info source (" + infoSource + ") user(" + userId + ") error code(" + message.getContent_bytes()[0] + ") value(" + value + " g or count) scale group: (" + wGroup + ") scale scale number: (" + wScale + ") scale");
                    }
                    value = message.getContent_bytes()[0] + "|" + value + "|" + userId + "|" + wGroup + "|" + wScale + "|" + infoSource;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // 未附带用户信息的称重
                value = DataConvertUtil.bytesToIntLittle(message.getContent_bytes(), 1) + "";
                value = message.getContent_bytes()[0] + "|" + value + "|11110000|" + "0|0|" + "2";

            }
        } else {
            String str = "";
            // 常规值返回
            value = DataConvertUtil.bytesToIntLittle(message.getContent_bytes(), type) + str;
        }

        result.setDesc(desc);

        result.setFunc_code(message.getIdentify_id());
        result.setStatus(-1);

        result.setValue(value);

        result.setOperate_id(-1);


        result.setRaw_data(message.getRaw_data());

        return result;
    }


    /**
     * 转换通道操作结果数据
     *
     * @param result    操作结果缓存对象
     * @param message   操作传入对象
     * @param operateId 操作类型（1，开；0，关）
     * @param status    操作结果（1，成功；0，失败）
     * @return
     */
    private static CmdResultEntity handlerResultToBack(CmdResultEntity result, MessageEntity message, int operateId, int status) {
        CmdResultEntity resultEntity = result;
        resultEntity.setBox_code(message.getBox_code());

        int passage = DataConvertUtil.bytesToIntLittle(message.getContent_bytes(), 0);
        String desc = CommonDataHandler.transFuncCodeToName(passage);

        resultEntity.setFunc_code(message.getIdentify_id());
        resultEntity.setPassage_num(passage);
        resultEntity.setDesc(desc);
        resultEntity.setStatus(status);

        String value = "";

        resultEntity.setValue(value);

        resultEntity.setOperate_id(operateId);

        resultEntity.setRaw_data(message.getRaw_data());
        return resultEntity;
    }


    private static void handlerRecruitFlag(CmdResultEntity result, MessageEntity message) {
        switch (message.getIdentify_id()) {
            case 0x1388:
                // 不做处理
                break;

            case 0x13a4:
                handlerCommonToBack(result, message, 1);
                break;

            case 0x13a7:
                handlerCommonToBack(result, message, 0);
                break;

            case 0x138e:
                String ver = message.getContent().trim();
                if (ver.length() > 13) {
                    message.setContent(ver.substring(8, 12));
                } else {
                    message.setContent(ver);
                }
                handlerOtherResultToBack(result, message);
                break;

            case 0x138f:
                // 设备ID
                handlerOtherResultToBack(result, message);
                break;
            default:
                handlerParamRecruit(result, message);
                break;
        }
    }

    /**
     * 将内容按整型解析后快速转换
     *
     * @param result
     * @param message
     * @return
     */
    private static CmdResultEntity handlerParamRecruit(CmdResultEntity result, MessageEntity message) {
        CmdResultEntity resultEntity = result;

        String value = DataConvertUtil.bytesToIntLittle(message.getContent_bytes(), 0) + "";

        resultEntity.setBox_code(message.getBox_code());
        resultEntity.setFunc_code(message.getIdentify_id());
        resultEntity.setStatus(-1);

        resultEntity.setValue(value);

        resultEntity.setOperate_id(-1);


        resultEntity.setRaw_data(message.getRaw_data());

        return resultEntity;
    }

    /**
     * 检测物体是否在有效距离内持续达到设定时间
     *
     * @param distance 测量距离
     * @return true，需要处理；false，不处理
     */
    private static boolean detectObject(int distance) {

        DetectObject detectObject = CmdHelper.getInstance().getDetectObject();
        if (!detectObject.isEnableDetect() || detectObject.getValidDistance() <= 0 || detectObject.getInvalidDistance() <= detectObject.getValidDistance()) {
            // 未开启检测功能、有效距离未赋值、无效距离未赋值、无效距离<有效距离，不做处理
            return false;
        }
        if (distance <= detectObject.getValidDistance()) {
            // 测值在有效范围内
            if (!detectObject.isValid()) {
                // 之前为无效，重新设置状态
                detectObject.setStartDetectTime(System.currentTimeMillis());
                detectObject.setHaveBeenHandled(false);
                detectObject.setValid(true);
                return false;
            } else {
                int usedTime = (int) (System.currentTimeMillis() - detectObject.getStartDetectTime());
                if (!detectObject.isHaveBeenHandled() && usedTime >= detectObject.getDetectKeepTime()) {
                    // 已达到有效值持续时间且尚未处理
                    detectObject.setHaveBeenHandled(true);
                    return true;
                } else {
                    if (usedTime >= detectObject.getDetectKeepTime()) {
                        // 超出持续时间，置为无效，等待下一轮检测
                        detectObject.setValid(false);
                    }
                }
            }

        }
        return false;
    }

    private static void handlerFaceInfoToBack(CmdResultEntity result, MessageEntity message) {
    }
}
