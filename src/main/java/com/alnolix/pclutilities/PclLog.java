/*
 * Logging front for the PCL code: every level method turns its arguments into one message, prints
 * it to logcat with the matching priority and, while PclLogManager has a listener, passes a
 * timestamped copy to PclLogManager.log. Log is the immutable record that travels that way, and
 * Listener is the base class for receivers, holding a removed flag that remove sets and load
 * clears.
 */
package com.alnolix.pclutilities;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PCL logging front: writes each message to logcat and hands it to the {@link PclLogManager}
 * queue, which passes it on to the {@link Listener} set there.
 */
public final class PclLog {

    public enum Level { VERBOSE, DEBUG, INFO, WARN, ERROR }

    /** One log record as queued by {@link PclLogManager}. */
    public static class Log {
        private final String mTag;
        private final Date mTime;
        private final Level mLevel;
        private final String mMessage;

        public Log(String tag, Date time, Level level, String message) {
            mTag = tag;
            mTime = time;
            mLevel = level;
            mMessage = message;
        }

        public String getTag() {
            return mTag;
        }

        public Date getTime() {
            return mTime;
        }

        public Level getLevel() {
            return mLevel;
        }

        public String getMessage() {
            return mMessage;
        }

        @Override
        public String toString() {
            // A new SimpleDateFormat is built per call, so concurrent toString calls share no
            // formatter; the level appears only as its first letter, e.g. D for DEBUG, before the
            // tag.
            return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(mTime)
                    + " " + mLevel.name().charAt(0) + "/" + mTag + ": " + mMessage;
        }
    }

    /** Receives the queued log records on the log thread. */
    public static abstract class Listener {
        /** Set once the listener is released; load() takes it back into use. */
        protected final AtomicBoolean mRemoved = new AtomicBoolean(false);

        /**
         * Package-private like remove, so only this package toggles the flag; the AtomicBoolean
         * makes the change visible to the thread that delivers records.
         */
        void load() {
            mRemoved.set(false);
        }

        /**
         * May throw InterruptedException, letting a listener that blocks give up when its thread
         * is interrupted.
         */
        public abstract void onLogEvent(Log log) throws InterruptedException;

        void remove() {
            mRemoved.set(true);
        }
    }

    private PclLog() {
    }

    public static void d(String tag, String format, Object... args) {
        log(Level.DEBUG, tag, format(format, args));
    }

    /**
     * The Throwable overloads log the full stack trace text as the message.
     */
    public static void d(String tag, Throwable t) {
        log(Level.DEBUG, tag, android.util.Log.getStackTraceString(t));
    }

    public static void i(String tag, String format, Object... args) {
        log(Level.INFO, tag, format(format, args));
    }

    public static void i(String tag, Throwable t) {
        log(Level.INFO, tag, android.util.Log.getStackTraceString(t));
    }

    public static void w(String tag, String format, Object... args) {
        log(Level.WARN, tag, format(format, args));
    }

    public static void w(String tag, Throwable t) {
        log(Level.WARN, tag, android.util.Log.getStackTraceString(t));
    }

    public static void e(String tag, String format, Object... args) {
        log(Level.ERROR, tag, format(format, args));
    }

    public static void e(String tag, Throwable t) {
        log(Level.ERROR, tag, android.util.Log.getStackTraceString(t));
    }

    /**
     * With no arguments the text is used as is, so a literal % is not parsed; with arguments
     * Locale.US fixes number formatting, e.g. %.1f of 1.5 gives 1.5 and never 1,5.
     */
    private static String format(String format, Object... args) {
        return (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
    }

    private static void log(Level level, String tag, String message) {
        // logcat always gets the message, the manager only while a listener is set; the Date is
        // taken here, when the message is logged.
        android.util.Log.println(priority(level), tag, message);
        if (PclLogManager.getLogListener() != null) {
            PclLogManager.log(level, tag, message, new Date());
        }
    }

    private static int priority(Level level) {
        switch (level) {
            case VERBOSE: return android.util.Log.VERBOSE;
            case DEBUG: return android.util.Log.DEBUG;
            case INFO: return android.util.Log.INFO;
            case WARN: return android.util.Log.WARN;
            // ERROR and any level not listed fall to the error priority.
            default: return android.util.Log.ERROR;
        }
    }
}
