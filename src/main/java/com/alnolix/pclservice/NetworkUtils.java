/*
 * A non-instantiable holder of one static connectivity check.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state helper of the PCL service. */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the device has an active, connected network. */
    static boolean isConnected(Context context) {
        // A missing ConnectivityManager and the lack of an active network both give false instead
        // of an error.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
