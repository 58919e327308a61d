package com.torlarex.velrabex.aicamera;

import android.util.Log;

import com.torlarex.domain.Logger;

/**
 * A tiny log facade for the ai-camera library module.
 * <p>
 * The host can install its own {@link Logger} via {@link #set(Logger)}; until then the library
 * logs through {@link android.util.Log}.
 */
public final class AiLog {

    /** Falls back to android.util.Log until set; never null. */
    private static volatile Logger LOGGER = new AndroidLogLogger();

    private AiLog() {}

    /** Installs the logger; {@code null} is ignored. */
    public static void set(Logger logger) {
        if (logger != null) LOGGER = logger;
    }

    /** The shared logger used by the camera/detection helpers. Never {@code null}. */
    public static Logger get() {
        return LOGGER;
    }

    static final class AndroidLogLogger implements Logger {
        private static final String TAG = "rvm-aicamera";

        @Override public void d(String m) { Log.d(TAG, safe(m)); }
        @Override public void i(String m) { Log.i(TAG, safe(m)); }
        @Override public void w(String m) { Log.w(TAG, safe(m)); }
        @Override public void e(String m) { Log.e(TAG, safe(m)); }
        /**
         * The throwable is passed through so android.util.Log records its stack trace.
         */
        @Override public void e(String m, Throwable t) { Log.e(TAG, safe(m), t); }

        /**
         * Maps a null message to an empty string, as android.util.Log rejects a null message.
         */
        private static String safe(String m) {
            return m == null ? "" : m;
        }
    }
}
