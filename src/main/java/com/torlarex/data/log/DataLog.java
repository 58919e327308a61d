package com.torlarex.data.log;

import android.util.Log;

import com.torlarex.domain.Logger;

/**
 * Process-wide home for the {@link Logger} the data-layer routers and adapters log through.
 * Defaults to an Android-{@code Log} implementation and can be rebound through
 * {@link #set(Logger)}.
 */
public final class DataLog {

    /**
     * Volatile so a rebinding is visible to every thread logging afterwards.
     */
    private static volatile Logger LOGGER = new AndroidLogLogger();

    private DataLog() { }

    /** Rebinds the process-wide logger; {@code null} is ignored. */
    public static void set(Logger logger) {
        if (logger != null) {
            LOGGER = logger;
        }
    }

    /** The logger the data-layer currently writes through - never {@code null}. */
    public static Logger get() {
        return LOGGER;
    }

    /** Default logger: forwards to {@code android.util.Log}. */
    static final class AndroidLogLogger implements Logger {

        private static final String TAG = "rvm-data";

        @Override
        public void d(String text) {
            Log.d(TAG, safe(text));
        }

        @Override
        public void i(String text) {
            Log.i(TAG, safe(text));
        }

        @Override
        public void w(String text) {
            Log.w(TAG, safe(text));
        }

        @Override
        public void e(String text) {
            Log.e(TAG, safe(text));
        }

        @Override
        public void e(String text, Throwable throwable) {
            Log.e(TAG, safe(text), throwable);
        }

        /**
         * A null message becomes an empty string so logging never fails on it.
         */
        private static String safe(String text) {
            return text == null ? "" : text;
        }
    }
}
