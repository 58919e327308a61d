package com.velneria.timapi.protocol.constants.ogone;

/**
 * Specification Version.
 */
public enum SpecVersion {

    /**
     * Version 2.
     */
    V2("2");


    /**
     * Value found in the transaction.
     */
    public final String value;

    /**
     * Initializes a new enum instance.
     *
     * @param value Value found in the transaction.
     */
    SpecVersion(String value) {
        // The value is the string "2", not a number, so lookups need the text form.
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
    public static SpecVersion withValue(String value) {
        // Only "2" matches; "V2" or a null value throws IllegalArgumentException.
        for (SpecVersion item : SpecVersion.values()) {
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
    public static SpecVersion withValueIfValid(String value) {
        // Only "2" matches; anything else, including null, returns null.
        for (SpecVersion item : SpecVersion.values()) {
            if (item.value.equals(value))
                return item;
        }
        return null;
    }
}
