package com.torlarex.ui.singapore.app;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's {@link SystemClock#sleep}: a thread other than the main one really sleeps, as on the
 * device. Robolectric's paused clock would move the test's clock by every sleep instead, so the
 * serial ports' receive loops (a 2 ms sleep each turn) would run the machine's clock thousands of
 * times faster than the test and end every page countdown and keepalive window at once. The main
 * thread keeps Robolectric's behaviour: its sleep moves the clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long end = System.nanoTime() + millis * 1_000_000L;
        boolean interrupted = false;
        for (long left = end - System.nanoTime(); left > 0; left = end - System.nanoTime()) {
            try {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            } catch (InterruptedException e) {
                // SystemClock.sleep ignores interrupts and keeps the flag for the caller.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
