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

import java.io.File;

import eu.velrabex.base.logging.RvmLogger;

/**
 * Installs an APK through the system installer (the fallback when the device gives no root
 * shell): the package installer is opened on the file and the operator confirms.
 */
public final class AutoInstaller {

    private static volatile AutoInstaller instance;

    private final Context context;

    private AutoInstaller(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AutoInstaller getDefault(Context context) {
        return new AutoInstaller(context);
    }

    public void install(File apk) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w("AutoInstaller", "system installer not started for " + apk + ": " + e);
        if (instance == null) {
            synchronized (AutoInstaller.class) {
                if (instance == null) {
                    instance = new AutoInstaller(context);
                }
            }
        }
        return instance;
    }

    public void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
            RvmLogger.i("[AutoInstaller.install] system installer opened for " + apk);
        } catch (RuntimeException e) {
            RvmLogger.e("[AutoInstaller.install] cannot open the system installer for " + apk + ": " + e);
        }
    }
}
