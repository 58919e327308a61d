/*
 * Translates entry modes between the API's PosEntryMode enum and the integer codes used in
 * protocol messages, in both directions. Two static HashMaps hold the pairs, one keyed by enum
 * constant and one keyed by code. Each is filled once in its own static block when the class loads
 * and is only read after that. The three static methods each make one lookup, so no instance or
 * call order is needed.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines all PosEntryModes of the protocol. This class is used by TimApi to make the conversion between
 * its PosEntryMode enum and the integers defined in the SIXML.
 */
public final class PosEntryMode {

    /**
     * Enum-to-code table read by convert(PosEntryMode). Its pairs must stay the exact inverse of
     * protocol2TimApi; a constant added here without the reverse entry can be sent but decodes to
     * null. The codes are not contiguous: 0 to 6, 20 to 24, 90 to 95 and 97 to 99.
     */
    private static final Map<com.velneria.timapi.constants.PosEntryMode, Integer> timApi2Protocol = new HashMap<>();
    static {
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.UNSPECIFIED, 0);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.MANUAL, 1);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.MAG_STRIPE_INCOMPLETE, 2);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.BAR_CODE, 3);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.OCR, 4);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.ICC, 5);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.ICC_PAN, 6);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.REFERENCE_BASED, 20);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.BLUETOOTH_LOW_ENERGY, 21);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.QRC_ON_TERMINAL, 22);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.QRC_ON_MOBILE, 23);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.TOKEN_BASED_ECOMMERCE, 24);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.MAG_STRIPE, 90);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.MAG_STRIPE_FALLBACK, 91);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.MAG_STRIPE_FALLBACK_AGAIN, 92);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.MAG_STRIPE_FALLBACK_ICC_FAIL, 93);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.EMERGENCY_DATA_ENTRY, 94);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.ECOMMERCE, 95);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.CTLESS_ICC, 97);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.CTLESS_MAG_STRIGE, 98);
        timApi2Protocol.put(com.velneria.timapi.constants.PosEntryMode.CTLESS_ICC_PAN, 99);
    }

    /**
     * Code-to-enum table read by both decoding methods; any code missing here, for example 7 or
     * 96, decodes to null.
     */
    private static final Map<Integer, com.velneria.timapi.constants.PosEntryMode> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put(0, com.velneria.timapi.constants.PosEntryMode.UNSPECIFIED);
        protocol2TimApi.put(1, com.velneria.timapi.constants.PosEntryMode.MANUAL);
        protocol2TimApi.put(2, com.velneria.timapi.constants.PosEntryMode.MAG_STRIPE_INCOMPLETE);
        protocol2TimApi.put(3, com.velneria.timapi.constants.PosEntryMode.BAR_CODE);
        protocol2TimApi.put(4, com.velneria.timapi.constants.PosEntryMode.OCR);
        protocol2TimApi.put(5, com.velneria.timapi.constants.PosEntryMode.ICC);
        protocol2TimApi.put(6, com.velneria.timapi.constants.PosEntryMode.ICC_PAN);
        protocol2TimApi.put(20, com.velneria.timapi.constants.PosEntryMode.REFERENCE_BASED);
        protocol2TimApi.put(21, com.velneria.timapi.constants.PosEntryMode.BLUETOOTH_LOW_ENERGY);
        protocol2TimApi.put(22, com.velneria.timapi.constants.PosEntryMode.QRC_ON_TERMINAL);
        protocol2TimApi.put(23, com.velneria.timapi.constants.PosEntryMode.QRC_ON_MOBILE);
        protocol2TimApi.put(24, com.velneria.timapi.constants.PosEntryMode.TOKEN_BASED_ECOMMERCE);
        protocol2TimApi.put(90, com.velneria.timapi.constants.PosEntryMode.MAG_STRIPE);
        protocol2TimApi.put(91, com.velneria.timapi.constants.PosEntryMode.MAG_STRIPE_FALLBACK);
        protocol2TimApi.put(92, com.velneria.timapi.constants.PosEntryMode.MAG_STRIPE_FALLBACK_AGAIN);
        protocol2TimApi.put(93, com.velneria.timapi.constants.PosEntryMode.MAG_STRIPE_FALLBACK_ICC_FAIL);
        protocol2TimApi.put(94, com.velneria.timapi.constants.PosEntryMode.EMERGENCY_DATA_ENTRY);
        protocol2TimApi.put(95, com.velneria.timapi.constants.PosEntryMode.ECOMMERCE);
        protocol2TimApi.put(97, com.velneria.timapi.constants.PosEntryMode.CTLESS_ICC);
        protocol2TimApi.put(98, com.velneria.timapi.constants.PosEntryMode.CTLESS_MAG_STRIGE);
        protocol2TimApi.put(99, com.velneria.timapi.constants.PosEntryMode.CTLESS_ICC_PAN);
    }

    private PosEntryMode() {}

    /**
     * Looks up the constant and unboxes the Integer to int, so MAG_STRIPE gives 90. A null
     * argument or a constant with no entry makes get return null, and the unboxing then throws
     * NullPointerException.
     */
    public static int convert(com.velneria.timapi.constants.PosEntryMode posEntryMode) {
        return timApi2Protocol.get(posEntryMode);
    }

    /**
     * Returns null rather than throwing for an unknown code, e.g. 21 gives BLUETOOTH_LOW_ENERGY
     * and 50 gives null.
     */
    public static com.velneria.timapi.constants.PosEntryMode convert(int posEntryMode) {
        return protocol2TimApi.get(posEntryMode);
    }

    /**
     * Takes a boxed Integer so an absent field can be passed as null without unboxing at the call
     * site; HashMap accepts a null key, so containsKey is false and null is returned, as for any
     * unmapped code.
     */
    public static com.velneria.timapi.constants.PosEntryMode convertIfValid(Integer posEntryMode) {
        if( !protocol2TimApi.containsKey(posEntryMode)){
            return null;
        }
        return protocol2TimApi.get(posEntryMode);
    }

}
