/*
 * Subscribes a listener that writes the four start-sequence event kinds (init started, step ok,
 * step failed, init completed) to the Android log at info level, using each event's toString;
 * every other event is ignored.
 */
package com.torlarex.ui.singapore;

import android.util.Log;

import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.HardwareEvent;

/** Logs the start sequence as it runs: each step's result and the verdict at the end. */
public final class StartupLog {

    private static final String TAG = "StartupLog";

    private StartupLog() {
    }

    public static void listen(EventBus events) {
        // The listener is a fresh lambda on each call, and this class never unsubscribes it.
        events.subscribe(event -> {
            if (event instanceof HardwareEvent.InitStarted
                    || event instanceof HardwareEvent.ParameterOk
                    || event instanceof HardwareEvent.ParameterFailed
                    || event instanceof HardwareEvent.InitCompleted) {
                // The bracketed prefix repeats the tag inside the message text.
                Log.i(TAG, "[StartupLog] " + event);
            }
        });
    }
}
