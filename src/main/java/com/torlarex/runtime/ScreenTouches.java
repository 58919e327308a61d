/*
 * Tracks when the screen was last touched, so callers can ask whether a touch came within a given
 * time. install registers lifecycle callbacks, and on each activity resume wrap puts a dynamic
 * proxy in front of the window's callback. The proxy's Watcher calls touched for each finger-down
 * and forwards every call to the original callback. touchedWithin reads the shared volatile
 * timestamp that touched writes.
 */
package com.torlarex.runtime;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

/**
 * Records the time of the last finger-down on the windows of this application.
 *
 * <p>Each resumed activity's {@code Window.Callback} is wrapped in a proxy that
 * notes {@code dispatchTouchEvent} calls with an {@code ACTION_DOWN} event and
 * passes every call on to the original callback.</p>
 */
final class ScreenTouches {

    /**
     * Zero means no touch has been seen yet. The field is volatile so that touchedWithin can read
     * the value that touch dispatch writes without taking a lock.
     */
    private static volatile long lastTouchElapsed;

    private ScreenTouches() {
    }

    static void install(Context context, Consumer<String> log) {
        // Lifecycle callbacks can only be registered on an Application. If the application context
        // is not one, nothing is wrapped, and the timestamp changes only through direct calls to
        // touched.
        Context app = context.getApplicationContext();
        if (!(app instanceof Application)) {
            log.accept("[ScreenTouches.install] no Application context — touches are not seen");
            return;
        }
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // wrap runs on every resume, and its Watcher check keeps repeated resumes from
                // stacking proxies.
                wrap(activity.getWindow(), log);
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) { }

            @Override public void onActivityStarted(Activity activity) { }

            @Override public void onActivityPaused(Activity activity) { }

            @Override public void onActivityStopped(Activity activity) { }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * Whether the screen was touched within {@code millis} before this moment.
     */
    static boolean touchedWithin(long millis) {
        long touched = lastTouchElapsed;
        // A stored zero always gives false. The comparison is strict: a touch at 10000 ms read at
        // 12500 gives 2500, which is true for millis 3000 but false for millis 2500.
        return touched > 0L && SystemClock.elapsedRealtime() - touched < millis;
    }

    static void touched() {
        // elapsedRealtime is not affected by wall-clock changes, so the difference in
        // touchedWithin stays consistent.
        lastTouchElapsed = SystemClock.elapsedRealtime();
    }

    private static void wrap(Window window, Consumer<String> log) {
        if (window == null) {
            return;
        }
        Window.Callback original = window.getCallback();
        if (original == null) {
            return;
        }
        // A window that is already watched is not wrapped a second time.
        if (Proxy.isProxyClass(original.getClass())
                && Proxy.getInvocationHandler(original) instanceof Watcher) {
            return;
        }
        try {
            window.setCallback((Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(),
                    new Class<?>[] { Window.Callback.class },
                    new Watcher(original)));
        } catch (RuntimeException e) {
            // The original callback stays in place when proxy creation or setCallback throws.
            log.accept("[ScreenTouches.wrap] cannot watch the window: " + e);
        }
    }

    private static final class Watcher implements InvocationHandler {

        private final Window.Callback target;

        Watcher(Window.Callback target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only a one-argument dispatchTouchEvent with ACTION_DOWN counts, so moves and lifts
            // do not refresh the time. The time is recorded before forwarding, so it is set even
            // if the target throws.
            if ("dispatchTouchEvent".equals(method.getName())
                    && args != null && args.length == 1
                    && args[0] instanceof MotionEvent
                    && ((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_DOWN) {
                touched();
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrowing the cause passes the callback's own exception to the window
                // unchanged.
                throw e.getCause();
            }
        }
    }
}
