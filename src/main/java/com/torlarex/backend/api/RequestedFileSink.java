package com.torlarex.backend.api;

import java.io.File;

/** Uploads a file the backend asked the machine for. */
public interface RequestedFileSink {

    // The upload types.
    String AI_CAMERA = "AI_CAMERA";
    String HOUR_LOG = "HOUR_LOG";
    String SCREENSHOT = "SCREENSHOT";
    String TRANSACTION_LOG = "TRANSACTION_LOG";

    /** Whether this sink handles the given upload type. */
    boolean takes(String type);

    void upload(MachineSession session, String type, File file, String name, long timestamp,
            String voucherId) throws BackendException;
}
