/*
 * Converts card reader status constants to protocol strings and back through two static HashMaps,
 * filled at class load. Each pair is entered once in each map so that a round trip returns the
 * starting value.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.CardReaderStatus to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. CARD_READER_EMPTY is "CardReaderEmpty").
 */
public final class CardReaderStatus {

    private static final Map<com.velneria.timapi.constants.CardReaderStatus, String> timApi2Protocol = new HashMap<>();
    static {
        // A new status needs a put here and the reversed put in protocol2TimApi.
        timApi2Protocol.put(com.velneria.timapi.constants.CardReaderStatus.CARD_READER_EMPTY, "CardReaderEmpty");
    }

    private static final Map<String, com.velneria.timapi.constants.CardReaderStatus> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("CardReaderEmpty", com.velneria.timapi.constants.CardReaderStatus.CARD_READER_EMPTY);
    }

    private CardReaderStatus() {}

    public static String convert(com.velneria.timapi.constants.CardReaderStatus value) {
        return timApi2Protocol.get(value);
    }

    /**
     * The lookup is case-sensitive: "CardReaderEmpty" gives CARD_READER_EMPTY, but
     * "cardreaderempty" or null gives null.
     */
    public static com.velneria.timapi.constants.CardReaderStatus convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * Gives the same result as convert(String), because no key maps to null.
     */
    public static com.velneria.timapi.constants.CardReaderStatus convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
