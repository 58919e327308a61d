/*
 * Packs a set of print flags into the integer bitmask used by the protocol and unpacks such a mask
 * back into an EnumSet. Two static HashMaps, filled at class load, pair each flag with a
 * single-bit value, and both convert methods read them.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class PrintFlag {

    /**
     * Each value is a distinct power of two, so flags combine by OR without colliding; a new flag
     * needs its own bit here and the same pair in protocol2TimApi.
     */
    private static final Map<com.velneria.timapi.constants.PrintFlag, Integer> timApi2Protocol = new HashMap<>();
    static {
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFlag.SUPPRESS_HEADER, 1);
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFlag.SUPPRESS_SIGNATURE, 2);
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFlag.SUPPRESS_ECR_INFO, 4);
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFlag.SUPPRESS_EFT_INFO, 8);
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFlag.SUPPRESS_FOOTER, 16);
    }

    private static final Map<Integer, com.velneria.timapi.constants.PrintFlag> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put(1, com.velneria.timapi.constants.PrintFlag.SUPPRESS_HEADER);
        protocol2TimApi.put(2, com.velneria.timapi.constants.PrintFlag.SUPPRESS_SIGNATURE);
        protocol2TimApi.put(4, com.velneria.timapi.constants.PrintFlag.SUPPRESS_ECR_INFO);
        protocol2TimApi.put(8, com.velneria.timapi.constants.PrintFlag.SUPPRESS_EFT_INFO);
        protocol2TimApi.put(16, com.velneria.timapi.constants.PrintFlag.SUPPRESS_FOOTER);
    }

    private PrintFlag() {}

    /**
     * An empty set gives 0; {SUPPRESS_HEADER, SUPPRESS_FOOTER} gives 1 | 16 = 17. A flag with no
     * entry makes the unboxing throw NullPointerException.
     */
    public static int convert(EnumSet<com.velneria.timapi.constants.PrintFlag> flags) {
        int result = 0;
        for(com.velneria.timapi.constants.PrintFlag flag : flags) {
            result |= timApi2Protocol.get(flag);
        }
        return result;
    }

    /**
     * Tests each known bit against the mask: 17 yields SUPPRESS_HEADER and SUPPRESS_FOOTER, 0 an
     * empty set, and unknown bits such as 32 are ignored. The EnumSet orders its members itself,
     * so HashMap iteration order does not matter.
     */
    public static EnumSet<com.velneria.timapi.constants.PrintFlag> convert(int flags) {
        EnumSet<com.velneria.timapi.constants.PrintFlag> result = EnumSet.noneOf(com.velneria.timapi.constants.PrintFlag.class);
        for (Map.Entry<Integer, com.velneria.timapi.constants.PrintFlag> entry : protocol2TimApi.entrySet()) {
            if( (entry.getKey() & flags) != 0) {
                result.add(entry.getValue());
            }
        }

        return result;
    }

}
