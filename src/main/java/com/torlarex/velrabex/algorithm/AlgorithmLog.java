/*
 * Defines a three-level log sink; code logs through Holder.get(), a volatile process-wide slot
 * that holds the no-op NONE until install replaces it.
 */
package com.torlarex.velrabex.algorithm;

public interface AlgorithmLog {
    void debug(String message);
    void info(String message);
    void warn(String message);

    AlgorithmLog NONE = new AlgorithmLog() {
        @Override public void debug(String message) {}
        @Override public void info(String message) {}
        @Override public void warn(String message) {}
    };

    final class Holder {
        private static volatile AlgorithmLog delegate = NONE;

        private Holder() {}

        public static void install(AlgorithmLog log) {
            // Null maps to NONE, so get() never returns null.
            delegate = log == null ? NONE : log;
        }

        public static AlgorithmLog get() {
            return delegate;
        }
    }
}
