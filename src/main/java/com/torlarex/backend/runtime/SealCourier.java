package com.torlarex.backend.runtime;

import com.google.gson.Gson;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.SealReport;

/**
 * Delivers {@code SealReport} outbox entries to backends that expose seal
 * reporting.
 *
 * <p>Like the transaction courier it throws {@link OutboxDrainer.Unreadable}
 * for a payload that will never fit — the drainer buries those instead of
 * retrying them.
 */
public final class SealCourier implements OutboxDrainer.Courier {

    /** The persisted kind of a seal entry. */
    public static final String KIND = "seal";

    private static final Gson GSON = new Gson();

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public boolean takes(Backend backend) {
        // A backend without a seals endpoint never takes seals; the drainer buries those entries.
        return backend.seals() != null;
    }

    @Override
    public String deliver(Backend backend, MachineSession session, String payload)
            throws BackendException {
        SealReport report;
        try {
            report = GSON.fromJson(payload, SealReport.class);
        } catch (RuntimeException RE) {
            throw new OutboxDrainer.Unreadable("unreadable seal entry: " + RE);
        }
        // Gson returns null for an empty payload; both that and a missing number are poison, never
        // retried.
        if (report == null || report.sealNumber == null) {
            throw new OutboxDrainer.Unreadable("seal without a number");
        }
        backend.seals().report(session, report);
        // The report's own string becomes the delivery summary in the drainer's log.
        return report.toString();
    }

    /** The persisted payload of one seal entry. */
    public static String payload(SealReport report) {
        // Must stay readable by deliver's Gson parse; a shape change would make old entries
        // unreadable and buried.
        return GSON.toJson(report);
    }
}
