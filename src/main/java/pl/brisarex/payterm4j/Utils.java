/*
 * Static helpers that close a resource while ignoring errors, run a callback with its exceptions
 * logged instead of thrown, and read the wall-clock time in milliseconds.
 */
package pl.brisarex.payterm4j;

import java.io.Closeable;
import java.util.Objects;

class Utils {

    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Exception ignore) {
            }
        }
    }

    /**
     * Only Exception subclasses are caught, and with a null log they are dropped without a trace.
     */
    public static void callSafety(Runnable runnable, Log log) {
        try {
            runnable.run();
        } catch (Exception ex) {
            Objects.isNull(log);
            if (log == null) {
                return;
            }
            log.error("Exception in safetyCall", ex);
        }
    }

    public static final class Time {

        public static long now() {
            return System.currentTimeMillis();
        }
    }

}
