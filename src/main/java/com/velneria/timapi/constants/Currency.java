/*
 * Each constant carries its ISO code and minor-unit exponent, both 2 here; withCode scans values()
 * for an exact code match.
 */
package com.velneria.timapi.constants;

/**
 * Currencies by ISO 4217 code, each with the number of minor-unit digits (its default exponent).
 */
public enum Currency {

    EUR("EUR", 2),

    CHF("CHF", 2);

    public final String code;
    public final int exponent;

    Currency(String code, int exponent) {
        this.code = code;
        this.exponent = exponent;
    }


    /** The currency with that ISO code, or null. */
    public static Currency withCode(String code) {
        for (Currency currency : values()) {
            // An exact, case-sensitive match: "eur" or a null code matches nothing, so null is
            // returned.
            if (currency.code.equals(code))
                return currency;
        }
        return null;
    }
}
