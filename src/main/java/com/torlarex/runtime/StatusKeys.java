package com.torlarex.runtime;

import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.ReadinessItem;
import com.torlarex.velrabex.events.RejectReason;

/** Translates display states into the keys that name their page and their audio. */
public final class StatusKeys {

    private StatusKeys() {
    }

    /** The content page to show, or {@code null} to leave the page alone. */
    public static String content(OutputEvent.DisplayStatusChanged event) {
        switch (event.status) {
            case STARTING:
                // The loading page only while no check is under way or there is
                // nothing to check; otherwise the page is left alone.
                return event.checking == null || event.toCheck == 0 ? "loading4" : null;
            case WELCOME:
                return "welcome";
            case READY:
                return "ready";
            case PROCESSING:
                return "processing";
            case RETURNED:
                return reject(event.rejectReason);
            case FINISHED:
                return "wellDone";
            case PRINTING:
                return "printing";
            case MAINTENANCE:
                return "maintenance";
            case DISABLED:
                return "disabled";
            case DOORWAY_BLOCKED:
                return "reject10";
            default:
                return null;
        }
    }

    /** The audio key that narrates the change, or {@code null} for none. */
    public static String audio(OutputEvent.DisplayStatusChanged event) {
        // Out of order has no content page, so only the audio is chosen here.
        if (event.status == OutputEvent.DisplayStatusChanged.Status.OUT_OF_ORDER) {
            // A full bin is named as such; any other problem is a generic fault.
            for (ReadinessItem problem : event.problems) {
                // A failing binsNotFull check, meaning a full bin, is announced as "full".
                if ("binsNotFull".equals(problem.id)) {
                    return "full";
                }
            }
            return "fault";
        }
        // Every other status narrates with the same key as its page, including null.
        return content(event);
    }

    /**
     * The page key for a rejected container; no reason gives the generic
     * warning, an unlisted reason the generic reject.
     */
    public static String reject(RejectReason reason) {
        if (reason == null) {
            return "warning";
        }
        switch (reason) {
            case NO_BARCODE:
                return "reject4";
            case UNKNOWN_BARCODE:
                return "reject2";
            case WEIGHT_MISMATCH:
                return "reject1";
            case NOT_A_CONTAINER:
            // These two reasons share one page.
            case SIZE_MISMATCH:
                return "reject3";
            case MATERIAL_MISMATCH:
                return "reject5";
            case FRAUD:
                return "reject6";
            case BIN_FULL:
                return "full";
            case SENSOR_TIMEOUT:
                return "warning4";
            // Reasons added to RejectReason later fall back here.
            default:
                return "reject9";
        }
    }
}
