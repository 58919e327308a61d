package com.velneria.timapi.protocol.constants.ogone;

/**
 * Subsequent type for use when a new payment is created in relation with an existing payment.
 */
public enum SubsequentType {

    /**
     * Installment payment.
     */
    INSTALLMENT("Installment"),

    /**
     * Recurring payment.
     */
    RECURRING("Recurring"),

    /**
     * Unscheduled payment.
     */
    UNSCHEDULED("Unscheduled"),


    /**
     * Values here are mixed case, unlike the names, so "RECURRING_FIXED" as text does not match.
     */
    RECURRING_FIXED("RecurringFixed"),
    RECURRING_SUBSEQUENT("RecurringSubsequent"),
    RECURRING_FIXED_SUBSEQUENT("RecurringFixedSubsequent");

    /**
     * Value found in the transaction.
     */
    public final String value;

    /**
     * Initializes a new enum instance.
     *
     * @param value Value found in the transaction.
     */
    SubsequentType(String value) {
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
    public static SubsequentType withValue(String value) {
        // Case-sensitive: "recurring" does not match "Recurring"; a null value throws
        // IllegalArgumentException.
        for (SubsequentType item : SubsequentType.values()) {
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
    public static SubsequentType withValueIfValid(String value) {
        // Same matching as withValue, but an unknown or null value returns null.
        for (SubsequentType item : SubsequentType.values()) {
            if (item.value.equals(value))
                return item;
        }
        return null;
    }
}
