/*
 * Replaces Robolectric's SystemClock.sleep with a real Thread.sleep, so a caller sleeping in a
 * loop waits in wall-clock time and does not push the shadow clock ahead. Everything else is
 * inherited from ShadowPausedSystemClock.
 */
package com.torlarex.runtime;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock with a {@code SystemClock.sleep} that sleeps. Robolectric's own sleep moves
 * the clock on at once, so the serial read loops (which sleep 2 ms between reads) would race the
 * clock ahead and every startup deadline would run out before the devices answer. With this
 * shadow the clock moves only as the test lets the main looper run: {@code
 * ShadowLooper.idleMainLooper(millis, MILLISECONDS)} between real waits keeps it near real time.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws, so it is set again here; the
            // caller's loop can still see the interruption after sleep returns early.
            Thread.currentThread().interrupt();
        }
    }
}
