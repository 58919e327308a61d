/*
 * Value object for one line of a total: a flag, a transaction type, a count, three amount sums,
 * one text value and two optional numbers. Every field is final and set only by the constructor,
 * which stores its arguments without checks, so null amounts or a negative count pass through
 * unchanged to the getters.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.TransactionType;

/** The count and sums of one transaction type in a total. */
public class TrxDetail {

    private final boolean dccFlag;
    private final TransactionType transactionType;
    private final int count;
    private final Amount amountSum;
    private final Amount amountSumTip;
    private final Amount amountSumOther;
    private final String aid;
    /**
     * Boxed Long so that null can stand for an absent value; callers of getMarkup must check for
     * null before unboxing.
     */
    private final Long markup;
    /**
     * Nullable like markup, and nothing here ties the two together, so one may be null while the
     * other is set.
     */
    private final Long markupExponent;

    public TrxDetail(boolean dccFlag, TransactionType transactionType, int count, Amount amountSum, Amount amountSumTip, Amount amountSumOther, String aid, Long markup, Long markupExponent) {
        this.dccFlag = dccFlag;
        this.transactionType = transactionType;
        this.count = count;
        this.amountSum = amountSum;
        this.amountSumTip = amountSumTip;
        this.amountSumOther = amountSumOther;
        this.aid = aid;
        this.markup = markup;
        this.markupExponent = markupExponent;
    }

    public boolean getDccFlag() {
        return dccFlag;
    }

    public TransactionType getTransactionType() {
        return transactionType;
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

    public String getAid() {
        return aid;
    }

    public Long getMarkup() {
        return markup;
    }

    public Long getMarkupExponent() {
        return markupExponent;
    }

}
