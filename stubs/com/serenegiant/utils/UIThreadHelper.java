package com.serenegiant.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the UVCCamera common library's UIThreadHelper (not served by any registry):
 * runs a task on the main (UI) thread, at once when already there.
 */
public class UIThreadHelper {

    private static final Handler sUIHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(final Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            sUIHandler.post(task);
        }
    }
}
