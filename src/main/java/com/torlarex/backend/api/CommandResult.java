/*
 * Mutable report of a command's progress, passed to CommandResultSink.report. Its fields are
 * public and set directly, and the byte counts and version code are boxed so they can stay null
 * when they do not apply.
 */
package com.torlarex.backend.api;

/**
 * State of a command as reported back to the backend.
 */
public final class CommandResult {

    public static final String RECEIVED = "RECEIVED";
    public static final String EXPIRED = "EXPIRED";
    public static final String DOWNLOADING = "DOWNLOADING";
    public static final String DOWNLOADED = "DOWNLOADED";
    public static final String INSTALLING = "INSTALLING";
    public static final String FAILED = "FAILED";
    public static final String WAITING = "WAITING";
    public static final String INSTALLED = "INSTALLED";

    public String state;
    /** Human-readable detail. */
    public String detail;

    public Long totalBytes;
    public Long downloadedBytes;
    public Long installedVersionCode;
    public String installedVersionName;

    public String at;

    @Override
    public String toString() {
        return state + (detail == null ? "" : " " + detail);
    }
}
