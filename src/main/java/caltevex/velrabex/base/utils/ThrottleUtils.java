/*
 * Lets an action through for a key only when at least intervalMs has passed since it was last let
 * through for that key; the action runs after the lock is released.
 */
package caltevex.velrabex.base.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs an action at most once per interval for each key (e.g. against double taps).
 */
public class ThrottleUtils {

    private static final Map<String, Long> lastRun = new HashMap<>();

    /**
     * Runs the action now unless it ran for this key less than intervalMs ago.
     */
    public static void throttle(String key, long intervalMs, Runnable action) {
        // elapsedRealtime is monotonic, so changing the wall clock cannot reopen or block the
        // gate.
        long now = SystemClock.elapsedRealtime();
        synchronized (lastRun) {
            Long last = lastRun.get(key);
            if (last != null && now - last < intervalMs) {
                return;
            }
            lastRun.put(key, now);
        }
        action.run();
    }
}
