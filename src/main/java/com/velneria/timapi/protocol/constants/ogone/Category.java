package com.velneria.timapi.protocol.constants.ogone;

/**
 * Error category.
 */
public enum Category {

    /**
     * Direct Platform error.
     */
    DIRECT_PLATFORM_ERROR("DIRECT_PLATFORM_ERROR"),

    /**
     * Payment platform error.
     */
    PAYMENT_PLATFORM_ERROR("PAYMENT_PLATFORM_ERROR"),

    /**
     * Input/output error.
     */
    IO_ERROR("IO_ERROR");

    /**
     * Value (same as enum name).
     */
    public final String value;

    /**
     * Initializes a new enum instance.
     *
     * @param value Value found in the transaction.
     */
    Category(String value) {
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
    public static Category withValue(String value) {
        // Exact, case-sensitive match on the value string; "io_error" is not matched, and a null
        // value falls through to the exception.
        for (Category item : Category.values()) {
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
    public static Category withValueIfValid(String value) {
        // Same matching as withValue, but an unknown or null value yields null instead of an
        // exception.
        for (Category item : Category.values()) {
            if (item.value.equals(value))
                return item;
        }
        return null;
    }
}
