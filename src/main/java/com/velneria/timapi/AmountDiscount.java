/*
 * An Amount tagged with the id of the discount it belongs to; the id is stored as given, and
 * everything else is inherited from Amount.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;

/** An amount of discount, identified by its discount id. */
public class AmountDiscount extends Amount {

    private final String discountId;

    public AmountDiscount(long amount, Currency currency, int exponent, String discountId) {
        super(amount, currency, exponent);
        this.discountId = discountId;
    }

    public String getDiscountId() {
        return discountId;
    }

}
