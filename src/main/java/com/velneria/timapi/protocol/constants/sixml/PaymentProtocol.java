/*
 * Translates payment protocol identifiers between the library enum and their protocol strings,
 * using two mirror-image maps that hold six pairs each. The maps are filled once during class
 * initialization and only read by the static methods. Any unknown value in either direction
 * results in null rather than an exception.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class PaymentProtocol {
    private static final Map<com.velneria.timapi.constants.PaymentProtocol, String> timApi2Protocol = new HashMap<com.velneria.timapi.constants.PaymentProtocol, String>();
    private static final Map<String, com.velneria.timapi.constants.PaymentProtocol> protocol2TimApi = new HashMap<String, com.velneria.timapi.constants.PaymentProtocol>();

    static {
        timApi2Protocol.put(com.velneria.timapi.constants.PaymentProtocol.EP2, "ep2");
        timApi2Protocol.put(com.velneria.timapi.constants.PaymentProtocol.EV, "ev");
        timApi2Protocol.put(com.velneria.timapi.constants.PaymentProtocol.VM, "vm");
        // The wire name starts with a digit and uses mixed case, unlike the other lowercase names,
        // so it must be spelled exactly as "3CXml" in both maps.
        timApi2Protocol.put(com.velneria.timapi.constants.PaymentProtocol.V3CXML, "3CXml");
        timApi2Protocol.put(com.velneria.timapi.constants.PaymentProtocol.CTAP, "ctap");
        timApi2Protocol.put(com.velneria.timapi.constants.PaymentProtocol.OTHER, "other");

        protocol2TimApi.put("ep2", com.velneria.timapi.constants.PaymentProtocol.EP2);
        protocol2TimApi.put("ev", com.velneria.timapi.constants.PaymentProtocol.EV);
        protocol2TimApi.put("vm", com.velneria.timapi.constants.PaymentProtocol.VM);
        protocol2TimApi.put("3CXml", com.velneria.timapi.constants.PaymentProtocol.V3CXML);
        protocol2TimApi.put("ctap", com.velneria.timapi.constants.PaymentProtocol.CTAP);
        protocol2TimApi.put("other", com.velneria.timapi.constants.PaymentProtocol.OTHER);
    }

    private PaymentProtocol() {
    }

    public static String convert(com.velneria.timapi.constants.PaymentProtocol paymentProtocol) {
        return timApi2Protocol.get(paymentProtocol);
    }

    /**
     * Case-sensitive lookup: "EP2" gives null, and only "ep2" maps to EP2.
     */
    public static com.velneria.timapi.constants.PaymentProtocol convert(String paymentProtocol) {
        return protocol2TimApi.get(paymentProtocol);
    }


    /**
     * Returns null for names outside the six listed. Since no value is null, the result matches
     * convert(String).
     */
    public static com.velneria.timapi.constants.PaymentProtocol convertIfValid(String paymentProtocol) {
        if (!protocol2TimApi.containsKey(paymentProtocol)) {
            return null;
        }
        return protocol2TimApi.get(paymentProtocol);
    }

}
