/*
 * Sends transaction files by kind: wants tells whether the backend takes a kind, and upload sends
 * one file with an expiry time in epoch ms.
 */
package com.torlarex.backend.api;

import java.io.File;

public interface FileSink {

    String TRANSACTION_VIDEO = "TRANSACTION_VIDEO";
    String TRANSACTION_LOG = "TRANSACTION_LOG";

    /**
     * Whether the backend wants files of this kind.
     */
    boolean wants(MachineSession session, String kind) throws BackendException;

    void upload(MachineSession session, String kind, File file, long expiresAtMillis)
            throws BackendException;
}
