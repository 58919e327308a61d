/*
 * Converts cardholder verification method constants to protocol strings and back through two
 * static HashMaps filled once at class load. The overloaded convert methods pick the direction by
 * argument type, and both give null on an unknown value.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.Cvm to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. OTHER is "Other").
 */
public final class Cvm {

    private static final Map<com.velneria.timapi.constants.Cvm, String> timApi2Protocol = new HashMap<>();
    static {
        // Four pairs, such as NO_CVM to "NoCvm" and PIN_SIGNATURE to "PinSignature". Each must
        // have its reversed twin in protocol2TimApi.
        timApi2Protocol.put(com.velneria.timapi.constants.Cvm.OTHER, "Other");
        timApi2Protocol.put(com.velneria.timapi.constants.Cvm.NO_CVM, "NoCvm");
        timApi2Protocol.put(com.velneria.timapi.constants.Cvm.PIN_SIGNATURE, "PinSignature");
        timApi2Protocol.put(com.velneria.timapi.constants.Cvm.SIGNATURE, "Signature");
    }

    private static final Map<String, com.velneria.timapi.constants.Cvm> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("Other", com.velneria.timapi.constants.Cvm.OTHER);
        protocol2TimApi.put("NoCvm", com.velneria.timapi.constants.Cvm.NO_CVM);
        protocol2TimApi.put("PinSignature", com.velneria.timapi.constants.Cvm.PIN_SIGNATURE);
        protocol2TimApi.put("Signature", com.velneria.timapi.constants.Cvm.SIGNATURE);
    }

    private Cvm() {}

    /**
     * A constant without an entry, or null, gives null rather than an exception.
     */
    public static String convert(com.velneria.timapi.constants.Cvm value) {
        return timApi2Protocol.get(value);
    }

    /**
     * Case-sensitive and exact: "PinSignature" gives PIN_SIGNATURE, while "Pin Signature",
     * "pinsignature" or null gives null.
     */
    public static com.velneria.timapi.constants.Cvm convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * Gives the same result as convert(String), since no key maps to a null value.
     */
    public static com.velneria.timapi.constants.Cvm convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
