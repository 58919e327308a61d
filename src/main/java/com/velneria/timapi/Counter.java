package com.velneria.timapi;

import com.velneria.timapi.constants.CardProductType;
import com.velneria.timapi.constants.PaymentProtocol;

import java.util.Collections;
import java.util.List;

/**
 * Statistical data about one payment transaction type.
 */
public class Counter {

    /**
     * The brand name of the payment card product.
     */
    private final String brandName;

    /**
     * The technical representation of how to handle transactions for this counter entry.
     */
    private final PaymentProtocol paymentProtocol;

    /**
     * The card product type of the payment card product.
     */
    private final CardProductType cardProductType;

    /**
     * The acquirer id.
     */
    private final long acqId;

    /**
     * The number of transactions included in the totals.
     */
    private final int count;

    /**
     * The number of transactions included in the totals that involved Dynamic Currency Conversion
     * (=payment in foreign currency)
     */
    private final int countDcc;

    /**
     * The number of transactions included in the totals that involved a foreign payment card.
     */
    private final int countForeign;

    /**
     * A collection of Total objects, each of which represents the total value of the statistical
     * data for a specific Direction_t per currency. E.g. if the POS terminal processed both CHF and
     * EUR credit transactions but no debit for one specific card product then there would be two
     * Total objects in this collection.
     */
    private final List<Total> totals;

    /**
     * Instantiates a new Counter.
     *
     * @param brandName       the brand name
     * @param paymentProtocol technical representation of how to handle transactions for this
     *                        counter entry
     * @param cardProductType the card product type
     * @param acqId           acquirer id
     * @param count           number of transactions included in the totals
     * @param countDcc        number of DCC transactions included in the totals
     * @param countForeign    number of foreign payment card transactions included in the totals
     * @param totals          a collection of Total objects
     */
    public Counter(String brandName, PaymentProtocol paymentProtocol, CardProductType cardProductType, long acqId,
                   int count, int countDcc, int countForeign, List<Total> totals) {
        this.brandName = brandName;
        this.paymentProtocol = paymentProtocol;
        this.cardProductType = cardProductType;
        this.acqId = acqId;
        this.count = count;
        this.countDcc = countDcc;
        this.countForeign = countForeign;
        // The list is wrapped, not copied, so later changes to the caller's list still show
        // through getTotals(). A null list throws NullPointerException.
        this.totals = Collections.unmodifiableList(totals);
    }

    public String getBrandName() {
        return brandName;
    }

    public PaymentProtocol getPaymentProtocol() {
        return paymentProtocol;
    }

    public CardProductType getCardProductType() {
        return cardProductType;
    }

    public long getAcqId() {
        return acqId;
    }

    public int getCount() {
        return count;
    }

    public int getCountDcc() {
        return countDcc;
    }

    public int getCountForeign() {
        return countForeign;
    }

    public List<Total> getTotals() {
        return totals;
    }

    @Override
    public String toString() {
        // The output uses the canonical class name, which is null for anonymous or local
        // subclasses.
        return getClass().getCanonicalName() +
                "(brandName='" + brandName + "'" +
                " paymentProtocol=" + paymentProtocol +
                " cardProductType=" + cardProductType +
                " acqId=" + acqId +
                " count=" + count +
                " countDcc=" + countDcc +
                " countForeign=" + countForeign +
                " totals=" + totals +
                ")";
    }
}
