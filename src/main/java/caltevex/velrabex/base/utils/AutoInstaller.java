/*
 * Starts the system's package installer screen for an APK file. If the installer cannot be
 * started, the failure is logged and not passed on.
 */
package caltevex.velrabex.base.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Hands an APK to the system installer (the way used when no root shell installs it).
 */
public class AutoInstaller {

    private final Context context;

    private AutoInstaller(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by this
        // object.
        this.context = context.getApplicationContext();
    }

    public static AutoInstaller getDefault(Context context) {
        // Builds a new instance on every call; the instances share no state.
        return new AutoInstaller(context);
    }

    public void install(File apk) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            // Needed because the stored context is not an Activity, and starting an activity from
            // such a context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w("AutoInstaller", "system installer not started for " + apk + ": " + e);
        }
    }
}
