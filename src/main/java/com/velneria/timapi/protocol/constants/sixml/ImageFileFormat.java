/*
 * Converts image file format constants to protocol strings and back through two static HashMaps
 * filled at class load. Each direction is a single map lookup that gives null, not an exception,
 * for a value without an entry.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.ImageFileFormat to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. JPEG is "Jpeg").
 */
public final class ImageFileFormat {

    private static final Map<com.velneria.timapi.constants.ImageFileFormat, String> timApi2Protocol = new HashMap<>();
    static {
        // JPEG is the only pair, and it is mirrored in protocol2TimApi. Any other format converts
        // to null.
        timApi2Protocol.put(com.velneria.timapi.constants.ImageFileFormat.JPEG, "Jpeg");
    }

    private static final Map<String, com.velneria.timapi.constants.ImageFileFormat> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("Jpeg", com.velneria.timapi.constants.ImageFileFormat.JPEG);
    }

    private ImageFileFormat() {}

    /**
     * A constant without an entry, or null, gives null.
     */
    public static String convert(com.velneria.timapi.constants.ImageFileFormat value) {
        return timApi2Protocol.get(value);
    }

    /**
     * Case-sensitive: "Jpeg" gives JPEG, but "JPEG", "jpeg" or null gives null.
     */
    public static com.velneria.timapi.constants.ImageFileFormat convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * Gives the same result as convert(String), since no key maps to null.
     */
    public static com.velneria.timapi.constants.ImageFileFormat convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
