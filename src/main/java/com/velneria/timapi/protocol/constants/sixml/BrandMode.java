/*
 * Keeps two static HashMaps, one for each direction, filled by static initializers when the class
 * loads. The overloaded convert methods only look up the matching map. A pair has to be entered in
 * both maps, or conversion works in one direction only.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.BrandMode to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. SELECTED is "Selected").
 */
public final class BrandMode {

    private static final Map<com.velneria.timapi.constants.BrandMode, String> timApi2Protocol = new HashMap<>();
    static {
        timApi2Protocol.put(com.velneria.timapi.constants.BrandMode.SELECTED, "Selected");
    }

    private static final Map<String, com.velneria.timapi.constants.BrandMode> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("Selected", com.velneria.timapi.constants.BrandMode.SELECTED);
    }

    private BrandMode() {}

    /**
     * A constant without an entry, or null, gives null rather than an exception.
     */
    public static String convert(com.velneria.timapi.constants.BrandMode value) {
        return timApi2Protocol.get(value);
    }

    /**
     * The lookup is case-sensitive, so "selected" or null gives null, the same result as
     * convertIfValid.
     */
    public static com.velneria.timapi.constants.BrandMode convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * The containsKey check changes no result while no key maps to a null value; an unknown key
     * gives null either way.
     */
    public static com.velneria.timapi.constants.BrandMode convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
