package com.torlarex.backend.api;

/**
 * Where one build points: an optional system backend URL and a cloud switch.
 */
public final class BackendRoute {

    /** A route without a system URL. */
    public static final BackendRoute NONE = new BackendRoute(null, false, true);

    /** Trimmed system base url, null when blank. */
    public final String systemUrl;
    /** Build flag: system backend switched on. */
    public final boolean systemEnabled;
    /** Build flag: cloud backend switched on. */
    public final boolean cloudEnabled;

    public BackendRoute(String systemUrl, boolean systemEnabled, boolean cloudEnabled) {
        // Whitespace-only input becomes null, so systemUrl is either null or a non-empty trimmed
        // string.
        this.systemUrl = systemUrl != null && !systemUrl.trim().isEmpty() ? systemUrl.trim() : null;
        this.systemEnabled = systemEnabled;
        this.cloudEnabled = cloudEnabled;
    }

    /** The system backend was asked for but names no host. */
    public boolean systemMisconfigured() {
        // True when the system backend is enabled but its URL was blank or null at construction.
        return systemEnabled && systemUrl == null;
    }

    @Override
    public String toString() {
        return "BackendRoute[system " + (systemEnabled ? "on" : "off") + " " + systemUrl + ", cloud "
                + (cloudEnabled ? "on" : "off") + "]";
    }
}
