package com.torlarex.hardware.log;

import android.util.Log;

import com.torlarex.domain.Logger;

/** Tiny static bridge: a {@link Logger} can be installed to choose where
 *  the hardware-package logs go. Ships with a default that writes to
 *  {@code android.util.Log} under tag {@code "rvm-hardware"}. */
public final class HwLog {

    /**
     * Volatile so a logger installed on one thread is seen by hardware code logging on any other;
     * starts non-null, and set() never stores null, so get() callers need no check.
     */
    private static volatile Logger LOGGER = new AndroidLogLogger();

    private HwLog() {}

    /** Install a {@link Logger}. Passing {@code null} is ignored. */
    public static void set(Logger logger) {
        if (logger != null) {
            LOGGER = logger;
        }
    }

    /** The currently installed {@link Logger} (never null). */
    public static Logger get() {
        return LOGGER;
    }

    /** Default {@link Logger} writing to {@code android.util.Log}. */
    static final class AndroidLogLogger implements Logger {

        private static final String TAG = "rvm-hardware";

        @Override
        public void d(String s) {
            Log.d(TAG, safe(s));
        }

        @Override
        public void i(String s) {
            Log.i(TAG, safe(s));
        }

        @Override
        public void w(String s) {
            Log.w(TAG, safe(s));
        }

        @Override
        public void e(String s) {
            Log.e(TAG, safe(s));
        }

        @Override
        public void e(String s, Throwable t) {
            Log.e(TAG, safe(s), t);
        }

        /**
         * Null messages become an empty string, so the android.util.Log calls always receive
         * non-null text.
         */
        private static String safe(String s) {
            return s == null ? "" : s;
        }
    }
}
