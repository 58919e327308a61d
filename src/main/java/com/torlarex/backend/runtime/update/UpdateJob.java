/*
 * Turns a MachineCommand's string parameters into an UpdateJob, or into null when a value that is
 * present is malformed. of checks the command id and URL for every job. It then either stops early
 * for an unchecked job or parses and checks the checksum, package, version, size and validity
 * window. The public fields then carry the job's state and counters.
 */
package com.torlarex.backend.runtime.update;

import com.torlarex.backend.api.MachineCommand;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.UUID;

/**
 * Everything needed to take a machine from a URL to a new version, parsed once at
 * reception.
 *
 * <p>{@link #checked} tells the two kinds apart: with a {@code sha256}, the command also
 * carries the package, version and validity window; without one, the payload is only
 * downloaded and installed as-is.
 */
public final class UpdateJob {

    /** Characters and length allowed in a backend command id. */
    public static final String SAFE_ID = "[A-Za-z0-9_-]{1,64}";

    /**
     * Values of state; a new job starts at RECEIVED.
     */
    public static final String RECEIVED = "RECEIVED";
    public static final String WAITING = "WAITING";
    public static final String DOWNLOADING = "DOWNLOADING";
    public static final String DOWNLOADED = "DOWNLOADED";
    public static final String INSTALLING = "INSTALLING";
    public static final String INVALID = "INVALID_COMMAND";

    public String backendKey;
    public String commandId;
    public String url;
    public String sha256;
    public String packageName;
    public String versionName;
    public long versionCode;
    public long size;
    public boolean allowDowngrade;

    // Validity window in epoch milliseconds; 0 when the bound is absent.
    public long notBeforeMillis;
    public long notAfterMillis;

    public String state = RECEIVED;

    public long receivedAtMillis;
    public boolean reportable;

    public int checksumFailures;
    public int installAttempts;
    public String lastError;
    public String reported;

    /**
     * @return {@code null} when the command cannot be run as received
     */
    public static UpdateJob of(String backendKey, MachineCommand command) {
        if (command == null) return null;
        UpdateJob job = new UpdateJob();
        job.backendKey = backendKey;
        String id = text(command.param("commandId"));
        // An id that is present but breaks SAFE_ID refuses the whole command rather than being
        // replaced by a local one.
        if (id != null && !id.matches(SAFE_ID)) return null;
        // Without a backend id there is nothing to report to: a local id is made up.
        job.reportable = id != null;
        job.commandId = id != null ? id : "local-" + UUID.randomUUID();
        job.url = text(command.param("url"));
        if (job.url == null) return null;
        // Lowercased only for the scheme test; url itself keeps its original case.
        String scheme = job.url.toLowerCase(Locale.ROOT);
        if (!scheme.startsWith("http://") && !scheme.startsWith("https://")) return null;

        String sha256 = text(command.param("sha256"));
        if (sha256 == null) {
            // No checksum: an unchecked update, installed as downloaded and allowed to
            // downgrade.
            job.allowDowngrade = true;
            // Such a job leaves packageName, versionName and sha256 null and versionCode, size and
            // both window bounds at 0.
            return job;
        }

        // Lowercased before the 64-hex-digit test below, so an upper-case digest is accepted.
        job.sha256 = sha256.toLowerCase(Locale.ROOT);
        job.packageName = text(command.param("packageName"));
        job.versionName = text(command.param("versionName"));
        job.versionCode = number(command.param("versionCode"));
        // A negative size is clamped to 0, as number already does for a missing or non-numeric
        // one.
        job.size = Math.max(0, number(command.param("size")));
        job.notBeforeMillis = instant(text(command.param("notBefore")));
        job.notAfterMillis = instant(text(command.param("notAfter")));
        // Only the text "true", in any letter case, allows a downgrade; "yes", "1" or an absent
        // value do not.
        job.allowDowngrade = "true".equalsIgnoreCase(text(command.param("allowDowngrade")));

        // A missing or non-numeric versionCode parses to 0 and is refused here; a window bound is
        // refused only when malformed (-1), never when absent (0).
        if (job.packageName == null || job.versionCode <= 0
                || !job.sha256.matches("[0-9a-f]{64}")
                || job.notBeforeMillis < 0 || job.notAfterMillis < 0) {
            return null;
        }
        return job;
    }

    /** {@code true} when the command carries a {@code sha256} to check the APK against. */
    public boolean checked() { return sha256 != null; }

    private static String text(String value) {
        if (value == null) return null;
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    private static long number(String value) {
        // Any text Long.parseLong rejects, such as "12a" or a value beyond the long range, gives
        // 0, the same as an absent value.
        try { return value == null ? 0 : Long.parseLong(value.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * An absent bound is open (0), a malformed one is -1: the second value is what lets
     * the job be refused at reception.
     */
    private static long instant(String value) {
        if (value == null) return 0;
        // Text Instant.parse rejects, such as a bare count of milliseconds, becomes -1.
        try { return Instant.parse(value).toEpochMilli(); }
        catch (DateTimeParseException e) { return -1; }
    }

    public String describe() {
        // Unknown parts show as "?": a job with no versionName and versionCode 0 reads "? (?) from
        // …".
        return (versionName != null ? versionName : "?") + " ("
                + (versionCode != 0 ? versionCode : "?") + ") from " + backendKey + ", command " + commandId;
    }
}
