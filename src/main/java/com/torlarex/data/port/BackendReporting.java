package com.torlarex.data.port;

/**
 * Process-wide home for where the backend box-error and audit events are reported. The reporters
 * are set from outside the data module; until then no-ops keep the adapters safe to call.
 */
public final class BackendReporting {

    /** Reports one box error to the backend. */
    public interface BoxErrors {
        void report(String board, int category, String description);
    }

    /** Reports one audit event to the backend. */
    public interface AuditLog {
        void report(String functionName, String logMsg);
    }

    /**
     * No-op lambdas so callers need no null check before a reporter is set; volatile for
     * cross-thread visibility of the swap.
     */
    private static volatile BoxErrors boxErrors = (board, category, description) -> {};
    private static volatile AuditLog auditLog = (functionName, logMsg) -> {};

    private BackendReporting() { }

    /**
     * Null is ignored, so a reporter once set can only be replaced, never removed.
     */
    public static void setBoxErrors(BoxErrors reporter) {
        if (reporter != null) {
            boxErrors = reporter;
        }
    }

    public static void setAuditLog(AuditLog reporter) {
        if (reporter != null) {
            auditLog = reporter;
        }
    }

    public static BoxErrors boxErrors() {
        return boxErrors;
    }

    public static AuditLog auditLog() {
        return auditLog;
    }
}
