package com.torlarex.data;

import android.content.Context;

/**
 * Holds the application context so that code without an {@code Activity} at hand can read it.
 */
public final class AppCtx {

    private static volatile Context ctx;
    private AppCtx() {}

    /** Stores the application context of {@code context}, or {@code null}. */
    public static void set(Context context) {
        // Keeping the application context rather than the one passed in means a stored Activity is
        // not held after it is destroyed.
        ctx = context == null ? null : context.getApplicationContext();
    }

    /**
     * Returns null until set has been called with a non-null context.
     */
    public static Context get() {
        return ctx;
    }
}
