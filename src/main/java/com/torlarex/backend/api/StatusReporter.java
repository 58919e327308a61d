package com.torlarex.backend.api;

/** Sends the machine's status report to the backend. */
public interface StatusReporter {
    /**
     * The whole report is sent at once.
     */
    void report(MachineSession session, MachineStatusReport report) throws BackendException;
}
