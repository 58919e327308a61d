package caltevex.velrabex.base.entity;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Thread-local holder for the URL currently being requested.
 */
public class RequestUrlHolder {

    /**
     * Each thread sees only its own URL; clear must be called on that thread to drop it.
     */
    private static final ThreadLocal<String> REQUEST_URL = new ThreadLocal<>();

    /**
     * Fallback map from a failure throwable to the URL of the request that
     * produced it, usable from any thread. Keys are held weakly so entries
     * self-expire once the {@link Throwable} is garbage-collected.
     */
    private static final Map<Throwable, String> FAILED_URLS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void setUrl(String url) {
        REQUEST_URL.set(url);
    }

    public static String getUrl() {
        // Returns an empty string rather than null when nothing was set on this thread.
        return Objects.requireNonNullElse(REQUEST_URL.get(), "");
    }

    /**
     * Records the URL against the given throwable; ignored if either is null.
     */
    public static void rememberFailure(Throwable cause, String url) {
        if (cause == null || url == null) return;
        FAILED_URLS.put(cause, url);
    }

    /**
     * Resolve the most precise URL for the given throwable. Prefers a
     * failure recorded against this exact throwable, then one recorded
     * against its direct cause, and finally the thread-local URL.
     */
    public static String urlFor(Throwable t) {
        if (t != null) {
            String fromThrowable = FAILED_URLS.get(t);
            if (fromThrowable != null) return fromThrowable;
            Throwable cause = t.getCause();
            // Only the direct cause is checked, not the whole cause chain; the self-check stops a
            // throwable whose cause is itself.
            if (cause != null && cause != t) {
                String fromCause = FAILED_URLS.get(cause);
                if (fromCause != null) return fromCause;
            }
        }
        // Falls back to this thread's URL, which may belong to a different request when the
        // failure is handled on another thread.
        return getUrl();
    }

    public static void clear() {
        REQUEST_URL.remove();
    }
}
