/*
 * Would convert response types between API constants and protocol strings through two static
 * HashMaps, one per direction. Both static blocks are empty, so each lookup, in either direction,
 * gives null.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.ResponseType to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. SOME_VALUE is "SomeValue").
 */
public final class ResponseType {

    private static final Map<com.velneria.timapi.constants.ResponseType, String> timApi2Protocol = new HashMap<>();
    static {
    }

    private static final Map<String, com.velneria.timapi.constants.ResponseType> protocol2TimApi = new HashMap<>();
    static {
    }

    private ResponseType() {}

    /**
     * Gives null for every constant, including null.
     */
    public static String convert(com.velneria.timapi.constants.ResponseType value) {
        return timApi2Protocol.get(value);
    }

    /**
     * Gives null for every string, including null.
     */
    public static com.velneria.timapi.constants.ResponseType convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * Gives the same null result as convert(String).
     */
    public static com.velneria.timapi.constants.ResponseType convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
