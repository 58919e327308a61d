/*
 * Converts the library's Theme constants to and from their SIXml protocol strings through two
 * static lookup tables that every caller shares.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.Theme to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. SOME_VALUE is "SomeValue").
 */
public final class Theme {

    private static final Map<com.velneria.timapi.constants.Theme, String> timApi2Protocol = new HashMap<>();
    static {
    }

    private static final Map<String, com.velneria.timapi.constants.Theme> protocol2TimApi = new HashMap<>();
    static {
    }

    private Theme() {}

    /**
     * Plain map lookup; a constant with no entry gives null rather than an exception.
     */
    public static String convert(com.velneria.timapi.constants.Theme value) {
        return timApi2Protocol.get(value);
    }

    public static com.velneria.timapi.constants.Theme convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * Checks the key first and returns null when it is absent, otherwise the mapped constant.
     */
    public static com.velneria.timapi.constants.Theme convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
