package com.velneria.timapi.protocol.constants.ogone;

/**
 * Http Post code that should be returned by Ogone Mobile Web Merchant's <code>PostURL</code>.
 */
public enum HttpPostCode {
    /**
     * These values are the same strings as in FunctionTypes, so both enums map the same text.
     */
    REFUND("refund"),
    GET_PAYMENT("getpayment"),

    CAPTURE_PAYMENT("capturepayment"),

    SUBSEQUENT_PAYMENT("subsequentpayment");

    /**
     * Http Post operation.
     */
    public final String value;

    /**
     * Initializes a new enum instance.
     *
     * @param value Value found in QueryString.
     */
    HttpPostCode(String value) {
        this.value = value;
    }

    /**
     * Finds the enum entry with the given value. Throws an exception if the given value does
     * not match any entry.
     *
     * @param value Value of the entry to request (case-sensitive).
     * @return Enum object with the given value.
     * @throws IllegalArgumentException If the value is unknown.
     */
    public static HttpPostCode withValue(String value) {
        // Case-sensitive; a null or unknown value throws IllegalArgumentException.
        for (HttpPostCode item : HttpPostCode.values()) {
            if (item.value.equals(value))
                return item;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Finds the enum entry with the given value. Returns <code>null</code> if there is no
     * matching entry.
     *
     * @param value Value of the entry to request (case-sensitive).
     * @return Enum object with the given value, or <code>null</code> if there is no such
     *      value.
     */
    public static HttpPostCode withValueIfValid(String value) {
        // Same lookup as withValue but returns null for unknown or null input.
        for (HttpPostCode item : HttpPostCode.values()) {
            if (item.value.equals(value))
                return item;
        }
        return null;
    }
}
