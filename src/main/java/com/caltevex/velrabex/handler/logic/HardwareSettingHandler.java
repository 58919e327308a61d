/*
 * Turns the device configuration sections held by AppConfigHandler into typed values with fixed
 * fallbacks, so callers get a boolean, number, string or port path even when a section or field is
 * absent. Almost every method fetches the HardwareSetting section again on each call, checks it
 * for null and for a blank field, and only then compares or parses the stored text. Nothing is
 * cached here, so callers always see what AppConfigHandler currently returns. The cleaner getters
 * read CleanerSetting, the amount-display checks read the whole DevConfigEntity, and the
 * swipe-card check reads PaymentMethodManager. The two motor speed getters are instance methods;
 * every other member is static.
 */
package com.caltevex.velrabex.handler.logic;

import com.alibaba.fastjson.JSON;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.manager.PaymentMethodManager;

import java.util.Arrays;
import java.util.List;

import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.PaymentMethodEntity;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no fields, so an instance carries no state and is needed only to call the two motor speed
 * getters.
 */
public class HardwareSettingHandler {
    /**
     * 获取 电机检测后运行速度
     *
     * @return 默认 350
     */
    public Integer getSpeedAfterMotorStartup() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null) {
            return 350;
        }
        // Only a null section gets the default; a present section with an unset speed returns 0.
        return hardwareSetting.getSpeedAfterMotorStartup();
    }

    /**
     * 电机位置
     *
     * @return true：左位 false：右位
     */
    public static boolean checkMotorPosition() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Any stored value other than blank or "left" (ignoring case) counts as the right
        // position, so "LEFT" gives true while "right" or a typo such as "lef" gives false.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getMotorPosition()) || "left".equalsIgnoreCase(hardwareSetting.getMotorPosition())) {
            return true;
        }
        return false;
    }

    /**
     * 是否开启多线程投递
     *
     * @return true开启 false未开启
     */
    public static boolean checkMultithreading() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Multithreading defaults to on: a null section, a blank value or "open" in any case give
        // true, and every other string turns it off, not only "close".
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getMultithreading()) || "open".equalsIgnoreCase(hardwareSetting.getMultithreading())) {
            return true;
        }
        return false;
    }

    /**
     * 不显示完成按钮
     *
     * @return true不显示 false显示
     */
    public static boolean hideDisplayCompletionButton() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // True means hide. A blank value or "close" hides the button, so it shows only when some
        // other non-blank value such as "open" is stored.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getDisplayCompletionButton()) || "close".equalsIgnoreCase(hardwareSetting.getDisplayCompletionButton())) {
            return true;
        }
        return false;
    }

    /**
     * 禁用条码检测
     *
     * @return true禁用 false不禁用
     */
    public static boolean disabledBarcodeDetection() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // The check reads the barcodeDatabaseVerification field. Detection counts as disabled
        // unless that field holds a non-blank value other than "close", so an absent section
        // disables it.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getBarcodeDatabaseVerification()) || "close".equalsIgnoreCase(hardwareSetting.getBarcodeDatabaseVerification())) {
            return true;
        }
        return false;
    }

    /**
     * 操作员登录密码
     *
     * @return String：登录密码
     */
    public static String getOperatorLoginPassword() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // A missing section or a blank password falls back to a fixed built-in string, so callers
        // never receive null or blank text.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getOperatorLoginPassword())) {
            return "OPERATOR_PASSWORD_PLACEHOLDER";
        }
        return hardwareSetting.getOperatorLoginPassword();
    }

    /**
     * 维护员登录密码
     *
     * @return String：登录密码
     */
    public static String getCleanerPassword() {
        DevConfigEntity.CleanerSetting cleanerSetting = AppConfigHandler.getInstance().getCleanerSetting();
        // Uses the same fallback rule as the operator password, but reads the CleanerSetting
        // section rather than HardwareSetting.
        if (cleanerSetting == null || StringUtils.isBlank(cleanerSetting.getCleanerPassword())) {
            return "CLEANER_PASSWORD_PLACEHOLDER";
        }
        return cleanerSetting.getCleanerPassword();
    }

    /**
     * 维护员登录后的清洁地址
     *
     * @return String：清洁地址，未配置时为 null
     */
    public static String getCleanStep1Url() {
        DevConfigEntity.CleanerSetting cleanerSetting = AppConfigHandler.getInstance().getCleanerSetting();
        // Unlike the password getters, the cleaning-step getters return null instead of a default,
        // so callers must handle a missing URL. Whitespace-only values also come back as null.
        if (cleanerSetting == null || StringUtils.isBlank(cleanerSetting.getCleanStep1Url())) {
            return null;
        }
        return cleanerSetting.getCleanStep1Url();
    }
    /**
     * Steps 2 and 3 follow the same rule as step 1, each reading its own CleanerSetting field.
     */
    public static String getCleanStep2Url() {
        DevConfigEntity.CleanerSetting cleanerSetting = AppConfigHandler.getInstance().getCleanerSetting();
        if (cleanerSetting == null || StringUtils.isBlank(cleanerSetting.getCleanStep2Url())) {
            return null;
        }
        return cleanerSetting.getCleanStep2Url();
    }
    public static String getCleanStep3Url() {
        DevConfigEntity.CleanerSetting cleanerSetting = AppConfigHandler.getInstance().getCleanerSetting();
        if (cleanerSetting == null || StringUtils.isBlank(cleanerSetting.getCleanStep3Url())) {
            return null;
        }
        return cleanerSetting.getCleanStep3Url();
    }

    /**
     * 是否检测投入的材质
     *
     * @return 0：全不检测 1：只检测瓶子 2：只检测罐子 3：全部检测
     */
    public static Integer checkDetectionMaterial() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // A missing section and a missing array both mean check everything (3). An empty array
        // means check nothing (0), because neither keyword is found in it.
        if (hardwareSetting == null) {
            return 3;
        }
        String[] detectionMaterial = hardwareSetting.getDetectionMaterial();
        if (detectionMaterial == null) {
            return 3;
        }
        List<String> strings = Arrays.asList(detectionMaterial);

        // Matching is exact and case-sensitive, so "Metal" is ignored. For example, {"metal"}
        // gives 2 (MaterialDetection.ONLY_CANS), {"nonmetal"} gives 1 (ONLY_BOTTLES),
        // {"metal","nonmetal"} gives 3, and {"glass"} gives 0.
        boolean containsMetal = strings.contains("metal");
        boolean containsNonmetal = strings.contains("nonmetal");
        //都检查
        if (containsMetal && containsNonmetal) {
            return 3;
        } else if (containsMetal) {
            //只检查罐子
            return 2;
        } else if (containsNonmetal) {
            //只检查瓶子
            return 1;
        }
        return 0;
    }

    /**
     * 检查支持的条码类型
     *
     * @return Boolean
     */
    public static boolean checkEANCodeType(String codeType) {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null) {
            return true;
        }
        // With no configured list, every code type is accepted. Once a list exists, codeType must
        // equal an entry exactly, including case and dashes, so an empty array rejects every type.
        String[] eanCodeType = hardwareSetting.getEANCodeType();
        if (eanCodeType == null) {
            return true;
        }
        List<String> strings = Arrays.asList(eanCodeType);
        return strings.contains(codeType);
    }

    /**
     * 获取支持条码类型
     *
     * @return 逗号分隔的条码类型
     */
    public static String getEANCodeString() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null) {
            // This fallback text only lists three types for display. In the same situation
            // checkEANCodeType accepts any code type, not just these three.
            return "EAN-13,EAN-8,DM";
        }
        String[] eanCodeType = hardwareSetting.getEANCodeType();
        if (eanCodeType == null) {
            return "EAN-13,EAN-8,DM";
        }
        // Joins entries with commas and no spaces: {"EAN-13","DM"} gives "EAN-13,DM", a single
        // entry is returned alone, and an empty array gives an empty string. A null entry is
        // appended as the text "null".
        StringBuilder eanCodeStr = new StringBuilder();
        for (int i = 0; i < eanCodeType.length; i++) {
            eanCodeStr.append(eanCodeType[i]);
            //最后一个条码字符串不加逗号
            if (i == eanCodeType.length - 1) {
                continue;
            }
            eanCodeStr.append(",");
        }
        return eanCodeStr.toString();
    }

    /**
     * 是否使用打印机
     *
     * @return true使用 false不使用
     */
    public static boolean checkPrinter() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // The printer counts as used unless a non-blank value other than "y" (any case) is stored,
        // so "n" and "no" both switch it off.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getPrinter()) || "y".equalsIgnoreCase(hardwareSetting.getPrinter())) {
            return true;
        }
        return false;
    }

    /**
     * CPU 使用率显示设置
     *
     * @return true：未配置或为 close
     */
    public static boolean checkDisplayCPUUsage() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Returns true for an absent section, a blank value or "close" in any case. Any other
        // non-blank value, such as "open", returns false.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getDisplayCPUUsage()) || "close".equalsIgnoreCase(hardwareSetting.getDisplayCPUUsage())) {
            return true;
        }
        return false;
    }

    /**
     * 用户操作时间设置
     *
     * @return 用户操作时间时长 单位秒 默认 60秒
     */
    public static long getAppUserDepositTimeLength() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null) {
            return 60;
        } else if (StringUtils.isBlank(hardwareSetting.getUserOperationDurationSetting())) {
            return 60;
        } else {
            // A non-blank value is parsed without trimming, so " 60" or "1.5" throw
            // NumberFormatException to the caller. The int from parseInt widens to long, so "90"
            // yields 90.
            String userOperationDurationSetting = hardwareSetting.getUserOperationDurationSetting();
            return Integer.parseInt(userOperationDurationSetting);
        }
    }

    /**
     * 是否不播放音频
     *
     * @return true：不播放 false：播放
     */
    public static boolean notPlayAudioFile() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // True means silent: audio plays only when a non-blank value other than "close" is stored.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getPlayAudioFile()) || "close".equalsIgnoreCase(hardwareSetting.getPlayAudioFile())) {
            return true;
        }
        return false;
    }

    /**
     * 自动播放开始的时间
     *
     * @return 默认 08:00:00
     */
    public static String getPlayAudioStartTime() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // The time text is returned exactly as stored, with no format check, so callers that parse
        // it as HH:mm:ss receive whatever was configured.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getPlayAudioStartTime())) {
            return "08:00:00";
        } else {
            return hardwareSetting.getPlayAudioStartTime();
        }
    }

    /**
     * 自动播放结束的时间
     *
     * @return 默认 20:00:00
     */
    public static String getPlayAudioEndTime() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Follows the same rule as the start time. Nothing here compares the end time against the
        // start time.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getPlayAudioEndTime())) {
            return "20:00:00";
        } else {
            return hardwareSetting.getPlayAudioEndTime();
        }
    }

    /**
     * 是否要检测门是否堵转
     *
     * @return true要检测 false不检测
     */
    public static boolean checkBlockedDoor() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Blocked-door checking defaults to on and is turned off by any non-blank value other than
        // "open".
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getCheckBlockedDoor()) || "open".equalsIgnoreCase(hardwareSetting.getCheckBlockedDoor())) {
            return true;
        }
        return false;
    }

    /**
     * 电机起始启动速度
     *
     * @return 默认 100
     */
    public Integer getStartingSpeedOfMotor() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null) {
            return 100;
        }
        // Like getSpeedAfterMotorStartup, a present section with no value returns 0 instead of 100.
        return hardwareSetting.getStartingSpeedOfMotor();
    }

    /**
     * 最大投递数量
     *
     * @return 默认 100
     */
    public static Integer getMaximumDeliveryCount() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Blank falls back to 100. Any other text must be a plain integer or parseInt throws
        // NumberFormatException, and negative values such as "-1" are returned unchanged.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getMaximumDeliveryCount())) {
            return 100;
        }
        String maximumDeliveryCountString = hardwareSetting.getMaximumDeliveryCount();
        return Integer.parseInt(maximumDeliveryCountString);
    }

    /**
     * 最大拒绝数量
     *
     * @return 默认 100
     */
    public static Integer getMaximumRejectionCount() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Uses the same parsing rule as the delivery count, applied to the rejection limit.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getMaximumRejectionCount())) {
            return 100;
        }
        String maximumRejectionCountString = hardwareSetting.getMaximumRejectionCount();
        return Integer.parseInt(maximumRejectionCountString);
    }

    /**
     * 错误信息展示时长
     *
     * @return 毫秒，默认 3秒
     */
    public static Integer getErrorMessageDisplayDuration() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // The value is configured in seconds and returned in milliseconds: "5" becomes 5000, and
        // the 3000 fallback is the 3-second default.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getErrorMessageDisplayDuration())) {
            return 3000;
        }
        String errorMessageDisplayDurationString = hardwareSetting.getErrorMessageDisplayDuration();
        int errorMessageDisplayDuration = Integer.parseInt(errorMessageDisplayDurationString);
        // This is plain int multiplication, so a configured value above 2147483 seconds wraps
        // around to a wrong result.
        return errorMessageDisplayDuration * 1000;
    }

    /**
     * 是否处理欺诈
     *
     * @return
     */
    public static boolean openFraudHandling() {
        // Ignores all configuration and returns true on every call.
        return true;
    }

    /**
     * 两仓/三仓
     *
     * @return
     */
    public static boolean haveTwoBox() {
        // Starting at 2 means that any exception while reading the box type list, such as a null
        // config or null list, still reports a two-box device.
        int size = 2;
        try {
            size = AppConfigHandler.getInstance().getDevConfigEntity().getDeviceBoxType().size();
        } catch (Exception e) {
            LogHandler.error("L88LogicHandler distance status error:" + JSON.toJSONString(e));
        }
        // A list with 2 or more entries returns true, while a list with 1 entry or an empty list
        // returns false.
        return size >= 2;
    }

    /**
     * 控制板串口
     *
     * @return
     */
    public static String getControlBoardSerialPort() {
        // Each serial-port getter returns its configured device path unchanged, or a fixed
        // /dev/ttyS path when the value is blank; the control board falls back to ttyS1.
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getControlBoardSerialPort())) {
            return "/dev/ttyS1";
        }
        return hardwareSetting.getControlBoardSerialPort();
    }

    /**
     * 扫码板串口
     *
     * @return
     */
    public static String getBarCordScanBoardSerialPort() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getBarCordScanBoardSerialPort())) {
            return "/dev/ttyS3";
        }
        return hardwareSetting.getBarCordScanBoardSerialPort();
    }

    /**
     * 第二个扫码板串口
     *
     * @return
     */
    public static String getThe2thBarCordScanBoardSerialPort() {
        // The second scanner falls back to ttyS2, while the first scanner uses ttyS3.
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getThe2thBarCordScanBoardSerialPort())) {
            return "/dev/ttyS2";
        }
        return hardwareSetting.getThe2thBarCordScanBoardSerialPort();
    }

    /**
     * 金属检测板串口
     *
     * @return
     */
    public static String getMetalDetectorBoardSerialPort() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getMetalDetectorBoardSerialPort())) {
            return "/dev/ttyS6";
        }
        return hardwareSetting.getMetalDetectorBoardSerialPort();
    }

    /**
     * 刷卡串口
     *
     * @return
     */
    public static String getPaymentTerminalBoardSerialPort() {
        // Together the five port fallbacks are ttyS1, ttyS3, ttyS2, ttyS6 and ttyS5, so no two
        // boards share a default path.
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getPaymentTerminalBoardSerialPort())) {
            return "/dev/ttyS5";
        }
        return hardwareSetting.getPaymentTerminalBoardSerialPort();
    }

    /**
     * 日志保留时长
     *
     * @return 默认：保留7天
     */
    public static Integer getLogRetentionTime() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Blank means 7 days. Configured text goes through parseInt and throws
        // NumberFormatException if it is not a plain integer.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getLogRetentionTime())) {
            return 7;
        }
        String logRetentionTimeString = hardwareSetting.getLogRetentionTime();
        return Integer.parseInt(logRetentionTimeString);
    }

    /**
     * 测距间隔
     *
     * @return 默认 10
     */
    public static Integer getRangingInterval() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Falls back to 10 when blank; otherwise the parsed number is returned with no unit
        // conversion.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getRangingInterval())) {
            return 10;
        }
        String rangingIntervalString = hardwareSetting.getRangingInterval();
        return Integer.parseInt(rangingIntervalString);
    }

    /**
     * 延迟关闭时长
     *
     * @return 默认0
     */
    public static Integer getDelayedClosingTime() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // Zero is the fallback, so an absent setting means no delay.
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getDelayedClosingTime())) {
            return 0;
        }
        String delayedClosingTimeString = hardwareSetting.getDelayedClosingTime();
        return Integer.parseInt(delayedClosingTimeString);
    }

    /**
     * 光眼检测开关
     *
     * @return 默认 false
     */
    public static boolean getOpticalEyeDetection() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getOpticalEyeDetection())) {
            return false;
        }
        String opticalEyeDetectionString = hardwareSetting.getOpticalEyeDetection();
        // Uses equals, not equalsIgnoreCase, so only lowercase "open" enables detection; "OPEN"
        // returns false, unlike the case-insensitive flags above.
        return "open".equals(opticalEyeDetectionString);
    }

    /**
     * 欺诈判定方式是否为 and
     *
     * @return 默认 true
     */
    public static boolean getFraudAssessment() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getFraudAssessment())) {
            return true;
        }
        String fraudAssessmentString = hardwareSetting.getFraudAssessment();
        // Case-sensitive like the optical eye check: blank gives true, exactly "and" gives true,
        // and "AND" or "or" give false.
        return "and".equals(fraudAssessmentString);
    }


    /**
     * 扫码器数量是否不少于两个
     *
     * @return 未配置时为 true
     */
    public static boolean getScannerNumbers() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        // A null count is treated as two or more scanners. Otherwise a count of 1 gives false, and
        // 2 or 3 give true.
        if (hardwareSetting == null || hardwareSetting.getScannerNumbers() == null) {
            return true;
        }
        Integer scannerNumbers = hardwareSetting.getScannerNumbers();
        return scannerNumbers >= 2;
    }

    /**
     * 是否使用刷卡器
     *
     * @return
     */
    public static boolean getIsSwipeCardEnabled() {
        PaymentMethodEntity paymentMethodEntity = PaymentMethodManager.getInstance().getPaymentMethodEntity();
        // The whole payment entity is serialized to JSON for the log on every call, before any
        // null check.
        LogHandler.info("[HardwareSettingHandler.getIsSwipeCardEnabled] getIsPrintingEnabled paymentMethod:" + JSON.toJSONString(paymentMethodEntity));
        if (paymentMethodEntity == null || paymentMethodEntity.getIsSwipeCardEnabled() == null || paymentMethodEntity.getIsSwipeCardEnabled().getIsSelected() == null || StringUtils.isBlank(paymentMethodEntity.getIsSwipeCardEnabled().getIsSelected())) {
            return false;
        } else {
            LogHandler.info("[HardwareSettingHandler.getIsSwipeCardEnabled] getIsPrintingEnabled paymentMethod:" + paymentMethodEntity.getIsSwipeCardEnabled().getIsSelected());
            // Only "y" in either case enables the card reader; any other non-blank value, such as
            // "yes", returns false.
            return "y".equalsIgnoreCase(paymentMethodEntity.getIsSwipeCardEnabled().getIsSelected());
        }
    }

    /**
     * 是否显示当前条码
     *
     * @return
     */
    public static boolean isDisplayBarcodeOpen() {
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getDisplayBarcode())) {
            return false;
        }
        String displayBarcodeString = hardwareSetting.getDisplayBarcode();
        // Only lowercase "open" counts, as with getOpticalEyeDetection.
        return "open".equals(displayBarcodeString);
    }

    /**
     * 是否显示当前重量
     *
     * @return
     */
    public static boolean isDisplayWeightOpen() {
        // Reads the displayWeight field with the same exact lowercase "open" rule as the barcode
        // display.
        DevConfigEntity.HardwareSetting hardwareSetting = AppConfigHandler.getInstance().getHardwareSetting();
        if (hardwareSetting == null || StringUtils.isBlank(hardwareSetting.getDisplayWeight())) {
            return false;
        }
        String displayWeightString = hardwareSetting.getDisplayWeight();
        return "open".equals(displayWeightString);
    }

    /**
     * 是否显示积分金额
     *
     * @return
     */
    public static boolean isAmountDisplayPointsOpen() {
        // Both amount-display checks read the amountDisplayType block of the whole
        // DevConfigEntity, not the HardwareSetting section. Each one checks the entity and the
        // block for null before reading the field.
        DevConfigEntity devConfigEntity = AppConfigHandler.getInstance().getDevConfigEntity();
        if (devConfigEntity == null || devConfigEntity.getAmountDisplayType() == null || StringUtils.isBlank(devConfigEntity.getAmountDisplayType().getPoints())) {
            return false;
        }
        String amountDisplayTypePoints = devConfigEntity.getAmountDisplayType().getPoints();
        return "y".equalsIgnoreCase(amountDisplayTypePoints);
    }

    /**
     * 是否显示DSR计算金额
     *
     * @return
     */
    public static boolean isAmountDisplayDSROpen() {
        DevConfigEntity devConfigEntity = AppConfigHandler.getInstance().getDevConfigEntity();
        if (devConfigEntity == null || devConfigEntity.getAmountDisplayType() == null || StringUtils.isBlank(devConfigEntity.getAmountDisplayType().getDSR())) {
            return false;
        }
        String amountDisplayTypeDSR = devConfigEntity.getAmountDisplayType().getDSR();
        // "y" in any case enables DSR display. The points and DSR flags are read independently, so
        // both can be true at once.
        return "y".equalsIgnoreCase(amountDisplayTypeDSR);
    }
}
