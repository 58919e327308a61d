package com.torlarex.velrabex.events;

/**
 * How a payout should be settled.
 */
public enum PayoutKind {
    /**
     * Settlement choices for PayoutRequested.kind.
     */
    VOUCHER,
    DONATION,
    CARD,
    PAYMENT
}
