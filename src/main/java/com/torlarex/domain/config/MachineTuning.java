package com.torlarex.domain.config;

/** 机器阈值、AI 参数与业务参数。 */
public final class MachineTuning {
    /** 发送间隔（毫秒）。 */
    public static long SEND_INTERVAL_MS = 5000L;
    /** AI 检测高度阈值。 */
    public static volatile Double aiHeightRatio = 0.2475d;
    /** AI 检测宽度阈值。 */
    public static volatile Double aiWidthRatio = 0.3427d;
    /** 重量校正 */
    public static volatile Integer weightCorrection = 0;

    /** 电子券最大容量 */
    public static volatile Integer maxVoucherContainer = 100;

    /** 条码箱最大容量 */
    public static volatile Integer maxBarcodeContainer = 100;

    /** 拒收箱最大容量 */
    public static volatile Integer maxRejectedContainer = 100;

    /** 攻击最大次数 */
    public static volatile Integer maxFraudAttempts = 100; // 攻击最大次数

    /**
     * 业务显示。 0-默认 1-只有回收 2-只有兑换
     */
    public static int BUSINESS_DISPLAY = 0;

    /**
     * The private constructor keeps this holder of tunable static values from being instantiated.
     */
    private MachineTuning() {
        // 工具类。
    }
}
