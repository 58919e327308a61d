package com.torlarex.backend.api;

/**
 * Delivers command results to the backend.
 */
public interface CommandResultSink {

    /** {@code false} means the result was not delivered. */
    boolean report(MachineSession session, String commandId, CommandResult result)
            throws BackendException;
}
