/*
 * Converts management status constants to protocol strings and back through two static HashMaps
 * filled when the class loads. The overloaded convert methods pick the direction by argument type,
 * and both return null, without throwing, for a value that has no entry.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.ManagementStatus to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. CLOSED is "Closed").
 */
public final class ManagementStatus {

    private static final Map<com.velneria.timapi.constants.ManagementStatus, String> timApi2Protocol = new HashMap<>();
    static {
        // CLOSED becomes "Closed" and OPEN becomes "Open". The reversed pairs below must match
        // these exactly for round trips to work.
        timApi2Protocol.put(com.velneria.timapi.constants.ManagementStatus.CLOSED, "Closed");
        timApi2Protocol.put(com.velneria.timapi.constants.ManagementStatus.OPEN, "Open");
    }

    private static final Map<String, com.velneria.timapi.constants.ManagementStatus> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("Closed", com.velneria.timapi.constants.ManagementStatus.CLOSED);
        protocol2TimApi.put("Open", com.velneria.timapi.constants.ManagementStatus.OPEN);
    }

    private ManagementStatus() {}

    /**
     * A constant without an entry, or null, gives null.
     */
    public static String convert(com.velneria.timapi.constants.ManagementStatus value) {
        return timApi2Protocol.get(value);
    }

    /**
     * Case-sensitive: "Open" gives OPEN, but "open", "OPEN" or null gives null.
     */
    public static com.velneria.timapi.constants.ManagementStatus convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * Gives the same result as convert(String), because no key maps to a null value.
     */
    public static com.velneria.timapi.constants.ManagementStatus convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
