/*
 * An immutable loyalty coupon: an int amount with its currency and exponent, a coupon id and a
 * rejection reason. Unlike Amount, the amount is kept as an int, and no Amount object is built
 * from it here.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.CouponRejectionReason;
import com.velneria.timapi.constants.Currency;

/** A loyalty coupon: its amount in minor units, id, currency and, when refused, the reason. */
public class LoyaltyCoupon {

    private final int amount;
    private final String couponId;
    private final Currency currency;
    private final int exponent;
    /**
     * A plain field with no default; it holds whatever the caller passes, including null.
     */
    private final CouponRejectionReason couponRejectionReason;

    public LoyaltyCoupon(int amount, String couponId, Currency currency, int exponent, CouponRejectionReason couponRejectionReason) {
        this.amount = amount;
        this.couponId = couponId;
        this.currency = currency;
        this.exponent = exponent;
        this.couponRejectionReason = couponRejectionReason;
    }

    /**
     * This copies field by field. The shared references point to a String and enum values, so the
     * copy is independent of the original.
     */
    public LoyaltyCoupon(LoyaltyCoupon other) {
        this.amount = other.amount;
        this.couponId = other.couponId;
        this.currency = other.currency;
        this.exponent = other.exponent;
        this.couponRejectionReason = other.couponRejectionReason;
    }

    public int getAmount() {
        return amount;
    }

    public String getCouponId() {
        return couponId;
    }

    public Currency getCurrency() {
        return currency;
    }

    public int getExponent() {
        return exponent;
    }

    public CouponRejectionReason getCouponRejectionReason() {
        return couponRejectionReason;
    }

}
