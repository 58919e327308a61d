/*
 * Mutable static backend settings: BASE_URL defaults to the HTTPS cloud host, and a non-empty
 * DASHBOARD_SERVER_URL replaces it for dashboard requests.
 */
package com.torlarex.domain.constants;

/** 默认后端地址和启动后的动态配置。 */
public final class BackendRuntime {
    public static int NET_LEVEL = 2;
    public static String BASE_URL = BackendHosts.PROTOCOL_HEADER + BackendHosts.HOST;
    public static String DASHBOARD_SERVER_URL = "";

    private BackendRuntime() {
        // 工具类。
    }

    /**
     * A null or empty dashboard address both count as not configured.
     */
    public static boolean isDashboardConfigured() {
        return DASHBOARD_SERVER_URL != null && !DASHBOARD_SERVER_URL.isEmpty();
    }

    public static String getDashboardBaseUrl() {
        return isDashboardConfigured() ? DASHBOARD_SERVER_URL : BASE_URL;
    }
}
