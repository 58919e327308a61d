/*
 * Holds one currency's counter total: a count, three Amount sums, the per-type TrxDetail list, the
 * Currency and an exponent, set once and read through getters. Nothing here checks that the sums
 * agree with the details or with count.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;
import java.util.List;

/** The total of one currency in a counter, with its detail per transaction type. */
public class Total {

    private final int count;
    private final Amount amountSum;
    private final Amount amountSumTip;
    private final Amount amountSumOther;
    private final List<TrxDetail> trxDetails;
    private final Currency currency;
    private final int exponent;

    public Total(int count, Amount amountSum, Amount amountSumTip, Amount amountSumOther, List<TrxDetail> trxDetails, Currency currency, int exponent) {
        this.count = count;
        this.amountSum = amountSum;
        this.amountSumTip = amountSumTip;
        this.amountSumOther = amountSumOther;
        // The list is kept by reference, so a caller who changes it afterwards changes what
        // getTrxDetails returns.
        this.trxDetails = trxDetails;
        this.currency = currency;
        this.exponent = exponent;
    }

    public int getCount() {
        return count;
    }

    public Amount getAmountSum() {
        return amountSum;
    }

    public Amount getAmountSumTip() {
        return amountSumTip;
    }

    public Amount getAmountSumOther() {
        return amountSumOther;
    }

    public List<TrxDetail> getTrxDetails() {
        return trxDetails;
    }

    public Currency getCurrency() {
        return currency;
    }

    public int getExponent() {
        return exponent;
    }

}
