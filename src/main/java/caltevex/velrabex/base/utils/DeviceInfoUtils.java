/*
 * Describes the device's time zone and network address as text for reports. It reads the default
 * time zone and the system's list of network interfaces.
 */
package caltevex.velrabex.base.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Facts about the device for reports.
 */
public class DeviceInfoUtils {

    /**
     * @return the time zone as its id and offset, e.g. "Asia/Singapore GMT+08:00"
     */
    public static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // Uses the offset at the current instant, so daylight saving is included. For example,
        // -9000000 ms is -150 minutes, which prints as GMT-02:30.
        int minutes = tz.getOffset(System.currentTimeMillis()) / 60000;
        return String.format("%s GMT%s%02d:%02d", tz.getID(), minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * @return the first IPv4 address of an interface that is up and not loopback, or ""
     */
    public static String getDeviceIpAddress(Context context) {
        try {
            // Interfaces and addresses are tried in the order the system lists them, and the first
            // IPv4 match wins. A device with two active networks reports only one of them.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces gives the same empty text as having no address.
            return "";
        }
        return "";
    }
}
