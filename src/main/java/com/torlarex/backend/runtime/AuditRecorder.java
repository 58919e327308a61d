/*
 * Turns each machine event of a known type into at most one operator line on the AuditTrail,
 * choosing its level and whether it goes out at once; any other event type is ignored. The
 * transaction id and session are read through suppliers each time an event arrives, so lines
 * reflect the state at that moment. Container attempts are recorded only once decided, tagged with
 * an attempt id built from the serial number, transaction id and attempt number.
 */
package com.torlarex.backend.runtime;

import com.torlarex.backend.api.AttemptIds;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.HardwareParameter;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;
import com.torlarex.velrabex.events.OutputEvent;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Turns machine events into audit lines for the machine operator.
 *
 * <p>Lines about a container attempt carry its attempt id.
 */
public final class AuditRecorder implements Consumer<Event> {
    private final AuditTrail trail;
    /**
     * Read anew for every event that needs it, so the id of whichever transaction is current at
     * that moment is used.
     */
    private final Supplier<String> transactionId;
    /**
     * May supply null; attempt() then passes a null serial number to AttemptIds.of instead of
     * failing.
     */
    private final Supplier<MachineSession> session;

    public AuditRecorder(AuditTrail trail, Supplier<String> transactionId,
                         Supplier<MachineSession> session) {
        this.trail = trail;
        this.transactionId = transactionId;
        this.session = session;
    }

    @Override
    public void accept(Event event) {
        if (event instanceof InputEvent.DepositStarted) {
            trail.add("info", "transaction " + transactionId.get() + " started", null);
        } else if (event instanceof OutputEvent.AttemptChanged) {
            attempt((OutputEvent.AttemptChanged) event);
        } else if (event instanceof OutputEvent.DepositEnded) {
            trail.add("info", "deposit ended: " + ((OutputEvent.DepositEnded) event).cause,
                    null);
        } else if (event instanceof OutputEvent.PayoutRequested) {
            OutputEvent.PayoutRequested r = (OutputEvent.PayoutRequested) event;
            // Locale.ROOT keeps a decimal point regardless of the machine's default locale, so 1.5
            // always prints as "1.50"; the trailing true sends the line at once.
            trail.add("info", String.format(Locale.ROOT,
                    "the customer chose %s: %.2f for %d bottle(s), %d can(s), %d returned",
                    r.kind, r.totalDeposit, r.bottles, r.cans, r.returned), null, true);
        } else if (event instanceof HardwareEvent.InitCompleted) {
            HardwareEvent.InitCompleted r = (HardwareEvent.InitCompleted) event;
            if (r.ready) {
                trail.add("info", "hardware check passed", null);
            } else {
                // Joins the failed parameter labels with commas, so two failures read "A, B" with
                // no leading separator.
                StringBuilder failed = new StringBuilder();
                for (HardwareParameter p : r.failed) {
                    if (failed.length() > 0) failed.append(", ");
                    failed.append(p.label);
                }
                trail.add("warn", "hardware check failed: " + failed, null, true);
            }
        } else if (event instanceof OutputEvent.DoorBlocked) {
            OutputEvent.DoorBlocked r = (OutputEvent.DoorBlocked) event;
            // A blocked doorway is logged as an urgent error; the clearing line is plain info
            // carrying how long the block lasted.
            trail.add(r.blocked ? "error" : "info", r.blocked
                            ? "the doorway is blocked — the machine cannot take containers until it is cleared"
                            : "the doorway is clear again after " + r.millisBlocked + " ms",
                    null, r.blocked);
        } else if (event instanceof InputEvent.ServiceStateChanged) {
            InputEvent.ServiceStateChanged s = (InputEvent.ServiceStateChanged) event;
            // Every state other than IN_SERVICE is logged as a warning, and both kinds are sent at
            // once.
            trail.add(s.state == InputEvent.ServiceStateChanged.State.IN_SERVICE
                            ? "info" : "warn",
                    "machine " + s.state + " (" + s.source + ")", null, true);
        }
    }

    private void attempt(OutputEvent.AttemptChanged a) {
        if (a.outcome == OutputEvent.AttemptChanged.Outcome.PENDING) {
            return; // opened, not decided — nothing the operator needs to know yet
        }
        MachineSession s = session.get();
        // The attempt id ties both the accepted and returned lines to this container attempt.
        String attemptId = AttemptIds.of(s == null ? null : s.serialNumber,
                transactionId.get(), a.number);

        String barcode = a.barcode == null ? "no barcode" : "barcode " + a.barcode;
        if (a.outcome == OutputEvent.AttemptChanged.Outcome.ACCEPTED) {
            // The observed material wins over the expected one; when both are null the line reads
            // "null".
            Material m = a.observedMaterial != null ? a.observedMaterial
                    : a.expectedMaterial;
            trail.add("info", "container " + a.number
                            + " accepted: " + barcode + ", " + m
                            + (a.weightGrams != null ? ", " + a.weightGrams + " g" : "")
                            + "",
                    attemptId);
        } else {
            // Every decided outcome other than ACCEPTED lands here as a returned container at warn
            // level.
            trail.add("warn", "container " + a.number + " returned: " + a.rejectReason
                            + (a.rejectDetail != null ? " (" + a.rejectDetail + ")" : "")
                            + ", " + barcode + "",
                    attemptId);
        }
    }
}
