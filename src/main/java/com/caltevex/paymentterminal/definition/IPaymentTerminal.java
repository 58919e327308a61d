package com.caltevex.paymentterminal.definition;

import androidx.activity.ComponentActivity;

import java.io.IOException;

/**
 * 支付终端抽象接口。具体实现见 {@link com.caltevex.paymentterminal.impl}。
 */
public interface IPaymentTerminal {

    /**
     * 宿主 {@link androidx.activity.ComponentActivity} 创建时调用
     *
     * @param activity activity
     * @throws IOException 初始化失败
     */
    void onCreate(ComponentActivity activity) throws IOException;

    /**
     * 宿主 {@link androidx.activity.ComponentActivity} 销毁时调用
     */
    void onDestroy();

    /**
     * 设备是否连接成功
     *
     * @return true连接成功，否则false
     */
    boolean isConnected();

    /**
     * 连接支付设备
     */
    void connectDevice();

    /**
     * 在指定毫秒内反复尝试连接，直至成功或超时。
     *
     * @param timeoutMillis 超时时间（毫秒）
     */
    void init(long timeoutMillis);

    /**
     * 发起支付
     *
     * @param amountCent 支付金额(分)
     */
    void doCredit(int amountCent);

    /**
     * 支付验证
     *
     * @param data 支付数据
     */
    void paymentValidate(String data);

    /**
     * 重置支付终端
     */
    void resetTerminal();

    /**
     * 查询支付订单
     *
     * @param traceNo 流水号
     */
    void queryOrder(String traceNo);

    /**
     * 支付终端日结
     */
    void startDailyClose();

    /**
     * 获取凭证内容
     *
     * @return 凭证内容
     */
    String getVoucherContent();

    /**
     * 获取最后一次交易流水号
     */
    String getLastTraceNumber();
}
