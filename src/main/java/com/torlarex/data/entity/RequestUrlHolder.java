package com.torlarex.data.entity;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public class RequestUrlHolder {
    /**
     * Each thread keeps its own current URL, so concurrent requests do not overwrite each other.
     */
    private static final ThreadLocal<String> REQUEST_URL = new ThreadLocal<>();

    // URLs remembered against failures, so they can still be read after clear() has reset the
    // ThreadLocal or from another thread.
    private static final Map<Throwable, String> FAILED_URLS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void setUrl(String url) {
        REQUEST_URL.set(url);
    }

    public static String getUrl() {
        // Gives an empty string when no URL is set on this thread.
        return Objects.requireNonNullElse(REQUEST_URL.get(), "");
    }

    /** Tags {@code failure} with {@code url} so {@link #urlFor} can return it after {@link #clear()}. */
    public static void rememberFailure(Throwable failure, String url) {
        if (failure != null && url != null) {
            FAILED_URLS.put(failure, url);
        }
    }

    /**
     * The URL tagged on this failure or on its direct cause. Falls back to {@link #getUrl()} for a
     * throwable that carries no tag.
     */
    public static String urlFor(Throwable failure) {
        if (failure != null) {
            String url = FAILED_URLS.get(failure);
            if (url != null) {
                return url;
            }
            Throwable cause = failure.getCause();
            // Only one level of cause is checked; the self-cause guard avoids looking up the same
            // key twice.
            if (cause != null && cause != failure) {
                String causeUrl = FAILED_URLS.get(cause);
                if (causeUrl != null) {
                    return causeUrl;
                }
            }
        }
        return getUrl();
    }

    public static void clear() {
        // Removes only this thread's URL; tags stored against failures stay.
        REQUEST_URL.remove();
    }
}
