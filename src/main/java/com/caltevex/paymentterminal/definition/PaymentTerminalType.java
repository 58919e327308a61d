/*
 * Lists the payment terminal kinds that the build configuration can select, together with a
 * lenient lookup by name.
 */
package com.caltevex.paymentterminal.definition;

/**
 * 支付终端类型，由构建配置 {@code BuildConfig.paymentTerminalType} 指定。
 */
public enum PaymentTerminalType {
    /** 奥地利 Payone Self 2000（SIXml） */
    ATSELF2000,
    /** 新加坡 EDC（PAX，USB） */
    SINGAPOREEDC,
    /** PayLah（后台 HTTP） */
    PAYLAH,
    /** 波兰终端（payterm4j，TCP） */
    PLPRIMOPARTNER,
    /** 无支付终端 */
    DISABLED;

    /**
     * 按名称（不区分大小写、忽略首尾空白）取类型；名称为空或未知时返回 null。
     */
    public static PaymentTerminalType fromString(String name) {
        if (name == null) {
            return null;
        }
        for (PaymentTerminalType type : values()) {
            // Example: " paylah " is trimmed and matched without regard to case, giving PAYLAH.
            // Any other unmatched text gives null.
            if (type.name().equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return null;
    }
}
