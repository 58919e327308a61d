package com.torlarex.velrabex.events;

public final class KeepaliveCheck {
    public final String id;
    public final String label;
    /** Unit of the reading; null for health checks. */
    public final String unit;
    /** Polling interval. */
    public final long intervalMillis;
    /** Age after which the check counts as stale. */
    public final long staleMillis;
    public final boolean critical;
    /** True for reading checks, false for health checks. */
    public final boolean reading;

    public KeepaliveCheck(String id, String label, String unit,
                          long intervalMillis, long staleMillis, boolean critical, boolean reading) {
        this.id = id;
        this.label = label;
        this.unit = unit;
        this.intervalMillis = intervalMillis;
        this.staleMillis = staleMillis;
        this.critical = critical;
        this.reading = reading;
    }

    /** A non-critical reading check, stale after three intervals. */
    public static KeepaliveCheck reading(String id, String label, String unit, long intervalMillis) {
        // Stale after three polling intervals, for example 3 000 ms at an interval of 1 000 ms;
        // the multiplication can overflow on a very large interval.
        return new KeepaliveCheck(id, label, unit, intervalMillis, 3 * intervalMillis, false, true);
    }

    /** A health check without a unit, stale after three intervals. */
    public static KeepaliveCheck health(String id, String label, long intervalMillis, boolean critical) {
        // Same threshold of three intervals as reading(); only the caller can make a health check
        // critical.
        return new KeepaliveCheck(id, label, null, intervalMillis, 3 * intervalMillis, critical, false);
    }

    @Override
    public String toString() {
        return id + " (" + label + ", every " + intervalMillis + " ms)";
    }
}
