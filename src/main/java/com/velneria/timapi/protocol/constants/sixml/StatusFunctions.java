/*
 * Translates status function flags between the library's enum and the integer bit mask used on the
 * protocol side. Two hand-filled maps hold the same fourteen pairs in opposite directions. Each
 * protocol value is a distinct single power of two from 1 to 8192, so a set of functions packs
 * into one int by OR and unpacks by AND. Both maps are filled once in static initializers and only
 * read afterwards. Any new constant must be added to both maps for a round trip to give back the
 * same set.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class StatusFunctions {
    /**
     * Enum-to-bit direction, read only by the set-to-int convert.
     */
    private static final Map<com.velneria.timapi.constants.StatusFunctions, Integer> timApi2Protocol = new HashMap<>();

    static {
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.FEATURE_REQUEST, 1);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.TERMINAL_STATUS, 4);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.SYSTEM_INFORMATION, 8);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.APPLICATION_INFORMATION, 16);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.HARDWARE_INFORMATION, 32);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.KEEP_ALIVE, 2);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.LICENSE_CHANGED, 64);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.VAS_INFO, 128);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.ERROR, 256);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.CHANGE_LANGUAGE, 512);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.KEY_PRESS, 1024);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.CONFIGURATION_CHANGED, 2048);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.WAKE_UP, 4096);
        timApi2Protocol.put(com.velneria.timapi.constants.StatusFunctions.TRANSACTION_INFO_REQUEST, 8192);
    }

    /**
     * Bit-to-enum direction; its keys are the only bits the int-to-set convert recognises.
     */
    private static final Map<Integer, com.velneria.timapi.constants.StatusFunctions> protocol2TimApi = new HashMap<>();

    static {
        protocol2TimApi.put(1, com.velneria.timapi.constants.StatusFunctions.FEATURE_REQUEST);
        protocol2TimApi.put(4, com.velneria.timapi.constants.StatusFunctions.TERMINAL_STATUS);
        protocol2TimApi.put(8, com.velneria.timapi.constants.StatusFunctions.SYSTEM_INFORMATION);
        protocol2TimApi.put(16, com.velneria.timapi.constants.StatusFunctions.APPLICATION_INFORMATION);
        protocol2TimApi.put(32, com.velneria.timapi.constants.StatusFunctions.HARDWARE_INFORMATION);
        protocol2TimApi.put(2, com.velneria.timapi.constants.StatusFunctions.KEEP_ALIVE);
        protocol2TimApi.put(64, com.velneria.timapi.constants.StatusFunctions.LICENSE_CHANGED);
        protocol2TimApi.put(128, com.velneria.timapi.constants.StatusFunctions.VAS_INFO);
        protocol2TimApi.put(256, com.velneria.timapi.constants.StatusFunctions.ERROR);
        protocol2TimApi.put(512, com.velneria.timapi.constants.StatusFunctions.CHANGE_LANGUAGE);
        protocol2TimApi.put(1024, com.velneria.timapi.constants.StatusFunctions.KEY_PRESS);
        protocol2TimApi.put(2048, com.velneria.timapi.constants.StatusFunctions.CONFIGURATION_CHANGED);
        protocol2TimApi.put(4096, com.velneria.timapi.constants.StatusFunctions.WAKE_UP);
        protocol2TimApi.put(8192, com.velneria.timapi.constants.StatusFunctions.TRANSACTION_INFO_REQUEST);
    }

    private StatusFunctions() {
    }

    /**
     * Builds the mask by ORing the bit of every member, so an empty set yields 0 and
     * {TERMINAL_STATUS, KEEP_ALIVE} yields 4 | 2 = 6. A member with no entry makes get return
     * null, and unboxing that null throws NullPointerException; a null set throws as soon as the
     * loop starts.
     */
    public static int convert(final EnumSet<com.velneria.timapi.constants.StatusFunctions> timApiValue) {
        int protocolValue = 0;
        for (com.velneria.timapi.constants.StatusFunctions item : timApiValue) {
            protocolValue |= timApi2Protocol.get(item);
        }
        return protocolValue;
    }

    /**
     * Tests each known bit against the mask, so 6 gives {KEEP_ALIVE, TERMINAL_STATUS}, 0 gives an
     * empty set, and bits without an entry, such as 16384, are dropped without error. The
     * HashMap's iteration order does not matter because the EnumSet keeps its own ordinal order.
     */
    public static EnumSet<com.velneria.timapi.constants.StatusFunctions> convert(final int protocolValue) {
        EnumSet<com.velneria.timapi.constants.StatusFunctions> timApiValue = EnumSet.noneOf(com.velneria.timapi.constants.StatusFunctions.class);
        for (Map.Entry<Integer, com.velneria.timapi.constants.StatusFunctions> item : protocol2TimApi.entrySet()) {
            if ((item.getKey() & protocolValue) != 0) {
                timApiValue.add(item.getValue());
            }
        }
        return timApiValue;
    }
}
