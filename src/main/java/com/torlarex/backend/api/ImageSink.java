package com.torlarex.backend.api;

import java.io.File;

/**
 * Receives the pictures taken during deposits.
 */
public interface ImageSink {

    /**
     * Sends a picture from a deposit attempt.
     */
    void upload(MachineSession session, AttemptImage image, File jpeg) throws BackendException;

    /**
     * Whether every picture is sent; false by default.
     */
    default boolean unconditional() {
        // With false, callers decide which pictures to send.
        return false;
    }
}
