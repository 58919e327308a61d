/*
 * Installs a single process-wide default uncaught-exception handler. On a crash it logs the error
 * and captures diagnostics, then either hands the crash to the previously installed handler or
 * kills the process.
 */
package eu.velrabex.base.logging;

import android.content.Context;

/**
 * The process's handler of uncaught exceptions: logs the crash, writes a diagnostics package
 * ({@link CrashDiagnostics}), then lets the process die.
 */
public final class RvmCrashLog {

    private static volatile boolean installed = false;

    private RvmCrashLog() {
    }

    /**
     * @param passToSystem true: after logging, the handler that was installed before (the
     *                     system's) handles the crash; false: the process ends at once
     */
    public static synchronized void install(Context context, boolean passToSystem) {
        // Only the first call takes effect; a later call with a different passToSystem or context
        // is ignored.
        if (installed) {
            return;
        }
        installed = true;
        // CrashDiagnostics is set up before the handler is replaced, so that capture can run if a
        // crash follows right away.
        CrashDiagnostics.install(context);
        // The old handler is read before setDefaultUncaughtExceptionHandler replaces it; reading
        // it afterwards would return the lambda itself.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                RvmLogger.e("[RvmCrashLog] uncaught exception in thread " + thread.getName(), error);
                CrashDiagnostics.capture(thread, error);
            } catch (Throwable ignored) {
                // Never throw from a crash handler.
            }
            // If no handler was installed before, the process is killed even when passToSystem is
            // true.
            if (passToSystem && previous != null) {
                previous.uncaughtException(thread, error);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }
}
