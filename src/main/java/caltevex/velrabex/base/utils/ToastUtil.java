/*
 * Shows a short toast from any thread by posting its creation to the main looper; error and
 * success messages look the same.
 */
package caltevex.velrabex.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import caltevex.velrabex.base.strategy.DevContext;

/**
 * Short messages on the screen, from any thread.
 */
public class ToastUtil {

    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void showErrorMsg(String message, int gravity) {
        show(message, gravity);
    }

    public static void showSuccessMsg(String message, int gravity) {
        show(message, gravity);
    }

    private static void show(String message, int gravity) {
        Context context = DevContext.getInstance().getContext();
        // Without a context from DevContext the message is dropped.
        if (context == null) {
            return;
        }
        main.post(() -> {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        });
    }
}
