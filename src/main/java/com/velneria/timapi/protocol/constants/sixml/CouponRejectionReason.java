/*
 * Converts coupon rejection reasons between API constants and protocol strings through two static
 * HashMaps filled at class load. Both convert overloads are plain map lookups that give null on a
 * miss, with no exception.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.CouponRejectionReason to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. OTHER is "Other").
 */
public final class CouponRejectionReason {

    private static final Map<com.velneria.timapi.constants.CouponRejectionReason, String> timApi2Protocol = new HashMap<>();
    static {
        // This is the only entry, and it is mirrored in protocol2TimApi. Any other reason converts
        // to null.
        timApi2Protocol.put(com.velneria.timapi.constants.CouponRejectionReason.OTHER, "Other");
    }

    private static final Map<String, com.velneria.timapi.constants.CouponRejectionReason> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("Other", com.velneria.timapi.constants.CouponRejectionReason.OTHER);
    }

    private CouponRejectionReason() {}

    public static String convert(com.velneria.timapi.constants.CouponRejectionReason value) {
        return timApi2Protocol.get(value);
    }

    /**
     * The match is exact: "Other" gives OTHER, while "other" or null gives null.
     */
    public static com.velneria.timapi.constants.CouponRejectionReason convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * The containsKey check gives the same result as convert(String), because no key maps to null.
     */
    public static com.velneria.timapi.constants.CouponRejectionReason convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
