package com.torlarex.backend.api;

/**
 * Pushes the machine state to the backend.
 */
public interface LiveDataSink {

    /**
     * @param payload the machine state already rendered to a wire string
     * @return {@code false} when the delivery is not confirmed
     */
    boolean report(MachineSession session, String payload) throws BackendException;
}
