/*
 * Plain mutable static fields with defaults; other code overwrites them when the server is chosen,
 * at login and when the config arrives, and every reader sees whatever was written last. The
 * dashboard helpers fall back to BASE_URL.
 */
package caltevex.velrabex.base.common;

import com.caltevex.velrabex.BuildConfig;

/**
 * Run-time values of the RVM app: the storage paths of {@link StoragePaths}, the backend
 * addresses that ClientApplication.setTestServer picks, and the device identity and settings
 * that login and the server config fill in.
 */
public class Constants extends StoragePaths {

    // ---- Backend addresses (ClientApplication.setTestServer) ----
    public static boolean isSGServer = false;
    /**
     * Empty until setTestServer picks a server.
     */
    public static String BASE_URL = "";
    public static String WEB_SOCKET_URL = "";
    public static String CONFIG_SERVER_URL = "";
    public static String DASHBOARD_SERVER_URL = "";

    /**
     * Both null and an empty string count as not configured.
     */
    public static boolean isDashboardConfigured() {
        // Checks for null first, because the field is public and can be assigned null.
        return DASHBOARD_SERVER_URL != null && !DASHBOARD_SERVER_URL.isEmpty();
    }

    /**
     * Falls back to BASE_URL when no dashboard URL is set.
     */
    public static String getDashboardBaseUrl() {
        // Example: with DASHBOARD_SERVER_URL empty and BASE_URL set, BASE_URL is returned.
        return isDashboardConfigured() ? DASHBOARD_SERVER_URL : BASE_URL;
    }

    /**
     * 2 = normal network, 0 = no network (BackTaskHandler).
     */
    public static int NET_LEVEL = 2;

    // ---- Device identity (login, control board) ----
    public static String DEVICE_CODE = "";
    public static String DEVICE_TOKEN = "";
    public static String RECYCLER_TOKEN = "";
    public static String YYY_DEVICE_ID = "";
    public static String MAC_ADDRESS = "";
    public static String FIRMWARE_VERSION = "";
    /**
     * Taken from the build, not from the server.
     */
    public static String APP_VER = BuildConfig.VERSION_NAME;
    public static String SEVICE_PHONE = "";
    public static String BRAND_LOGO = "";

    // ---- Settings from the server config ----
    /**
     * 0 shows the business (order) screens.
     */
    public static int BUSINESS_DISPLAY = 0;
    /**
     * In milliseconds; the default is 3 seconds.
     */
    public static long SEND_INTERVAL_MS = 3000;
    public static int maxRejectedContainer = 100;
    public static int maxVoucherContainer = 100;
    public static Double aiHeightRatio = 0.299;
    public static Double aiWidthRatio = 0.287;
    public static Integer weightCorrection = 0;

    // ---- Monitoring (POC) cameras ----
    public static boolean CONFIG_POC_VIDEO = false;
    /**
     * carmeraState is sized from this array when the class loads, so keep the two the same length
     * if this array is replaced.
     */
    public static String[] monitoringIp = {"192.168.2.112", "192.168.2.113", "192.168.2.114", "192.168.2.115", "192.168.2.116"};
    /**
     * Connection state of each camera in {@link #monitoringIp}.
     */
    public static boolean[] carmeraState = new boolean[monitoringIp.length];
}
