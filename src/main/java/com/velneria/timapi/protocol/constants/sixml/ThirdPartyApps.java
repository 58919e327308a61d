/*
 * Converts a set of third-party apps to and from an integer bit mask in which the only known app
 * owns bit 1; the two static maps hold that pair in opposite directions.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class ThirdPartyApps {
    private static final Map<com.velneria.timapi.constants.ThirdPartyApps, Integer> timApi2Protocol = new HashMap<>();

    static {
        timApi2Protocol.put(com.velneria.timapi.constants.ThirdPartyApps.LINKLY_SLAVE_APP, 1);
    }

    private static final Map<Integer, com.velneria.timapi.constants.ThirdPartyApps> protocol2TimApi = new HashMap<>();

    static {
        protocol2TimApi.put(1, com.velneria.timapi.constants.ThirdPartyApps.LINKLY_SLAVE_APP);
    }

    private ThirdPartyApps() {
    }

    /**
     * ORs each member's bit, so an empty set gives 0 and {LINKLY_SLAVE_APP} gives 1. A member
     * without an entry would make the unboxing of null throw NullPointerException.
     */
    public static int convert(final EnumSet<com.velneria.timapi.constants.ThirdPartyApps> timApiValue) {
        int protocolValue = 0;
        for (com.velneria.timapi.constants.ThirdPartyApps item : timApiValue) {
            protocolValue |= timApi2Protocol.get(item);
        }
        return protocolValue;
    }

    /**
     * Only bit 1 is checked: 3 yields {LINKLY_SLAVE_APP}, while 0 or 2 yields an empty set.
     */
    public static EnumSet<com.velneria.timapi.constants.ThirdPartyApps> convert(final int protocolValue) {
        EnumSet<com.velneria.timapi.constants.ThirdPartyApps> timApiValue = EnumSet.noneOf(com.velneria.timapi.constants.ThirdPartyApps.class);
        for (Map.Entry<Integer, com.velneria.timapi.constants.ThirdPartyApps> item : protocol2TimApi.entrySet()) {
            if ((item.getKey() & protocolValue) != 0) {
                timApiValue.add(item.getValue());
            }
        }
        return timApiValue;
    }
}
