package com.torlarex.velrabex.events;

/**
 * One part of the readiness check: whether it is ready, and if not, a
 * {@link #detail}.
 */
public final class ReadinessItem {
    public final String id;
    public final String label;
    public final boolean ready;
    public final String detail;

    public ReadinessItem(String id, String label, boolean ready, String detail) {
        this.id = id;
        this.label = label;
        this.ready = ready;
        this.detail = detail;
    }

    @Override
    public String toString() {
        // The detail is shown only for an item that is not ready; a ready item's detail is never
        // printed.
        return label + (ready ? " ok" : " NOT ready" + (detail == null ? "" : " (" + detail + ")"));
    }
}
