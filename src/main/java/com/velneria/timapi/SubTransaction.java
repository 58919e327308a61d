/*
 * Holds one part of a combined transaction: an Amount, a TransactionType, and rate with
 * rateExponent as nullable Longs, all fixed at construction; nothing here relates rate to the
 * amount or checks any value.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.TransactionType;

/** One sub-transaction of a combined transaction. */
public class SubTransaction {

    private final Amount amount;
    private final TransactionType function;
    private final Long rate;
    private final Long rateExponent;

    public SubTransaction(Amount amount, TransactionType function, Long rate, Long rateExponent) {
        this.amount = amount;
        this.function = function;
        this.rate = rate;
        this.rateExponent = rateExponent;
    }

    public Amount getAmount() {
        return amount;
    }

    public TransactionType getFunction() {
        return function;
    }

    public Long getRate() {
        return rate;
    }

    public Long getRateExponent() {
        return rateExponent;
    }

}
