package com.torlarex.backend.api;

/**
 * Where a finished deposit is posted.
 */
public interface TransactionSink {

    /** Posts {@code report}; throws when the backend did not take it. */
    TransactionReceipt post(MachineSession session, TransactionReport report) throws BackendException;
}
