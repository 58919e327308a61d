package com.torlarex.velrabex.printer;

/**
 * Configurable printer parameters, set at runtime and read by the printer implementation.
 * Process-wide and thread-safe.
 */
public final class PrinterConfig {

    /**
     * Volatile so a value set on one thread is visible to the printing thread without locking; the
     * default 0 means no post-cut feed.
     */
    private static volatile int postCutFeedMm = 0;

    private PrinterConfig() {
    }

    /** Set how many mm the paper feeds after the cut; 0 disables the post-cut feed. */
    public static void setPostCutFeedMm(int cm) {
        // The value is stored as given, without range checks, and is read back as millimetres.
        postCutFeedMm = cm;
    }

    /** @return the post-cut feed length in mm (0 = disabled). */
    public static int getPostCutFeedMm() {
        return postCutFeedMm;
    }

    /* ---- printer transport ---- */

    private static volatile String portType = "USB";
    /**
     * Empty until set; the setter stores null as "" so readers never receive null.
     */
    private static volatile String portInfo = "";

    /**
     * Set the transport type. Null or empty values are ignored; case is preserved exactly
     * as supplied.
     */
    public static void setPortType(String type) {
        // Ignoring null and "" keeps the "USB" default, or the last valid type, in place.
        if (type != null && !type.isEmpty()) {
            portType = type;
        }
    }

    /** @return the transport type, defaulting to {@code "USB"}. */
    public static String getPortType() {
        return portType;
    }

    /** Set the transport address; null is stored as {@code ""}. */
    public static void setPortInfo(String info) {
        portInfo = info == null ? "" : info;
    }

    /** @return the transport address, defaulting to {@code ""}. */
    public static String getPortInfo() {
        return portInfo;
    }
}
