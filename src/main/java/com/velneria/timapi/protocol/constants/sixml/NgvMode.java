/*
 * Would convert NgvMode constants to protocol strings and back through two static HashMaps, one
 * per direction. Neither static block adds an entry, so each conversion gives null.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.NgvMode to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. SOME_VALUE is "SomeValue").
 */
public final class NgvMode {

    private static final Map<com.velneria.timapi.constants.NgvMode, String> timApi2Protocol = new HashMap<>();
    static {
    }

    private static final Map<String, com.velneria.timapi.constants.NgvMode> protocol2TimApi = new HashMap<>();
    static {
    }

    private NgvMode() {}

    /**
     * Gives null for every constant, including null.
     */
    public static String convert(com.velneria.timapi.constants.NgvMode value) {
        return timApi2Protocol.get(value);
    }

    /**
     * Gives null for every string, including null.
     */
    public static com.velneria.timapi.constants.NgvMode convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * Gives the same null result as convert(String) for all inputs.
     */
    public static com.velneria.timapi.constants.NgvMode convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
