package com.torlarex.backend.api;

import java.util.List;

/** Replaces the backend's transaction list with the given one. */
public interface TransactionListSink {
    /**
     * This replaces the list rather than appending to it.
     */
    void replace(MachineSession session, List<TransactionReport> lines) throws BackendException;
}
