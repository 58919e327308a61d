/*
 * Extends Amount with the exchange rate and markup of a dynamic currency conversion, each held as
 * a mantissa and an exponent, plus a regulated set of the same four values. The constructor passes
 * amount, currency and exponent on to Amount and keeps the rest unchanged. toString is inherited,
 * so it shows only the base amount.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;

/**
 * The amount in the cardholder's currency of a DCC transaction, with the exchange rate and
 * markup (each a mantissa and a decimal exponent), and their regulated counterparts.
 */
public class AmountDcc extends Amount {

    /**
     * The rate is primitive and always present; the markup and markup exponent are boxed Longs, so
     * they can be null when no markup was given.
     */
    private final long rate;
    private final int rateExponent;
    private final Long markup;
    private final Long markupExponent;
    private final long rateRegulated;
    private final int rateExponentRegulated;
    private final Long markupRegulated;
    private final Long markupExponentRegulated;

    public AmountDcc(long amount, Currency currency, int exponent, long rate, int rateExponent, Long markup, Long markupExponent,
                     long rateRegulated, int rateExponentRegulated, Long markupRegulated, Long markupExponentRegulated) {
        // The inherited fields are set first, so getAmount and getValue work the same way as for a
        // plain Amount.
        super(amount, currency, exponent);
        this.rate = rate;
        this.rateExponent = rateExponent;
        this.markup = markup;
        this.markupExponent = markupExponent;
        this.rateRegulated = rateRegulated;
        this.rateExponentRegulated = rateExponentRegulated;
        this.markupRegulated = markupRegulated;
        this.markupExponentRegulated = markupExponentRegulated;
    }

    /** As above, in the currency's own exponent. */
    public AmountDcc(long amount, Currency currency, long rate, int rateExponent, Long markup, Long markupExponent,
                     long rateRegulated, int rateExponentRegulated, Long markupRegulated, Long markupExponentRegulated) {
        // The currency's own exponent stands in for the missing one, as in Amount.
        this(amount, currency, currency.exponent, rate, rateExponent, markup, markupExponent,
             rateRegulated, rateExponentRegulated, markupRegulated, markupExponentRegulated);
    }

    public long getRate() {
        return rate;
    }

    public int getRateExponent() {
        return rateExponent;
    }

    public Long getMarkup() {
        return markup;
    }

    public Long getMarkupExponent() {
        return markupExponent;
    }
}
