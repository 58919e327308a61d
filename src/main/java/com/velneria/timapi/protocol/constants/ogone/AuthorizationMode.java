package com.velneria.timapi.protocol.constants.ogone;

/**
 * Transaction authorization mode in order to process payment validations.
 */
public enum AuthorizationMode {

    /**
     * Auth & capture mode (both at the same time).
     */
    SALE("SALE");

    /**
     * Value (same as enum name).
     */
    public final String value;

    /**
     * Initializes a new enum instance.
     *
     * @param value Value found in the transaction.
     */
    AuthorizationMode(String value) {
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
    public static AuthorizationMode withValue(String value) {
        // Linear scan; with one entry only "SALE" matches, and a null value throws
        // IllegalArgumentException rather than NullPointerException.
        for (AuthorizationMode item : AuthorizationMode.values()) {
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
    public static AuthorizationMode withValueIfValid(String value) {
        // Same matching as withValue, but null or an unknown value returns null instead of
        // throwing.
        for (AuthorizationMode item : AuthorizationMode.values()) {
            if (item.value.equals(value))
                return item;
        }
        return null;
    }
}
