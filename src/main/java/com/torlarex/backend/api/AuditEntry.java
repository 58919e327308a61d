package com.torlarex.backend.api;

/**
 * One entry of the deposit audit trail: a message with an optional attempt reference.
 */
public final class AuditEntry {

    /**
     * The level strings stored in the level field. The field is a plain String, so other values
     * are not rejected.
     */
    public static final String INFO = "info";
    public static final String WARN = "warn";
    public static final String ERROR = "error";

    public final long timestamp;
    public final String level;
    public final String message;
    /** Optional, null if not applicable. */
    public final String attemptId;

    public AuditEntry(long timestamp, String level, String message, String attemptId) {
        this.timestamp = timestamp;
        this.level = level;
        this.message = message;
        this.attemptId = attemptId;
    }

    @Override
    public String toString() {
        // The attempt reference is appended in brackets only when one is present.
        return level + " " + message + (attemptId == null ? "" : " [" + attemptId + "]");
    }
}
