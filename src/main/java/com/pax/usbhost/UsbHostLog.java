/*
 * Gates all library logging on one static level that every caller shares, with android.util.Log
 * writing the output.
 */
package com.pax.usbhost;

import android.util.Log;

/**
 * USB HOST日志控制类.
 */
public class UsbHostLog {

    public enum ELogLevel {
        LEVEL_NONE, LEVEL_ALL, LEVEL_W, LEVEL_E;
    }

    /**
     * Levels are tested by identity, not by order. The default LEVEL_W passes warnings and errors,
     * LEVEL_E passes errors only, LEVEL_ALL adds debug messages, and LEVEL_NONE passes nothing.
     */
    private static ELogLevel level = ELogLevel.LEVEL_W;

    /**
     * Set the debug level control.
     *
     * @param level the debug level
     */
    public static void setDebugLevel(ELogLevel level) {
        UsbHostLog.level = level;
    }

    static void logDebug(String tag, String msg) {
        if (level == ELogLevel.LEVEL_ALL) {
            Log.d(tag, msg);
        }

    }

    static void logWarn(String tag, String msg) {
        if (level == ELogLevel.LEVEL_W || level == ELogLevel.LEVEL_ALL) {
            Log.w(tag, msg);
        }
    }

    static void logError(String tag, String msg) {
        if (level == ELogLevel.LEVEL_E || level == ELogLevel.LEVEL_W || level == ELogLevel.LEVEL_ALL) {
            Log.e(tag, msg);
        }
    }
}
