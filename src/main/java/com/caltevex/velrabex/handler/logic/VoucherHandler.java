/*
 * Empty class whose only member is a no-argument constructor; it holds no state.
 */
package com.caltevex.velrabex.handler.logic;

/**
 * 凭证
 */
public class VoucherHandler {

    public VoucherHandler() {
    }
}
