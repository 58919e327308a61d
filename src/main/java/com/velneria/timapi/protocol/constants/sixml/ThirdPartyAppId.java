/*
 * Maps the third-party app identifier enum to and from its protocol string, using two static maps
 * that hold the single pair in opposite directions and must be changed together.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class ThirdPartyAppId {
    private static final Map<com.velneria.timapi.constants.ThirdPartyAppId, String> timApi2Protocol = new HashMap<>();

    static {
        timApi2Protocol.put(com.velneria.timapi.constants.ThirdPartyAppId.LINKLY_SLAVE_APP, "LinklySlaveApp");
    }

    private static final Map<String, com.velneria.timapi.constants.ThirdPartyAppId> protocol2TimApi = new HashMap<>();

    static {
        protocol2TimApi.put("LinklySlaveApp", com.velneria.timapi.constants.ThirdPartyAppId.LINKLY_SLAVE_APP);
    }

    private ThirdPartyAppId() {
    }

    public static String convert(final com.velneria.timapi.constants.ThirdPartyAppId timApiValue) {
        return timApi2Protocol.get(timApiValue);
    }

    /**
     * Exact, case-sensitive lookup; any other string, or null, returns null.
     */
    public static com.velneria.timapi.constants.ThirdPartyAppId convert(final String protocolValue) {
        return protocol2TimApi.get(protocolValue);
    }

    /**
     * Gives the same result as convert(String): null unless the string is a key.
     */
    public static com.velneria.timapi.constants.ThirdPartyAppId convertIfValid(final String protocolValue) {
        return (!protocol2TimApi.containsKey(protocolValue)) ? null : protocol2TimApi.get(protocolValue);
    }
}
