/*
 * Converts protocol level constants to the level number and back through two static HashMaps of
 * boxed Integers, filled at class load.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.ProtocolLevel to and from the number of the SIXml
 * ProtocolLevel feature. SIXml 2.2 is level 3, the lowest level this API works with (the
 * terminal's feature response is raised to it by SixmlMessageHacks).
 */
public final class ProtocolLevel {

    private static final Map<com.velneria.timapi.constants.ProtocolLevel, Integer> timApi2Protocol = new HashMap<>();
    static {
        timApi2Protocol.put(com.velneria.timapi.constants.ProtocolLevel.SIXML_2_2, 3);
    }

    private static final Map<Integer, com.velneria.timapi.constants.ProtocolLevel> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put(3, com.velneria.timapi.constants.ProtocolLevel.SIXML_2_2);
    }

    private ProtocolLevel() {}

    /**
     * The map's Integer is unboxed to the int return value. SIXML_2_2 gives 3, but a constant
     * without an entry, or null, makes get return null, and unboxing that throws
     * NullPointerException.
     */
    public static int convert(com.velneria.timapi.constants.ProtocolLevel value) {
        return timApi2Protocol.get(value);
    }

    /**
     * The argument is boxed for the lookup. Only 3 has an entry; any other number gives null.
     */
    public static com.velneria.timapi.constants.ProtocolLevel convert(int value) {
        return protocol2TimApi.get(value);
    }
}
