package com.torlarex.backend.api;

/**
 * The per-transaction attempt identifier threaded through every record of one deposit.
 */
public final class AttemptIds {

    private AttemptIds() {
    }

    /** <prefix>-<txnId>-<n>; the prefix defaults to "RVM". */
    public static String of(String prefix, String transactionId, int n) {
        // A null prefix falls back to "RVM", but a null transactionId prints as "null". For
        // example, (null, "T7", 2) gives "RVM-T7-2".
        return (prefix == null ? "RVM" : prefix) + "-" + transactionId + "-" + n;
    }
}
