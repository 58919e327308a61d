package com.torlarex.portal;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The operator-facing QR payload that points the portal backend at an environment or a custom URL.
 *
 * <p>One grammar: {@code PORTALBACKEND:} followed by a URL, or by {@code DEFAULT}, which clears any custom URL and returns
 * the machine to its environment.
 *
 * <p>Pure Java so the grammar is tested without a device.
 */
public final class PortalQrCode {

    /** The QR payload prefix every command carries. */
    public static final String PREFIX = "PORTALBACKEND:";

    /** The command that clears a custom URL. */
    public static final String DEFAULT = "DEFAULT";

    /**
     * The accepted URL shape: an http(s) URL whose host looks like a DNS name and whose path is harmless. Deliberately not
     * general URL validation.
     */
    private static final Pattern URL = Pattern.compile(
            "^https?://[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+(:\\d{1,5})?(/[A-Za-z0-9._~/-]*)?$");

    private PortalQrCode() {
    }

    /** A parsed payload: either {@link #DEFAULT} or a custom URL. */
    public static final class Command {
        /** The custom URL, or null meaning {@link #DEFAULT}. */
        public final String url;

        Command(String url) {
            this.url = url;
        }

        /** What the scan showed the operator: the URL, or {@link #DEFAULT}. */
        public String describe() {
            return url == null ? DEFAULT : url;
        }
    }

    /**
     * Reads a scanned value as a portal command, or null when it is no portal command or its URL is not accepted.
     *
     * @param allowCleartext whether plain {@code http://} is accepted
     */
    public static Command parse(String scanned, boolean allowCleartext) {
        if (scanned == null) {
            return null;
        }
        // Trimmed and matched on the prefix without regard to case, so "portalbackend: default" is
        // accepted.
        String value = scanned.trim();
        if (!value.toUpperCase(Locale.ROOT).startsWith(PREFIX)) {
            return null;
        }
        String body = value.substring(PREFIX.length()).trim();
        if (DEFAULT.equalsIgnoreCase(body)) {
            return new Command(null);
        }
        String url = normalize(body, allowCleartext);
        return url == null ? null : new Command(url);
    }

    /**
     * Canonicalises a URL into the form it is stored in, or null when it is not one for this purpose. https is required
     * unless the caller allows clear-text, in which case plain http is taken too. The scheme is lower-cased and all
     * trailing slashes are dropped.
     */
    public static String normalize(String url, boolean allowCleartext) {
        if (url == null) {
            return null;
        }
        String candidate;
        if (startsWithIgnoreCase(url, "https://")) {
            // Only the scheme is lower-cased; host and path stay as scanned.
            candidate = "https://" + url.substring(8);
        } else if (allowCleartext && startsWithIgnoreCase(url, "http://")) {
            candidate = "http://" + url.substring(7);
        } else {
            return null;
        }
        while (candidate.endsWith("/")) {
            candidate = candidate.substring(0, candidate.length() - 1);
        }
        // The pattern allows no query, fragment, user info or single-label host such as
        // "localhost".
        return URL.matcher(candidate).matches() ? candidate : null;
    }

    private static boolean startsWithIgnoreCase(String value, String prefix) {
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
