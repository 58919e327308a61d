/*
 * Holds a money amount as a long count of minor units, a currency and a decimal exponent. The
 * constructors all lead to the (long, Currency, int) form: int amounts are widened, a missing
 * exponent becomes the currency's own, and decimal values are scaled and rounded. The object is
 * immutable and can be saved to and restored from a TimSavedState under the keys amount, currency
 * and exponent.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.internal.TimSavedState;

/**
 * An amount of money in minor units: value = amount * 10^-exponent in the given currency.
 * Without an exponent the currency's minor-unit digits apply.
 */
public class Amount {

    private final long amount;
    private final Currency currency;
    private final int exponent;

    public Amount(int amount, Currency currency) {
        this((long) amount, currency);
    }

    public Amount(int amount, Currency currency, int exponent) {
        this((long) amount, currency, exponent);
    }

    public Amount(long amount, Currency currency) {
        // The exponent comes from the currency; a currency with exponent 2 turns 1250 into 12.50.
        this(amount, currency, currency.exponent);
    }

    public Amount(long amount, Currency currency, int exponent) {
        this.amount = amount;
        this.currency = currency;
        this.exponent = exponent;
    }

    /** A decimal value, e.g. 12.5 EUR, rounded to the currency's minor units. */
    public Amount(double value, Currency currency) {
        this(value, currency, currency.exponent);
    }

    public Amount(double value, Currency currency, int exponent) {
        // The value is scaled by 10^exponent and rounded with Math.round, which rounds halves up:
        // 12.5 with exponent 2 gives 1250, 0.125 gives 13, and -0.125 gives -12.
        this(Math.round(value * Math.pow(10, exponent)), currency, exponent);
    }

    public Amount(Amount other) {
        this(other.amount, other.currency, other.exponent);
    }

    /** The amount in minor units. */
    public long getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getCurrencyCode() {
        return currency.code;
    }

    public int getExponent() {
        return exponent;
    }

    /** The decimal value, amount * 10^-exponent. */
    public double getValue() {
        // This reverses the scaling as a double: 1250 / 10^2 = 12.5. Large amounts or high
        // exponents can lose precision here.
        return amount / Math.pow(10, exponent);
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName()
               + "(amount=" + amount
               + " currency=" + currency
               + " exponent=" + exponent
               + ")";
    }

    public Amount(TimSavedState savedState) {
        // Reads the same three keys that createSavedState writes.
        this(savedState.getLong("amount"), savedState.getEnum("currency", Currency.class), savedState.getInteger("exponent"));
    }

    public TimSavedState createSavedState(String tag) {
        // The tag comes from the caller, so different fields that hold an Amount can be saved
        // under their own tags.
        TimSavedState savedState = new TimSavedState(tag);
        savedState.addLong("amount", amount);
        savedState.addEnum("currency", currency);
        savedState.addInteger("exponent", exponent);
        return savedState;
    }
}
