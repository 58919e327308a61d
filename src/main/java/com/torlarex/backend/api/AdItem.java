/*
 * Describes one advertising item returned by AdvertisingSource.fetch: its slot, its location, and
 * whether it is a video.
 */
package com.torlarex.backend.api;

public final class AdItem {

    public static final String SCREEN = "app-screen";

    public static final String BANNER = "app-banner";

    public final String slot;
    public final String url;
    public final boolean video;
    /** Optional; the url is shown when absent. */
    public final String title;
    public final String fileName;

    public AdItem(String slot, String url, boolean video, String title, String fileName) {
        this.slot = slot;
        this.url = url;
        this.video = video;
        this.title = title;
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        // Without a title this falls back to the url, e.g. "app-banner image " followed by the
        // url.
        return slot + " " + (video ? "video" : "image") + " " + (title != null ? title : url);
    }
}
