/*
 * Converts transaction reason constants to and from the protocol's PascalCase strings. Two static
 * maps, filled once at class load and only read afterwards, hold the same six pairs in opposite
 * directions. A constant added to one map but not the other would convert in one direction only.
 * Lookups in either direction return null rather than throwing when no entry exists.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class TransactionReason {
    private static final Map<com.velneria.timapi.constants.TransactionReason, String> timApi2Protocol = new HashMap<>();

    static {
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionReason.INSTALLMENT, "Installment");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionReason.RECURRING, "Recurring");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionReason.UNSCHEDULED, "Unscheduled");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionReason.RECURRING_FIXED, "RecurringFixed");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionReason.RECURRING_SUBSEQUENT, "RecurringSubsequent");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionReason.RECURRING_FIXED_SUBSEQUENT, "RecurringFixedSubsequent");
    }

    private static final Map<String, com.velneria.timapi.constants.TransactionReason> protocol2TimApi = new HashMap<>();

    static {
        protocol2TimApi.put("Installment", com.velneria.timapi.constants.TransactionReason.INSTALLMENT);
        protocol2TimApi.put("Recurring", com.velneria.timapi.constants.TransactionReason.RECURRING);
        protocol2TimApi.put("Unscheduled", com.velneria.timapi.constants.TransactionReason.UNSCHEDULED);
        protocol2TimApi.put("RecurringFixed", com.velneria.timapi.constants.TransactionReason.RECURRING_FIXED);
        protocol2TimApi.put("RecurringSubsequent", com.velneria.timapi.constants.TransactionReason.RECURRING_SUBSEQUENT);
        protocol2TimApi.put("RecurringFixedSubsequent", com.velneria.timapi.constants.TransactionReason.RECURRING_FIXED_SUBSEQUENT);
    }

    private TransactionReason() {
    }

    /**
     * Returns null for a constant with no entry and for null, since the map holds no null key.
     */
    public static String convert(final com.velneria.timapi.constants.TransactionReason timApiValue) {
        return timApi2Protocol.get(timApiValue);
    }

    /**
     * Matching is exact and case-sensitive, so "recurring" or "RECURRING" yields null, not
     * RECURRING.
     */
    public static com.velneria.timapi.constants.TransactionReason convert(final String protocolValue) {
        return protocol2TimApi.get(protocolValue);
    }

    /**
     * Same outcome as convert(String): the containsKey check yields null only where get would too.
     */
    public static com.velneria.timapi.constants.TransactionReason convertIfValid(final String protocolValue) {
        return (!protocol2TimApi.containsKey(protocolValue)) ? null : protocol2TimApi.get(protocolValue);
    }
}
