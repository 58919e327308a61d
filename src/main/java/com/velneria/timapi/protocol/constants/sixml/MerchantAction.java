/*
 * Converts merchant action constants to protocol strings and back through two static HashMaps
 * filled at class load. Each direction is a single map lookup that yields null, not an exception,
 * for an unknown value.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.MerchantAction to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. NONE is "None").
 */
public final class MerchantAction {

    private static final Map<com.velneria.timapi.constants.MerchantAction, String> timApi2Protocol = new HashMap<>();
    static {
        // NONE is the only pair, and it is mirrored in protocol2TimApi. Any other action converts
        // to null.
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantAction.NONE, "None");
    }

    private static final Map<String, com.velneria.timapi.constants.MerchantAction> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("None", com.velneria.timapi.constants.MerchantAction.NONE);
    }

    private MerchantAction() {}

    /**
     * A constant without an entry, or null, gives null.
     */
    public static String convert(com.velneria.timapi.constants.MerchantAction value) {
        return timApi2Protocol.get(value);
    }

    /**
     * The match is exact: "None" gives NONE, while "none" or null gives null.
     */
    public static com.velneria.timapi.constants.MerchantAction convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * Gives the same result as convert(String), since no key maps to null.
     */
    public static com.velneria.timapi.constants.MerchantAction convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
