/*
 * Attaches an extra java.util.logging Handler to the named logger, which forwards each record's
 * message text to a Consumer. The logger's own handlers keep working.
 */
package eu.velrabex.base.logging;

import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Hands every message of a library's java.util.logging logger to a listener as well.
 */
public final class RvmLogTap {

    private RvmLogTap() {
    }

    public static void tap(String loggerName, Consumer<String> listener) {
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Records without a message are skipped. The listener gets the raw message,
                // without the record's parameters filled in.
                if (record == null || record.getMessage() == null) {
                    return;
                }
                // A listener failure is logged here instead of being thrown, so the library's
                // logging call still returns normally.
                try {
                    listener.accept(record.getMessage());
                } catch (Throwable t) {
                    RvmLogger.w("[RvmLogTap] listener of " + loggerName + " failed: " + t);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Level.ALL only opens this handler. The logger's own level still decides which records
        // reach it.
        handler.setLevel(Level.ALL);
        // Every call adds another handler and none is ever removed, so tapping the same logger
        // twice delivers each message twice.
        Logger.getLogger(loggerName).addHandler(handler);
    }
}
