/*
 * Stands in for a real terminal in builds with no payment device. Every lifecycle and command
 * method does nothing, isConnected always reports false, and the voucher and trace-number getters
 * return empty strings. One shared instance is created lazily through a holder class the first
 * time getInstance is called.
 */
package com.caltevex.paymentterminal.impl;

import androidx.activity.ComponentActivity;

import com.caltevex.paymentterminal.definition.IPaymentTerminal;

import java.io.IOException;

/**
 * 无终端构建：{@link IPaymentTerminal} 的空实现。
 */
public class DisabledPaymentTerminal implements IPaymentTerminal {

    private static final class HandlerHolder {
        static final DisabledPaymentTerminal instance = new DisabledPaymentTerminal();
    }

    public static DisabledPaymentTerminal getInstance() {
        return HandlerHolder.instance;
    }

    @Override
    public void onCreate(ComponentActivity activity) throws IOException {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void connectDevice() {
    }

    @Override
    public void init(long timeoutMillis) {
    }

    @Override
    public void doCredit(int paymentTotalAmount) {
    }

    @Override
    public void paymentValidate(String data) {
    }

    @Override
    public void resetTerminal() {
    }

    @Override
    public void queryOrder(String traceNo) {
    }

    @Override
    public void startDailyClose() {
    }

    @Override
    public String getVoucherContent() {
        // Returns an empty string rather than null, so callers can use the result without a null
        // check.
        return "";
    }

    @Override
    public String getLastTraceNumber() {
        return "";
    }

}
