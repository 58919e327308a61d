package com.torlarex.backend.api;

import java.util.List;

/**
 * Upload of the transaction decision audit trail.
 */
public interface AuditTrailSink {

    /**
     * Sends a batch of audit entries for the session in one call.
     */
    void send(MachineSession session, List<AuditEntry> entries) throws BackendException;
}
