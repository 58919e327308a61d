/*
 * Holds one payment as final fields, such as the entries a PayoutRequested carries. toString joins
 * method, status, transaction id and amount with spaces and leaves out the time and the details.
 */
package com.torlarex.velrabex.events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One customer payment entry.
 */
public final class PaymentRecord {

    /** Status of one payment. */
    public enum Status {SUCCESS, PENDING, REJECTED}

    public final String method;
    public final Status status;
    /** The terminal's id of this entry. */
    public final String transactionId;
    public final double amount;
    public final long at;
    /** Per-payment details; empty when none were given. */
    public final Map<String, String> details;

    public PaymentRecord(String method, Status status, String transactionId,
                         double amount, long at, Map<String, String> details) {
        this.method = method;
        this.status = status;
        this.transactionId = transactionId;
        this.amount = amount;
        this.at = at;
        // Non-null details are copied into an insertion-ordered map and wrapped read-only, so
        // later changes by the caller are not seen. Null becomes an empty map.
        this.details = details == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(details));
    }

    @Override
    public String toString() {
        return method + " " + status + " " + transactionId + " " + amount;
    }
}
