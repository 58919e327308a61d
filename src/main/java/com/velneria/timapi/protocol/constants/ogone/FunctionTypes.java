package com.velneria.timapi.protocol.constants.ogone;

/**
 * Function types that are allowed in Ogone Mobile platform.
 */
public enum FunctionTypes {
    /**
     * Returns a partial or full refund for a given payment.
     */
    REFUND("refund"),

    /**
     * Returns a detailed description of a given payment.
     */
    GETPAYMENT("getpayment"),


    /**
     * Captures a given payment.
     */
    CAPTUREPAYMENT("capturepayment"),

    /**
     * Creates a new payment using previous payment data and a new card alias.
     */
    SUBSEQUENTPAYMENT("subsequentpayment");

    /**
     * Http Post operation.
     */
    public final String value;

    /**
     * Initializes a new enum instance.
     *
     * @param value Value found in QueryString.
     */
    FunctionTypes(String value) {
        // Values are lower case, so lookups must match that case exactly.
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
    public static FunctionTypes withValue(String value) {
        // Case-sensitive match: "Refund" does not match, and null falls through to
        // IllegalArgumentException.
        for (FunctionTypes item : FunctionTypes.values()) {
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
    public static FunctionTypes withValueIfValid(String value) {
        // Same lookup as withValue but returns null for unknown or null input.
        for (FunctionTypes item : FunctionTypes.values()) {
            if (item.value.equals(value))
                return item;
        }
        return null;
    }
}
