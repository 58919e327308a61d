package com.torlarex.data.log;

import com.torlarex.domain.log.AuditSink;

/**
 * Process-wide home for the audit sink the infrastructure facades log their results into. Defaults
 * to a no-op until a real audit sink is set, so the facades are safe to call at any time. Same
 * pattern as {@link DataLog}.
 */
public final class AuditLog {

    /**
     * Volatile so a sink set on one thread is seen by facades logging on others without locking.
     */
    private static volatile AuditSink SINK = new NoopSink();

    private AuditLog() { }

    /** Sets the audit sink; {@code null} is ignored. */
    public static void set(AuditSink sink) {
        if (sink != null) {
            SINK = sink;
        }
    }

    /** The audit sink the facades currently log into - the no-op until {@link #set} wires the real one. */
    public static AuditSink get() {
        return SINK;
    }

    /** Default sink: drops the entries until the real audit log is wired. */
    static final class NoopSink implements AuditSink {
        @Override
        public void addLog(String op, String detail, boolean success, String errorMessage) { }
    }
}
