package com.torlarex.backend.runtime;

import com.google.gson.Gson;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.CleaningReport;
import com.torlarex.backend.api.MachineSession;

import java.io.File;

/**
 * Delivers {@link CleaningReport}s from the outbox, with a picture when one
 * was taken. The picture is looked up at delivery time and left out when the
 * file is gone or empty.
 */
public final class CleaningCourier implements OutboxDrainer.Courier {
    /** The kind queued in the outbox. */
    public static final String KIND = "cleaning";

    private static final Gson GSON = new Gson();

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public boolean takes(Backend backend) {
        return backend.cleanings() != null;
    }

    @Override
    public String deliver(Backend backend, MachineSession session, String payload)
            throws BackendException {
        CleaningReport report;
        try {
            report = GSON.fromJson(payload, CleaningReport.class);
        } catch (RuntimeException e) {
            // Unreadable marks the entry as one a retry cannot fix, unlike a BackendException.
            throw new OutboxDrainer.Unreadable("unreadable cleaning entry: " + e);
        }
        if (report == null || report.cleaningId == null) {
            // A payload that parses to null or has no cleaningId is treated as unreadable too.
            throw new OutboxDrainer.Unreadable("cleaning without an id");
        }
        backend.cleanings().report(session, report, picture(report));
        // The returned text describes what was delivered.
        return report.toString();
    }

    /** The queued picture if it still exists; otherwise a picture-less send. */
    static java.io.File picture(CleaningReport report) {
        if (report.imagePath == null) return null;
        java.io.File file = new java.io.File(report.imagePath);
        // A missing, non-regular or zero-length file sends the report without a picture, never a
        // failure.
        return file.isFile() && file.length() > 0 ? file : null;
    }

    /** The payload to queue for {@code report}. */
    public static String payload(CleaningReport report) {
        return GSON.toJson(report);
    }
}
