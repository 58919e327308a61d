/*
 * Translates reasons between the API's Reason enum and the string names used in protocol messages,
 * in both directions. Two static HashMaps, one per direction, are filled in static blocks at class
 * load and only read afterwards. Each of the three static converters makes a single lookup.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class Reason {

    /**
     * Must stay the inverse of protocol2TimApi; a constant added to only one table converts one
     * way and comes back as null the other way.
     */
    private static final Map<com.velneria.timapi.constants.Reason, String> timApi2Protocol = new HashMap<>();
    static {
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.OK, "Ok");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.CORR, "Corr");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.STOP, "Stop");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.CARD_READER, "CardReader");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.AUTO_CONFIRM, "AutoConfirm");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.TIMEOUT, "Timeout");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.CODE_OK, "CodeOk");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.CODE_NOK, "CodeNok");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.PIN_OK, "PinOk");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.PIN_NOK, "PinNok");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.F1, "F1");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.F2, "F2");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.F3, "F3");
        timApi2Protocol.put(com.velneria.timapi.constants.Reason.OTHER_KEY, "OtherKey");
    }

    /**
     * Keys are exact, case-sensitive names, so "PinNok" decodes to PIN_NOK but "PINNOK" or
     * "Pin_Nok" decode to null.
     */
    private static final Map<String, com.velneria.timapi.constants.Reason> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("Ok", com.velneria.timapi.constants.Reason.OK);
        protocol2TimApi.put("Corr", com.velneria.timapi.constants.Reason.CORR);
        protocol2TimApi.put("Stop", com.velneria.timapi.constants.Reason.STOP);
        protocol2TimApi.put("CardReader", com.velneria.timapi.constants.Reason.CARD_READER);
        protocol2TimApi.put("AutoConfirm", com.velneria.timapi.constants.Reason.AUTO_CONFIRM);
        protocol2TimApi.put("Timeout", com.velneria.timapi.constants.Reason.TIMEOUT);
        protocol2TimApi.put("CodeOk", com.velneria.timapi.constants.Reason.CODE_OK);
        protocol2TimApi.put("CodeNok", com.velneria.timapi.constants.Reason.CODE_NOK);
        protocol2TimApi.put("PinOk", com.velneria.timapi.constants.Reason.PIN_OK);
        protocol2TimApi.put("PinNok", com.velneria.timapi.constants.Reason.PIN_NOK);
        protocol2TimApi.put("F1", com.velneria.timapi.constants.Reason.F1);
        protocol2TimApi.put("F2", com.velneria.timapi.constants.Reason.F2);
        protocol2TimApi.put("F3", com.velneria.timapi.constants.Reason.F3);
        protocol2TimApi.put("OtherKey", com.velneria.timapi.constants.Reason.OTHER_KEY);
    }

    private Reason() {}

    /**
     * Looks up the name to send; OTHER_KEY gives "OtherKey", while null or a constant with no
     * entry gives null rather than an exception.
     */
    public static String convert(com.velneria.timapi.constants.Reason reason) {
        return timApi2Protocol.get(reason);
    }

    /**
     * Plain lookup of a received name; unknown names and null both give null.
     */
    public static com.velneria.timapi.constants.Reason convert(String reason) {
        return protocol2TimApi.get(reason);
    }

    /**
     * Returns null when the key is absent, including for a null name; for any present key it
     * returns the same constant as convert(String), e.g. "F2" gives F2.
     */
    public static com.velneria.timapi.constants.Reason convertIfValid(String reason) {
        if( !protocol2TimApi.containsKey(reason)) {
            return null;
        }
        return protocol2TimApi.get(reason);
    }

}
