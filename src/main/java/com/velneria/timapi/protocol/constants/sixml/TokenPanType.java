/*
 * Converts the token PAN type enum to and from its protocol string through two static maps holding
 * the same three pairs in opposite directions; both must be edited together so that each string
 * converts back to its constant.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class TokenPanType {
    private static final Map<com.velneria.timapi.constants.TokenPanType, String> timApi2Protocol = new HashMap<>();

    static {
        timApi2Protocol.put(com.velneria.timapi.constants.TokenPanType.GTS, "GTS");
        timApi2Protocol.put(com.velneria.timapi.constants.TokenPanType.BNR2, "BNR2");
        // The protocol string here is mixed-case "Other", unlike the upper-case strings above, and
        // lookups compare exactly.
        timApi2Protocol.put(com.velneria.timapi.constants.TokenPanType.OTHER, "Other");
    }

    private static final Map<String, com.velneria.timapi.constants.TokenPanType> protocol2TimApi = new HashMap<>();

    static {
        protocol2TimApi.put("GTS", com.velneria.timapi.constants.TokenPanType.GTS);
        protocol2TimApi.put("BNR2", com.velneria.timapi.constants.TokenPanType.BNR2);
        protocol2TimApi.put("Other", com.velneria.timapi.constants.TokenPanType.OTHER);
    }

    private TokenPanType() {
    }

    public static String convert(final com.velneria.timapi.constants.TokenPanType timApiValue) {
        return timApi2Protocol.get(timApiValue);
    }

    public static com.velneria.timapi.constants.TokenPanType convert(final String protocolValue) {
        return protocol2TimApi.get(protocolValue);
    }

    /**
     * Returns null for any string not among the three keys, including null.
     */
    public static com.velneria.timapi.constants.TokenPanType convertIfValid(final String protocolValue) {
        return (!protocol2TimApi.containsKey(protocolValue)) ? null : protocol2TimApi.get(protocolValue);
    }
}
