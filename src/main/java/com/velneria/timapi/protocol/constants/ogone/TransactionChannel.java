package com.velneria.timapi.protocol.constants.ogone;

/**
 * Transaction channel type. Defines the origin of the transaction, whether it was originated
 * from eCommerce (online platform) or MOTO.
 */
public enum TransactionChannel {

    /**
     * The transaction was originated over a web-based commerce platform.
     */
    ECOMMERCE("ECOMMERCE");


    /**
     * Value (same as enum name).
     */
    public final String value;

    /**
     * Initializes a new enum instance.
     *
     * @param value Value found in the transaction.
     */
    TransactionChannel(String value) {
        // The single value equals the enum name, so name() and value coincide here.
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
    public static TransactionChannel withValue(String value) {
        // Only "ECOMMERCE" matches exactly; other case or null throws IllegalArgumentException.
        for (TransactionChannel item : TransactionChannel.values()) {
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
    public static TransactionChannel withValueIfValid(String value) {
        // Only "ECOMMERCE" matches; anything else, including null, returns null.
        for (TransactionChannel item : TransactionChannel.values()) {
            if (item.value.equals(value))
                return item;
        }
        return null;
    }
}
