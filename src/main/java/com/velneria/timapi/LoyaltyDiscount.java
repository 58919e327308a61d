/*
 * An immutable loyalty discount with its amount in minor units as a long, its currency and
 * exponent, and a text description.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;

/** A loyalty discount: its amount in minor units and its description. */
public class LoyaltyDiscount {

    private final long amount;
    private final Currency currency;
    private final int exponent;
    private final String discountDescription;

    public LoyaltyDiscount(long amount, Currency currency, int exponent, String discountDescription) {
        this.amount = amount;
        this.currency = currency;
        this.exponent = exponent;
        this.discountDescription = discountDescription;
    }

    public long getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public int getExponent() {
        return exponent;
    }

    /**
     * The getter name is kept as it stands, with a lower-case d; callers must use this exact
     * spelling.
     */
    public String getdiscountDescription() {
        return discountDescription;
    }
}
