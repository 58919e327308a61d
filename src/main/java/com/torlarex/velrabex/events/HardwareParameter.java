package com.torlarex.velrabex.events;

public final class HardwareParameter {
    public final String id;
    public final String label;
    public final HardwareGroup group;
    /** Unit of the value; null when there is none. */
    public final String unit;
    /**
     * Total time allowed for the check; isAction() compares retryMillis against it.
     */
    public final long timeoutMillis;
    /** Interval between retries within the timeout. */
    public final long retryMillis;
    public final boolean blocking;

    public HardwareParameter(String id, String label, HardwareGroup group, String unit,
                             long timeoutMillis, long retryMillis, boolean blocking) {
        this.id = id;
        this.label = label;
        this.group = group;
        this.unit = unit;
        this.timeoutMillis = timeoutMillis;
        this.retryMillis = retryMillis;
        this.blocking = blocking;
    }

    /** Blocking parameter with the default 30 s timeout. */
    public static HardwareParameter blocking(String id, String label, HardwareGroup group) {
        // Same as the explicit overload with 30 000 ms, so it keeps the 4 000 ms retry interval.
        return blocking(id, label, group, 30_000);
    }

    /** Blocking parameter with an explicit timeout. */
    public static HardwareParameter blocking(String id, String label, HardwareGroup group, long timeoutMillis) {
        return new HardwareParameter(id, label, group, null, timeoutMillis, 4_000, true);
    }

    /** Blocking parameter whose value carries a unit. */
    public static HardwareParameter measured(String id, String label, HardwareGroup group, String unit) {
        return new HardwareParameter(id, label, group, unit, 30_000, 4_000, true);
    }

    /** Non-blocking parameter. */
    public static HardwareParameter optional(String id, String label, HardwareGroup group) {
        return new HardwareParameter(id, label, group, null, 30_000, 4_000, false);
    }

    /** Action parameter: the retry interval equals the timeout. */
    public static HardwareParameter action(String id, String label, HardwareGroup group, long timeoutMillis) {
        // Setting retry equal to timeout is exactly what makes isAction() return true for these
        // parameters.
        return new HardwareParameter(id, label, group, null, timeoutMillis, timeoutMillis, true);
    }

    /** True when the retry interval is not shorter than the timeout. */
    public boolean isAction() {
        // Any parameter, not only one built by action(), counts as an action once its retry
        // interval is at least the timeout; with 30 000 ms timeout and 4 000 ms retry it does not.
        return retryMillis >= timeoutMillis;
    }

    @Override
    public String toString() {
        return id + " (" + label + ")";
    }
}
