/*
 * Holds one machine fault as an immutable value: its number, name, message, module, and start time
 * in epoch ms.
 */
package com.torlarex.backend.api;

/**
 * One fault.
 */
public final class FaultReport {

    /** Fault number. */
    public final int code;
    public final String name;
    /** Human-readable message. */
    public final String message;
    /** Module or subsystem name. */
    public final String module;
    /** Epoch ms. */
    public final long since;

    public FaultReport(int code, String name, String message, String module, long since) {
        this.code = code;
        this.name = name;
        this.message = message;
        this.module = module;
        this.since = since;
    }

    @Override
    public String toString() {
        // Shows only the number and name, e.g. code 17 with name "X" gives "17 X".
        return code + " " + name;
    }
}
