/*
 * Collects static device helpers that each stand alone and keep no state, logging through
 * RvmLogger where they act.
 */
package com.caltevex.velrabex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import caltevex.velrabex.base.utils.DeviceSetting;
import eu.velrabex.base.logging.RvmLogger;

/**
 * Device helpers of the RVM app: restart, reboot, app version, local address, belt timing and the
 * rangefinder status check.
 */
public class DeviceUtil {

    /**
     * Restarts the app: starts its launcher again and ends this process.
     */
    public static void restartApp(Context context, String reason) {
        RvmLogger.i("[DeviceUtil.restartApp] " + reason);
        // Null when the package declares no launcher activity. In that case nothing is restarted,
        // but the process still ends.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK drops the
            // old task's activities.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        // Kills this app's own process, so nothing after a restartApp call can be relied on to
        // run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void rebootSys(Context context) {
        RvmLogger.i("[DeviceUtil.rebootSys] reboot requested by " + context.getClass().getSimpleName());
        DeviceSetting.rebootSys();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string, not null, when the package lookup fails.
            return "";
        }
    }

    /**
     * First IPv4 address of this device that is not the loopback, or "" when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            // A null enumeration or a SocketException ends in the catch below, which logs it and
            // falls through to "".
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    // An address of four raw bytes is IPv4, so IPv6 addresses are skipped. The
                    // first match in enumeration order wins, and it need not be the active
                    // network.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            RvmLogger.e("[DeviceUtil.getLocalIpAddress] " + e);
        }
        return "";
    }

    /**
     * Time in milliseconds the belt takes for the distance (mm) at the speed (mm/s).
     */
    public static double calculateTime(double speed, double distanceMm) {
        // Example: 600 mm at 200 mm/s gives 600 / 200 * 1000 = 3000 ms. Because this is double
        // division, a speed of 0 yields Infinity or NaN rather than an exception.
        return distanceMm / speed * 1000;
    }

    /**
     * The rangefinder answers with a status byte (hex); anything but "00" is a fault code.
     */
    public static boolean isRangefinderFaultCode(String value) {
        // Example: "00" and " 00 " give false, "0A" gives true, and null gives false, so a missing
        // reading does not count as a fault.
        return value != null && !"00".equals(value.trim());
    }
}
