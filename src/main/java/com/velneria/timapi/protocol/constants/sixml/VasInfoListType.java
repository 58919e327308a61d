/*
 * Translates between the library's VasInfoListType enum and its three protocol names, in both
 * directions. Two private maps are filled once in the static block and then only read by the
 * static convert overloads and convertIfValid.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class VasInfoListType {
    private static final Map<com.velneria.timapi.constants.VasInfoListType, String> timApi2Protocol = new HashMap<com.velneria.timapi.constants.VasInfoListType, String>();
    private static final Map<String, com.velneria.timapi.constants.VasInfoListType> protocol2TimApi;
    
    static {
        // Names keep their hyphens and are matched exactly, so "WOL-Match" maps to WOL_MATCH,
        // while "WOL_Match" or "wol-match" yields null.
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoListType.WOL_MATCH, "WOL-Match");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoListType.WOL_PROGRAM, "WOL-Program");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoListType.TWINT, "TWINT");

        protocol2TimApi = new HashMap<String, com.velneria.timapi.constants.VasInfoListType>();
        protocol2TimApi.put("WOL-Match", com.velneria.timapi.constants.VasInfoListType.WOL_MATCH);
        protocol2TimApi.put("WOL-Program", com.velneria.timapi.constants.VasInfoListType.WOL_PROGRAM);
        protocol2TimApi.put("TWINT", com.velneria.timapi.constants.VasInfoListType.TWINT);
    }

    private VasInfoListType() {
        super();
    }
    
    public static String convert(final com.velneria.timapi.constants.VasInfoListType value) {
    	return timApi2Protocol.get(value);
    }
    
    public static com.velneria.timapi.constants.VasInfoListType convert(final String value) {
    	return protocol2TimApi.get(value);
    }
    
    /**
     * Returns the same as convert(String), since no stored value is null; unknown or null text
     * gives null.
     */
    public static com.velneria.timapi.constants.VasInfoListType convertIfValid(final String type) {
        return protocol2TimApi.containsKey(type) ? protocol2TimApi.get(type) : null;
    }
}
