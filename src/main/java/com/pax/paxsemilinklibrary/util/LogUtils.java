/*
 * Wraps Android logcat with a level switch and mirrors every message to FileLogger. Each method
 * prints to logcat only when the configured level equals its own level or is ALL. It then always
 * hands "tag:msg" to FileLogger.queueLog along with the enableWriteLog flag, and that flag alone
 * decides whether the line reaches the file. Both settings are static and shared across the
 * process.
 */
package com.pax.paxsemilinklibrary.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "PaxSemiService";
    /**
     * The NONE default silences logcat output but not file logging.
     */
    private static EDebugLevel debugLevel = EDebugLevel.DEBUG_LEVEL_NONE;
    private static boolean enableWriteLog = false;

    /**
     * Set Debug level.
     */
    public static void setDebugLevel(EDebugLevel level) {
        LogUtils.debugLevel = level;
        FileLogger.deleteOldLogs();
    }

    public static void d(String tag, String msg) {
        // Levels are not cumulative: DEBUG_LEVEL_E enables only the e methods, not d; only ALL
        // enables every method.
        if ((debugLevel == EDebugLevel.DEBUG_LEVEL_D)
                || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.d(tag, msg);
        }
        // The file copy is queued whatever debugLevel is, so with writing enabled and the level at
        // NONE, messages still reach the file.
        FileLogger.queueLog(tag + ":" + msg,enableWriteLog);
    }

    public static void d(String msg) {
        if ((debugLevel == EDebugLevel.DEBUG_LEVEL_D)
                || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.d(TAG, msg);
        }
        FileLogger.queueLog(TAG + ":" + msg,enableWriteLog);
    }

    public static void e(String tag, String msg) {
        if ((debugLevel == EDebugLevel.DEBUG_LEVEL_E)
                || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.e(tag, msg);
        }
        FileLogger.queueLog(tag + ":" + msg,enableWriteLog);
    }

    public static void e(String msg) {
        if ((debugLevel == EDebugLevel.DEBUG_LEVEL_E)
                || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.e(TAG, msg);
        }
        FileLogger.queueLog(TAG + ":" + msg,enableWriteLog);
    }


    public static void e(String tag, Exception ex) {
        if ((debugLevel == EDebugLevel.DEBUG_LEVEL_E)
                || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.e(tag, "", ex);
        }
        // Only the exception message goes to the file, with no stack trace; a null message is
        // written as the text "null".
        FileLogger.queueLog(tag + ":" + ex.getMessage(),enableWriteLog);
    }

    public static void i(String tag, String msg) {
        if ((debugLevel == EDebugLevel.DEBUG_LEVEL_I)
                || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.i(tag, msg);
        }
        FileLogger.queueLog(tag + ":" + msg,enableWriteLog);
    }

    public static void i(String msg) {
        if ((debugLevel == EDebugLevel.DEBUG_LEVEL_I)
                || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.i(TAG, msg);
        }
        FileLogger.queueLog(TAG + ":" + msg,enableWriteLog);
    }

    public static void w(String tag, String msg) {
        if ((debugLevel == EDebugLevel.DEBUG_LEVEL_W)
                || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.w(tag, msg);
        }
        FileLogger.queueLog(tag + ":" + msg,enableWriteLog);
    }

    public static void w(String msg) {
        if ((debugLevel == EDebugLevel.DEBUG_LEVEL_W)
                || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.w(TAG, msg);
        }
        FileLogger.queueLog(TAG + ":" + msg,enableWriteLog);
    }

    public static void setEnableWriteLog (boolean writeLog) {
        enableWriteLog = writeLog;
    }

    /**
     * Levels are compared only for equality, so the order of the constants carries no meaning.
     */
    public enum EDebugLevel {
        DEBUG_LEVEL_NONE,
        DEBUG_LEVEL_ALL,
        DEBUG_LEVEL_D,
        DEBUG_LEVEL_W,
        DEBUG_LEVEL_E,
        DEBUG_LEVEL_I,
    }
}
