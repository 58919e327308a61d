/*
 * Keeps one process-wide URL string; volatile makes a set visible to other threads.
 */
package com.torlarex.data;

public final class WebSocketConfig {
    private static volatile String url;

    private WebSocketConfig() {}

    public static void setUrl(String value) { url = value; }

    public static String getUrl() { return url; }
}
