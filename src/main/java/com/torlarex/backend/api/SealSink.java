package com.torlarex.backend.api;

/** Where seal reports go. */
public interface SealSink {
    /**
     * This may throw instead of returning an error.
     */
    void report(MachineSession session, SealReport report) throws BackendException;
}
