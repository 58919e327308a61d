/*
 * Advertising code logs through whatever log is in Holder. By default that log writes info and
 * warnings to Logcat under the tag "Advertising". install swaps it for every later get, and
 * because the field is volatile other threads see the swap.
 */
package com.torlarex.velrabex.advertising;

import android.util.Log;

/**
 * The advertising module's log, plugged in through {@link Holder} (Logcat until one is installed).
 */
public interface AdLog {

    void i(String message);

    void w(String message);

    /** The installed log. */
    final class Holder {

        private static volatile AdLog instance = new AdLog() {
            @Override
            public void i(String message) {
                Log.i("Advertising", message);
            }

            @Override
            public void w(String message) {
                Log.w("Advertising", message);
            }
        };

        private Holder() {
        }

        /** Install the log (ignored if null). */
        public static void install(AdLog log) {
            // A null log is ignored and the previous one kept, so get never returns null.
            if (log != null) {
                instance = log;
            }
        }

        public static AdLog get() {
            return instance;
        }
    }
}
