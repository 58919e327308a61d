/*
 * Carries only a voucher id, set once by the constructor, which accepts null.
 */
package com.torlarex.backend.api;

/** The backend's answer to a transaction. */
public final class TransactionReceipt {

    public final String voucherId;

    public TransactionReceipt(String voucherId) {
        this.voucherId = voucherId;
    }

    @Override
    public String toString() {
        return "TransactionReceipt[voucher " + voucherId + "]";
    }
}
