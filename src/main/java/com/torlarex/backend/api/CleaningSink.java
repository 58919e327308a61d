package com.torlarex.backend.api;

import java.io.File;

/**
 * Receives cleaning reports.
 */
public interface CleaningSink {

    /**
     * @param picture a picture of the cleaning, or null
     */
    void report(MachineSession session, CleaningReport report, File picture) throws BackendException;
}
