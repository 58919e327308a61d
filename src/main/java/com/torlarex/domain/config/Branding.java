package com.torlarex.domain.config;

/** 品牌常量。 */
public final class Branding {
    /** 公众号加载展示的 logo。 */
    public static String BRAND_LOGO = "";

    /** 客服电话。 */
    public static String SEVICE_PHONE = "";

    /**
     * The private constructor keeps this holder of static values from being instantiated.
     */
    private Branding() {
        // 工具类。
    }
}
