package com.torlarex.velrabex.printer;

import android.util.Log;

import com.torlarex.domain.Logger;

/**
 * Application-injected logger for the printer module.
 *
 * <p>Defaults to an android-log {@link Logger} (tag {@code rvm-printer}), so messages logged
 * before a logger is injected are still visible in {@code adb logcat}.
 */
public final class PrinterLog {

    /** Late-bound injection point; use {@link #get()} to read it and {@link #set(Logger)} to replace the logger. */
    private static volatile Logger LOGGER = new AndroidLogLogger();

    private PrinterLog() {
    }

    /** Inject the application's logger for this module (ignored if null). */
    public static void set(final Logger logger) {
        // A null argument keeps the current logger, so get() never returns null.
        if (logger != null) {
            LOGGER = logger;
        }
    }

    /** @return the logger for this module. */
    public static Logger get() {
        return LOGGER;
    }

    /**
     * Default fallback logger: forwards every level to android.util.Log with a fixed tag.
     * Null messages are coerced to "".
     * Level mapping: D->d, I->i, W->w, E->e.
     */
    static final class AndroidLogLogger implements Logger {

        /** Tag under which every entry is emitted. */
        private static final String TAG = "rvm-printer";

        @Override public void d(String message) { Log.d(TAG, safe(message)); }
        @Override public void i(String message) { Log.i(TAG, safe(message)); }
        @Override public void w(String message) { Log.w(TAG, safe(message)); }
        @Override public void e(String message) { Log.e(TAG, safe(message)); }
        /**
         * The throwable is passed through unchanged, so logcat prints its stack trace.
         */
        @Override public void e(String message, Throwable error) { Log.e(TAG, safe(message), error); }

        /** Coerce a null message to a blank string so Log never sees null. */
        private static String safe(String message) { return message == null ? "" : message; }
    }
}
