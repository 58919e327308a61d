/*
 * Converts receipt recipient constants to protocol strings and back through two static HashMaps
 * filled once at class load. The overloaded convert methods choose the direction by argument type
 * and give null, without throwing, for any value without an entry.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.Recipient to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. CARDHOLDER is "Cardholder").
 */
public final class Recipient {

    private static final Map<com.velneria.timapi.constants.Recipient, String> timApi2Protocol = new HashMap<>();
    static {
        // Three pairs: CARDHOLDER, BOTH and MERCHANT. Each is mirrored in protocol2TimApi, and
        // adding a recipient needs a put in both maps.
        timApi2Protocol.put(com.velneria.timapi.constants.Recipient.CARDHOLDER, "Cardholder");
        timApi2Protocol.put(com.velneria.timapi.constants.Recipient.BOTH, "Both");
        timApi2Protocol.put(com.velneria.timapi.constants.Recipient.MERCHANT, "Merchant");
    }

    private static final Map<String, com.velneria.timapi.constants.Recipient> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("Cardholder", com.velneria.timapi.constants.Recipient.CARDHOLDER);
        protocol2TimApi.put("Both", com.velneria.timapi.constants.Recipient.BOTH);
        protocol2TimApi.put("Merchant", com.velneria.timapi.constants.Recipient.MERCHANT);
    }

    private Recipient() {}

    /**
     * For example, BOTH gives "Both". A constant without an entry, or null, gives null.
     */
    public static String convert(com.velneria.timapi.constants.Recipient value) {
        return timApi2Protocol.get(value);
    }

    /**
     * Case-sensitive and exact: "Merchant" gives MERCHANT, while "merchant" or null gives null.
     */
    public static com.velneria.timapi.constants.Recipient convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * Gives the same result as convert(String), since no key maps to null.
     */
    public static com.velneria.timapi.constants.Recipient convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
