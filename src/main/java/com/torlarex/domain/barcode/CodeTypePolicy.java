package com.torlarex.domain.barcode;

/**
 * 条码类型策略接口，用于判断当前项目是否允许某种条码类型。
 * <p>
 * 项目可根据业务需要实现该接口以定制允许的条码类型。
 */
public interface CodeTypePolicy {
    /**
     * 判断给定的条码类型是否允许。
     *
     * @param barcodeType 原始条码类型字符串，可能为空
     * @return 如果允许返回true，否则false
     */
    boolean isCodeTypeAllowed(String barcodeType);

    /**
     * 返回项目允许的条码类型描述，仅用于日志和错误消息。
     */
    String allowedCodeTypesDescription();
}
