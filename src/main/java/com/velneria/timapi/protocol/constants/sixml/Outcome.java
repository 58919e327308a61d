/*
 * Translates transaction outcomes between the library enum and the three protocol strings
 * "Successful", "Failed" and "Partial". It uses two mirror-image maps that are filled once during
 * class initialization and read by the static convert methods.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants for transaction status.
 *
 */
public final class Outcome {
    private static final Map<com.velneria.timapi.constants.Outcome, String> timApi2Protocol = new HashMap<com.velneria.timapi.constants.Outcome, String>();
    private static final Map<String, com.velneria.timapi.constants.Outcome> protocol2TimApi = new HashMap<String, com.velneria.timapi.constants.Outcome>();

    static {
        timApi2Protocol.put(com.velneria.timapi.constants.Outcome.SUCCESSFUL, "Successful");
        timApi2Protocol.put(com.velneria.timapi.constants.Outcome.FAILED, "Failed");
        timApi2Protocol.put(com.velneria.timapi.constants.Outcome.PARTIAL, "Partial");
        protocol2TimApi.put("Successful", com.velneria.timapi.constants.Outcome.SUCCESSFUL);
        protocol2TimApi.put("Failed", com.velneria.timapi.constants.Outcome.FAILED);
        protocol2TimApi.put("Partial", com.velneria.timapi.constants.Outcome.PARTIAL);
    }

    private Outcome() {
    }

    public static String convert(com.velneria.timapi.constants.Outcome outcome) {
        return timApi2Protocol.get(outcome);
    }

    /**
     * Exact, case-sensitive lookup, so "failed" gives null, as does null itself.
     */
    public static com.velneria.timapi.constants.Outcome convert(String outcome) {
        return protocol2TimApi.get(outcome);
    }


    /**
     * Returns null for unknown names. Because no stored value is null, the result is the same as
     * convert(String).
     */
    public static com.velneria.timapi.constants.Outcome convertIfValid(String outcome) {
        if (!protocol2TimApi.containsKey(outcome)) {
            return null;
        }
        return protocol2TimApi.get(outcome);
    }

}
