/*
 * Holds one snapshot of kiosk configuration as plain mutable beans: a top-level record with a
 * version string and a Long named lupdDttm, plus three nested groups for recycling limits, machine
 * timing, speeds and feature flags, and basic kiosk identity. Each group is a static nested class,
 * so it can be created, filled and attached through a setter independently of the others. No
 * method computes, validates or copies anything; each getter returns exactly what its setter last
 * stored, and every field that was never set reads as null.
 */
package com.caltevex.velrabex.entity;

public class ConfigEntity {

    /**
     * The groups are held by reference: the getters hand back the very object that was set, so
     * changing a field on a returned group changes this entity too, and two entities given the
     * same group instance share every later change.
     */
    private RecycleConfig recycleConfig;
    private SystemConfig systemConfig;
    private String version;
    /**
     * Boxed Long rather than long, so an entity where it was never set reports null instead of 0;
     * unboxing it into a long without a check throws NullPointerException.
     */
    private Long lupdDttm;
    private BasicInfoDTO basicInfo;

    /**
     * No constructor is declared, so the implicit no-argument one leaves all three groups null;
     * reading a setting such as getSystemConfig().getTheme() on a fresh entity throws
     * NullPointerException before the field is reached.
     */
    public RecycleConfig getRecycleConfig() {
        return recycleConfig;
    }

    /**
     * Null is accepted and simply clears the group; no copy is taken, so the caller keeps a live
     * handle on the stored object.
     */
    public void setRecycleConfig(RecycleConfig recycleConfig) {
        this.recycleConfig = recycleConfig;
    }

    public SystemConfig getSystemConfig() {
        return systemConfig;
    }

    public void setSystemConfig(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Long getLupdDttm() {
        return lupdDttm;
    }

    public void setLupdDttm(Long lupdDttm) {
        this.lupdDttm = lupdDttm;
    }

    public BasicInfoDTO getBasicInfo() {
        return basicInfo;
    }

    public void setBasicInfo(BasicInfoDTO basicInfo) {
        this.basicInfo = basicInfo;
    }

    /**
     * Two boxed Integers with no defaults or bounds: a type code that is not checked against any
     * list here, and a per-pass maximum that is stored even when 0, negative or null, so callers
     * enforcing a cap must handle those cases themselves.
     */
    public static class RecycleConfig {
        /**
         * 回收类型
         */
        private Integer type;

        /**
         * 一次回收最大数量
         */
        private Integer maxQty;

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public Integer getMaxQty() {
            return maxQty;
        }

        public void setMaxQty(Integer maxQty) {
            this.maxQty = maxQty;
        }
    }

    /**
     * Flat set of timing, speed, tolerance, flag and endpoint settings. Units live only in each
     * name's suffix (Sec, Ms, Min) or its doc; nothing here converts between them, so a Ms value
     * passed where seconds are expected is off by a factor of 1000, e.g. 3000 ms read as 3000 s.
     * Every field is a wrapper type, so an unset value is null and auto-unboxing it into int,
     * double or boolean throws NullPointerException.
     */
    public static class SystemConfig {
        /**
         * 机器处于闲时无操作返回主页的秒数
         */
        private Integer homeToIdleTimeoutSec;
        /**
         * 碳钱包服务器地址
         */
        private String carbonWalletUrl;
        /**
         * 登录页非会员的二维码 倒计时
         */
        private Integer nonMemberCountdownSec;
        /**
         * 扫二维码后自动关闭的秒数
         */
        private Integer entranceTimeoutSec;
        /**
         * 会员登录二维码倒计时
         */
        private Integer memberCountdownSec;
        /**
         * 手机入口二维码倒计时
         */
        private Integer phoneEntryCountdownSec;
        /**
         * 检查用户是否是会员的超时时间
         */
        private Integer checkMemberTimeoutSec;
        /**
         * 检测八达通卡超时时间
         */
        private Integer octopusCardDetectedTimeoutSec;
        /**
         * 传送带称重检测重量（克）
         */
        private Integer beltWgtCheckingGram;
        /**
         * 传送带称重检测的误差率
         */
        private Double beltWgtToleranceRate;
        /**
         * 传送带回退超时时间（秒）
         */
        private Integer beltReturnTimeoutSec;
        /**
         * 传送带回退速度
         */
        private Integer beltReturnSpeed;

        /**
         * Millisecond suffix like objectDetectedTimeoutMs, while most neighbouring timeouts count
         * seconds; keep the unit in mind when handing it to a seconds-based timer.
         */
        private Integer binCheckBinInfoTimeoutMs;
        /**
         * 直接读取传感器状态的检测时间
         */
        private Integer objectDetectedTimeoutMs;
        /**
         * 机器主题色
         */
        private String theme;
        /**
         * 释放电磁铁时的倒计时
         */
        private Integer solenoidReleaseCountDownSec;
        /**
         * 碳钱包密钥
         */
        private String carbonWalletKey;
        /**
         * 内部二维码扫描结束位置
         */
        private Integer insideQrDetectPositionEnd;
        /**
         * 增值页面倒计时秒数
         */
        private Integer addValueCountdownSec;
        /**
         * 完成回收超时时间
         */
        private Integer completeRecycleTimeOut;
        /**
         * 落料推杆向下移动超时时间（秒）
         */
        private Integer dropActuatorGoDownwardTimeoutSec;
        /**
         * 传送带前进速度
         */
        private Integer beltEntrySpeed;
        /**
         * 八达通收据页面倒计时
         */
        private Integer octReceiptCountdownSec;
        /**
         * 碳钱包页面倒计时
         */
        private Integer carbonWalletCountdownSec;
        /**
         * 后门超时时间（毫秒）
         */
        private Integer rearGateTimeoutMs;
        /**
         * 检测前门超时时间
         */
        private Integer frontGateTimeoutMs;
        /**
         * 健康检查客户端超时时间
         */
        private Integer healthCheckClientTimeOut;
        /**
         * 水泵动作持续时间（秒）
         */
        private Integer pumpActionDurationSec;
        /**
         * 水泵动作重复间隔（分钟）
         */
        private Integer pumpActionRecurringIntervalMin;
        /**
         * 内部二维码扫描时长
         */
        private Integer insideQrDetectTimeMs;
        /**
         * 内部二维码扫描开始位置
         */
        private Integer insideQrDetectPositionStart;
        /**
         * 内部二维码扫描时的传送带速度
         */
        private Integer insideQrDetectBeltSpeed;
        /**
         * 操作指引页面倒计时秒数
         */
        private Integer instructionCountdownSec;
        /**
         * thankYou页面的倒计时秒数
         */
        private Integer thankYouPageCountdownSec;
        /**
         * 是否启用碳钱包
         */
        private Boolean carbonWalletEnable;
        /**
         * 是否启用振动马达动作
         */
        private Boolean vibrationMotorActionEnable;
        /**
         * 振动马达动作次数
         */
        private Integer vibrationMotorActionCount;
        /**
         * 碳钱包活动ID
         */
        private Integer carbonWalletCampaign;
        /**
         * 八达通页面返回倒计时
         */
        private Integer octGoBackCountdownSec;
        /**
         * cam的容错率
         */
        private Double camSizeToleranceRate;
        /**
         * 是否启用截图
         */
        private Boolean enableScreenshot;
        /**
         * 是否启用电子优惠券请求
         */
        private Boolean enableEVoucherRequest;
        /**
         * 检查回收箱是否已满的轮询间隔时间
         */
        private Integer binCheckBinFullIntervalMs;
        /**
         * 回收汇总页面倒计时秒数
         */
        private Integer recycleSummaryCountdownSec;

        /**
         * 取消回收倒计时秒数
         */
        private Integer cancelRecycleCountdownSec;
        /**
         * 确认取消页面倒计时秒数
         */
        private Integer confirmCancelCountdownSec;
        /**
         * 出货电机回退超时
         */
        private Integer dropActuatorMoveBackToTopTimeoutSec;

        /**
         * Undocumented String stored next to the other carbon-wallet settings; it is kept and
         * returned unchanged, with no format or length check.
         */
        private String carbonWalletDetailCode;

        /**
         * Boolean getters use the get prefix, not is: standard JavaBean introspection recognises
         * isX only for primitive boolean, so for a boxed Boolean renaming this to
         * isVibrationMotorActionEnable would hide the property from bean-based tools.
         */
        public Boolean getVibrationMotorActionEnable() {
            return vibrationMotorActionEnable;
        }

        public void setVibrationMotorActionEnable(Boolean vibrationMotorActionEnable) {
            this.vibrationMotorActionEnable = vibrationMotorActionEnable;
        }

        /**
         * Kept independently of the enable flag: a count is stored and returned even when
         * vibrationMotorActionEnable is false or null, so readers must check the flag themselves
         * before acting on it.
         */
        public Integer getVibrationMotorActionCount() {
            return vibrationMotorActionCount;
        }

        public void setVibrationMotorActionCount(Integer vibrationMotorActionCount) {
            this.vibrationMotorActionCount = vibrationMotorActionCount;
        }

        /**
         * A null flag is neither true nor false; Boolean.TRUE.equals(getEnableScreenshot()) treats
         * unset as off without unboxing, while if (getEnableScreenshot()) throws on null.
         */
        public Boolean getEnableScreenshot() {
            return enableScreenshot;
        }

        public void setEnableScreenshot(Boolean enableScreenshot) {
            this.enableScreenshot = enableScreenshot;
        }

        public Boolean getEnableEVoucherRequest() {
            return enableEVoucherRequest;
        }

        public void setEnableEVoucherRequest(Boolean enableEVoucherRequest) {
            this.enableEVoucherRequest = enableEVoucherRequest;
        }


        /**
         * Separate from dropActuatorGoDownwardTimeoutSec, so the upward and downward moves can
         * carry different limits; changing one leaves the other untouched.
         */
        public Integer getDropActuatorMoveBackToTopTimeoutSec() {
            return dropActuatorMoveBackToTopTimeoutSec;
        }

        public void setDropActuatorMoveBackToTopTimeoutSec(Integer dropActuatorMoveBackToTopTimeoutSec) {
            this.dropActuatorMoveBackToTopTimeoutSec = dropActuatorMoveBackToTopTimeoutSec;
        }

        /**
         * The confirm-cancel and cancel-recycle countdowns are distinct fields with no link
         * between them; setting one never changes the other.
         */
        public Integer getConfirmCancelCountdownSec() {
            return confirmCancelCountdownSec;
        }

        public void setConfirmCancelCountdownSec(Integer confirmCancelCountdownSec) {
            this.confirmCancelCountdownSec = confirmCancelCountdownSec;
        }

        public Integer getCancelRecycleCountdownSec() {
            return cancelRecycleCountdownSec;
        }

        public void setCancelRecycleCountdownSec(Integer cancelRecycleCountdownSec) {
            this.cancelRecycleCountdownSec = cancelRecycleCountdownSec;
        }

        public Integer getRecycleSummaryCountdownSec() {
            return recycleSummaryCountdownSec;
        }

        public void setRecycleSummaryCountdownSec(Integer recycleSummaryCountdownSec) {
            this.recycleSummaryCountdownSec = recycleSummaryCountdownSec;
        }

        /**
         * An interval rather than a timeout; the value, including 0 or null, is passed on as
         * stored, so a polling loop built on it must guard against a zero or missing interval
         * itself.
         */
        public Integer getBinCheckBinFullIntervalMs() {
            return binCheckBinFullIntervalMs;
        }

        public void setBinCheckBinFullIntervalMs(Integer binCheckBinFullIntervalMs) {
            this.binCheckBinFullIntervalMs = binCheckBinFullIntervalMs;
        }

        /**
         * Held as a String rather than java.net.URL or URI, so no syntax check happens when it is
         * set; a malformed address surfaces only where it is parsed.
         */
        public String getCarbonWalletUrl() {
            return carbonWalletUrl;
        }

        public void setCarbonWalletUrl(String carbonWalletUrl) {
            this.carbonWalletUrl = carbonWalletUrl;
        }

        /**
         * Non-member and member countdowns (memberCountdownSec) are separate values, so the two
         * login paths can time out differently.
         */
        public Integer getNonMemberCountdownSec() {
            return nonMemberCountdownSec;
        }

        public void setNonMemberCountdownSec(Integer nonMemberCountdownSec) {
            this.nonMemberCountdownSec = nonMemberCountdownSec;
        }

        /**
         * Stored as a bare Double with no range; whether 0.05 or 5 stands for five percent is not
         * fixed in this class, so keep the scale the existing values already use.
         * beltWgtToleranceRate follows the same rule.
         */
        public Double getCamSizeToleranceRate() {
            return camSizeToleranceRate;
        }

        public void setCamSizeToleranceRate(Double camSizeToleranceRate) {
            this.camSizeToleranceRate = camSizeToleranceRate;
        }

        public Integer getOctGoBackCountdownSec() {
            return octGoBackCountdownSec;
        }

        public void setOctGoBackCountdownSec(Integer octGoBackCountdownSec) {
            this.octGoBackCountdownSec = octGoBackCountdownSec;
        }

        /**
         * A boxed Integer ID: compare it with equals, not ==, since Integer caching only
         * guarantees shared instances for -128 to 127, so two equal IDs of 1000 can fail an ==
         * test.
         */
        public Integer getCarbonWalletCampaign() {
            return carbonWalletCampaign;
        }

        public void setCarbonWalletCampaign(Integer carbonWalletCampaign) {
            this.carbonWalletCampaign = carbonWalletCampaign;
        }

        public Integer getOctopusCardDetectedTimeoutSec() {
            return octopusCardDetectedTimeoutSec;
        }

        public void setOctopusCardDetectedTimeoutSec(Integer octopusCardDetectedTimeoutSec) {
            this.octopusCardDetectedTimeoutSec = octopusCardDetectedTimeoutSec;
        }

        public Integer getThankYouPageCountdownSec() {
            return thankYouPageCountdownSec;
        }

        public void setThankYouPageCountdownSec(Integer thankYouPageCountdownSec) {
            this.thankYouPageCountdownSec = thankYouPageCountdownSec;
        }

        public Integer getInstructionCountdownSec() {
            return instructionCountdownSec;
        }

        public void setInstructionCountdownSec(Integer instructionCountdownSec) {
            this.instructionCountdownSec = instructionCountdownSec;
        }

        /**
         * The carbon-wallet flag, URL, key, campaign, detail code and countdown are stored
         * independently; turning the flag off clears none of them.
         */
        public Boolean getCarbonWalletEnable() {
            return carbonWalletEnable;
        }

        public void setCarbonWalletEnable(Boolean carbonWalletEnable) {
            this.carbonWalletEnable = carbonWalletEnable;
        }

        /**
         * Carries no Sec, Ms or Min suffix, and neither does completeRecycleTimeOut, so the unit
         * is not fixed by this class.
         */
        public Integer getHealthCheckClientTimeOut() {
            return healthCheckClientTimeOut;
        }

        public void setHealthCheckClientTimeOut(Integer healthCheckClientTimeOut) {
            this.healthCheckClientTimeOut = healthCheckClientTimeOut;
        }

        /**
         * Belt speed, start and end positions and scan time for the inside QR scan are four
         * independent values; nothing here requires start to stay below end, so any ordering holds
         * only if whoever sets them keeps it.
         */
        public Integer getInsideQrDetectBeltSpeed() {
            return insideQrDetectBeltSpeed;
        }

        public void setInsideQrDetectBeltSpeed(Integer insideQrDetectBeltSpeed) {
            this.insideQrDetectBeltSpeed = insideQrDetectBeltSpeed;
        }

        public Integer getInsideQrDetectPositionStart() {
            return insideQrDetectPositionStart;
        }

        public void setInsideQrDetectPositionStart(Integer insideQrDetectPositionStart) {
            this.insideQrDetectPositionStart = insideQrDetectPositionStart;
        }

        public Integer getInsideQrDetectTimeMs() {
            return insideQrDetectTimeMs;
        }

        public void setInsideQrDetectTimeMs(Integer insideQrDetectTimeMs) {
            this.insideQrDetectTimeMs = insideQrDetectTimeMs;
        }

        /**
         * The interval is in minutes while pumpActionDurationSec is in seconds; convert before
         * comparing, e.g. an interval of 30 is 1800 seconds against a duration of 10.
         */
        public Integer getPumpActionRecurringIntervalMin() {
            return pumpActionRecurringIntervalMin;
        }

        public void setPumpActionRecurringIntervalMin(Integer pumpActionRecurringIntervalMin) {
            this.pumpActionRecurringIntervalMin = pumpActionRecurringIntervalMin;
        }

        public Integer getCarbonWalletCountdownSec() {
            return carbonWalletCountdownSec;
        }

        public void setCarbonWalletCountdownSec(Integer carbonWalletCountdownSec) {
            this.carbonWalletCountdownSec = carbonWalletCountdownSec;
        }

        /**
         * Front and rear gate timeouts are millisecond values, unlike the many second-based
         * timeouts in this class.
         */
        public Integer getFrontGateTimeoutMs() {
            return frontGateTimeoutMs;
        }

        public void setFrontGateTimeoutMs(Integer frontGateTimeoutMs) {
            this.frontGateTimeoutMs = frontGateTimeoutMs;
        }

        public Integer getRearGateTimeoutMs() {
            return rearGateTimeoutMs;
        }

        public void setRearGateTimeoutMs(Integer rearGateTimeoutMs) {
            this.rearGateTimeoutMs = rearGateTimeoutMs;
        }

        public Integer getHomeToIdleTimeoutSec() {
            return homeToIdleTimeoutSec;
        }

        public void setHomeToIdleTimeoutSec(Integer homeToIdleTimeoutSec) {
            this.homeToIdleTimeoutSec = homeToIdleTimeoutSec;
        }

        /**
         * Paired with beltReturnSpeed, while beltEntrySpeed holds the forward speed; speeds are
         * bare Integers whose scale is not defined here.
         */
        public Integer getBeltReturnTimeoutSec() {
            return beltReturnTimeoutSec;
        }

        public void setBeltReturnTimeoutSec(Integer beltReturnTimeoutSec) {
            this.beltReturnTimeoutSec = beltReturnTimeoutSec;
        }

        public Integer getOctReceiptCountdownSec() {
            return octReceiptCountdownSec;
        }

        public void setOctReceiptCountdownSec(Integer octReceiptCountdownSec) {
            this.octReceiptCountdownSec = octReceiptCountdownSec;
        }

        public Integer getPumpActionDurationSec() {
            return pumpActionDurationSec;
        }

        public void setPumpActionDurationSec(Integer pumpActionDurationSec) {
            this.pumpActionDurationSec = pumpActionDurationSec;
        }

        public Integer getDropActuatorGoDownwardTimeoutSec() {
            return dropActuatorGoDownwardTimeoutSec;
        }

        public void setDropActuatorGoDownwardTimeoutSec(Integer dropActuatorGoDownwardTimeoutSec) {
            this.dropActuatorGoDownwardTimeoutSec = dropActuatorGoDownwardTimeoutSec;
        }

        public Integer getAddValueCountdownSec() {
            return addValueCountdownSec;
        }

        public void setAddValueCountdownSec(Integer addValueCountdownSec) {
            this.addValueCountdownSec = addValueCountdownSec;
        }

        public Integer getCompleteRecycleTimeOut() {
            return completeRecycleTimeOut;
        }

        public void setCompleteRecycleTimeOut(Integer completeRecycleTimeOut) {
            this.completeRecycleTimeOut = completeRecycleTimeOut;
        }

        /**
         * An ordinary String field like the rest; SystemConfig declares no toString, so printing
         * one shows only the default class name and hash, not this value.
         */
        public String getCarbonWalletKey() {
            return carbonWalletKey;
        }

        public void setCarbonWalletKey(String carbonWalletKey) {
            this.carbonWalletKey = carbonWalletKey;
        }

        public Integer getInsideQrDetectPositionEnd() {
            return insideQrDetectPositionEnd;
        }

        public void setInsideQrDetectPositionEnd(Integer insideQrDetectPositionEnd) {
            this.insideQrDetectPositionEnd = insideQrDetectPositionEnd;
        }

        public Integer getEntranceTimeoutSec() {
            return entranceTimeoutSec;
        }

        public void setEntranceTimeoutSec(Integer entranceTimeoutSec) {
            this.entranceTimeoutSec = entranceTimeoutSec;
        }

        public Integer getBeltEntrySpeed() {
            return beltEntrySpeed;
        }

        public void setBeltEntrySpeed(Integer beltEntrySpeed) {
            this.beltEntrySpeed = beltEntrySpeed;
        }

        /**
         * The gram value and beltWgtToleranceRate are stored separately and never combined here;
         * any allowed range derived from them is computed by the caller.
         */
        public Integer getBeltWgtCheckingGram() {
            return beltWgtCheckingGram;
        }

        public void setBeltWgtCheckingGram(Integer beltWgtCheckingGram) {
            this.beltWgtCheckingGram = beltWgtCheckingGram;
        }

        public Double getBeltWgtToleranceRate() {
            return beltWgtToleranceRate;
        }

        public void setBeltWgtToleranceRate(Double beltWgtToleranceRate) {
            this.beltWgtToleranceRate = beltWgtToleranceRate;
        }

        public Integer getBinCheckBinInfoTimeoutMs() {
            return binCheckBinInfoTimeoutMs;
        }

        public void setBinCheckBinInfoTimeoutMs(Integer binCheckBinInfoTimeoutMs) {
            this.binCheckBinInfoTimeoutMs = binCheckBinInfoTimeoutMs;
        }

        public Integer getObjectDetectedTimeoutMs() {
            return objectDetectedTimeoutMs;
        }

        public void setObjectDetectedTimeoutMs(Integer objectDetectedTimeoutMs) {
            this.objectDetectedTimeoutMs = objectDetectedTimeoutMs;
        }

        public String getTheme() {
            return theme;
        }

        public void setTheme(String theme) {
            this.theme = theme;
        }

        /**
         * Spelled CountDown, unlike the Countdown fields elsewhere; bean introspection takes the
         * property name solenoidReleaseCountDownSec from these accessors, so renaming them changes
         * that key.
         */
        public Integer getSolenoidReleaseCountDownSec() {
            return solenoidReleaseCountDownSec;
        }

        public void setSolenoidReleaseCountDownSec(Integer solenoidReleaseCountDownSec) {
            this.solenoidReleaseCountDownSec = solenoidReleaseCountDownSec;
        }

        public Integer getMemberCountdownSec() {
            return memberCountdownSec;
        }

        public void setMemberCountdownSec(Integer memberCountdownSec) {
            this.memberCountdownSec = memberCountdownSec;
        }

        public Integer getPhoneEntryCountdownSec() {
            return phoneEntryCountdownSec;
        }

        public void setPhoneEntryCountdownSec(Integer phoneEntryCountdownSec) {
            this.phoneEntryCountdownSec = phoneEntryCountdownSec;
        }

        public Integer getCheckMemberTimeoutSec() {
            return checkMemberTimeoutSec;
        }

        public void setCheckMemberTimeoutSec(Integer checkMemberTimeoutSec) {
            this.checkMemberTimeoutSec = checkMemberTimeoutSec;
        }

        public Integer getBeltReturnSpeed() {
            return beltReturnSpeed;
        }

        public void setBeltReturnSpeed(Integer beltReturnSpeed) {
            this.beltReturnSpeed = beltReturnSpeed;
        }

        public String getCarbonWalletDetailCode() {
            return carbonWalletDetailCode;
        }

        public void setCarbonWalletDetailCode(String carbonWalletDetailCode) {
            this.carbonWalletDetailCode = carbonWalletDetailCode;
        }
    }

    /**
     * Kiosk identity and operating details, all Strings with no defaults, so each reads null until
     * set and none is parsed or checked.
     */
    public static class BasicInfoDTO {
        /**
         * 机器模式
         */
        private String mode;
        /**
         * Kept as a String, so leading zeros and non-digit characters survive as given.
         */
        private String kioskNo;
        /**
         * Both operating-time bounds are free-form Strings; comparing them with compareTo is
         * lexical, and a From later than To is stored as is.
         */
        private String operationTimeFrom;
        private String operationTimeTo;
        /**
         * 机器中使用的默认语言
         */
        private String defaultLang;
        /**
         * 热线号码
         */
        private String hotline;

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getKioskNo() {
            return kioskNo;
        }

        public void setKioskNo(String kioskNo) {
            this.kioskNo = kioskNo;
        }

        public String getOperationTimeTo() {
            return operationTimeTo;
        }

        public void setOperationTimeTo(String operationTimeTo) {
            this.operationTimeTo = operationTimeTo;
        }

        public String getHotline() {
            return hotline;
        }

        public void setHotline(String hotline) {
            this.hotline = hotline;
        }

        public String getOperationTimeFrom() {
            return operationTimeFrom;
        }

        public void setOperationTimeFrom(String operationTimeFrom) {
            this.operationTimeFrom = operationTimeFrom;
        }

        public String getDefaultLang() {
            return defaultLang;
        }

        public void setDefaultLang(String defaultLang) {
            this.defaultLang = defaultLang;
        }
    }
}
