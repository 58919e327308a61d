/*
 * A single shared entry point that installs the app's crash logging at startup.
 */
package caltevex.velrabex.base.utils;

import android.content.Context;

import eu.velrabex.base.logging.RvmCrashLog;

/**
 * The RVM app's crash handling: {@link RvmCrashLog}, with the system handling the crash after
 * it is logged.
 */
public class CrashHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // All the work happens in RvmCrashLog; this class holds no state of its own.
        RvmCrashLog.install(context, true);
    }
}
