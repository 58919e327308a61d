/*
 * Converts counter type constants to protocol strings and back through two static HashMaps, one
 * per direction, filled at class load. Each pair is entered once in each map, so a round trip
 * returns the starting value.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.CounterType to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. SHIFT is "Shift").
 */
public final class CounterType {

    private static final Map<com.velneria.timapi.constants.CounterType, String> timApi2Protocol = new HashMap<>();
    static {
        // SHIFT becomes "Shift" and BALANCE becomes "Balance". The reverse pairs below have to
        // stay in step with these.
        timApi2Protocol.put(com.velneria.timapi.constants.CounterType.SHIFT, "Shift");
        timApi2Protocol.put(com.velneria.timapi.constants.CounterType.BALANCE, "Balance");
    }

    private static final Map<String, com.velneria.timapi.constants.CounterType> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("Shift", com.velneria.timapi.constants.CounterType.SHIFT);
        protocol2TimApi.put("Balance", com.velneria.timapi.constants.CounterType.BALANCE);
    }

    private CounterType() {}

    /**
     * A constant without an entry, or null, gives null.
     */
    public static String convert(com.velneria.timapi.constants.CounterType value) {
        return timApi2Protocol.get(value);
    }

    /**
     * Case-sensitive: "Balance" gives BALANCE, but "balance" or null gives null.
     */
    public static com.velneria.timapi.constants.CounterType convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * Gives the same result as convert(String), since no entry holds a null value.
     */
    public static com.velneria.timapi.constants.CounterType convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
