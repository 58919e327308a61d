/*
 * Would convert between the API CardReader constants and the protocol strings through two static
 * HashMaps, one per direction. Both static blocks add no entries, so every lookup, in either
 * direction, gives null.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.CardReader to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. SOME_VALUE is "SomeValue").
 */
public final class CardReader {

    private static final Map<com.velneria.timapi.constants.CardReader, String> timApi2Protocol = new HashMap<>();
    static {
    }

    private static final Map<String, com.velneria.timapi.constants.CardReader> protocol2TimApi = new HashMap<>();
    static {
    }

    private CardReader() {}

    /**
     * Gives null for any constant, including null.
     */
    public static String convert(com.velneria.timapi.constants.CardReader value) {
        return timApi2Protocol.get(value);
    }

    /**
     * Gives null for any string, including null; convertIfValid gives the same results.
     */
    public static com.velneria.timapi.constants.CardReader convert(String value) {
        return protocol2TimApi.get(value);
    }

    public static com.velneria.timapi.constants.CardReader convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
