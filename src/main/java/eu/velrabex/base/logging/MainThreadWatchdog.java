/*
 * Watches the main thread from a background daemon thread. Every five seconds the watchdog posts a
 * tick to the main looper, sleeps, and checks whether the tick has run. A pending tick means the
 * main thread is stuck, so its current stack is logged. The only state the two threads share is
 * the volatile lastTick.
 */
package eu.velrabex.base.logging;

import android.os.Handler;
import android.os.Looper;

/**
 * Logs the main thread's stack when it has not run a posted tick for {@link #TIMEOUT_MS}, once
 * per stall.
 */
public final class MainThreadWatchdog {

    static final long TIMEOUT_MS = 5000;

    /**
     * Guards start so that repeated calls create only one watchdog thread. start is synchronized,
     * which keeps two concurrent first calls from both getting past the check.
     */
    private static volatile boolean started = false;
    private static volatile long lastTick;

    private MainThreadWatchdog() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            boolean reported = false;
            while (!Thread.currentThread().isInterrupted()) {
                final long posted = System.currentTimeMillis();
                // Each tick carries its own post time, so lastTick equals posted only if the main
                // thread ran this particular tick.
                main.post(() -> lastTick = posted);
                try {
                    Thread.sleep(TIMEOUT_MS);
                } catch (InterruptedException e) {
                    return;
                }
                // For example, if the main thread blocks for 12 s, the checks at 5 s and 10 s both
                // fail, but only the first one logs. After the main thread frees up, the queued
                // ticks run in order and the last one stores the 10 s value. The check at 15 s
                // then matches and clears reported.
                if (lastTick != posted) {
                    if (!reported) {
                        reported = true;
                        StringBuilder stack = new StringBuilder();
                        // The stack is read at the moment the stall is detected, so it shows where
                        // the main thread is at that point, not where it first blocked.
                        for (StackTraceElement e : Looper.getMainLooper().getThread().getStackTrace()) {
                            stack.append("\n    at ").append(e);
                        }
                        RvmLogger.w("[MainThreadWatchdog] main thread blocked for " + TIMEOUT_MS + " ms:" + stack);
                    }
                } else {
                    reported = false;
                }
            }
        }, "main-thread-watchdog");
        // As a daemon, this thread does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }
}
