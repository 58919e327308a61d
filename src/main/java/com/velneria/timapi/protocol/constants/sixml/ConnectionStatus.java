/*
 * Converts connection status constants to protocol strings and back through two static HashMaps
 * filled when the class loads. The overloaded convert methods choose the direction by argument
 * type, and both give null rather than throw for an unknown value.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts com.velneria.timapi.constants.ConnectionStatus to and from the value the SIXml protocol carries
 * (the constant name in camel case, e.g. DISCONNECTED is "Disconnected").
 */
public final class ConnectionStatus {

    private static final Map<com.velneria.timapi.constants.ConnectionStatus, String> timApi2Protocol = new HashMap<>();
    static {
        // Three pairs are mirrored one for one in protocol2TimApi. Adding a status needs a put in
        // each map, or only one direction will work.
        timApi2Protocol.put(com.velneria.timapi.constants.ConnectionStatus.DISCONNECTED, "Disconnected");
        timApi2Protocol.put(com.velneria.timapi.constants.ConnectionStatus.LOGGED_IN, "LoggedIn");
        timApi2Protocol.put(com.velneria.timapi.constants.ConnectionStatus.LOGGED_OUT, "LoggedOut");
    }

    private static final Map<String, com.velneria.timapi.constants.ConnectionStatus> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("Disconnected", com.velneria.timapi.constants.ConnectionStatus.DISCONNECTED);
        protocol2TimApi.put("LoggedIn", com.velneria.timapi.constants.ConnectionStatus.LOGGED_IN);
        protocol2TimApi.put("LoggedOut", com.velneria.timapi.constants.ConnectionStatus.LOGGED_OUT);
    }

    private ConnectionStatus() {}

    /**
     * For example, LOGGED_OUT gives "LoggedOut". A constant without an entry, or null, gives null.
     */
    public static String convert(com.velneria.timapi.constants.ConnectionStatus value) {
        return timApi2Protocol.get(value);
    }

    /**
     * The match is exact: "LoggedIn" gives LOGGED_IN, while "loggedIn", "Logged_In" or null gives
     * null.
     */
    public static com.velneria.timapi.constants.ConnectionStatus convert(String value) {
        return protocol2TimApi.get(value);
    }

    /**
     * The containsKey check leaves results unchanged, since no key here maps to null.
     */
    public static com.velneria.timapi.constants.ConnectionStatus convertIfValid(String value) {
        if (!protocol2TimApi.containsKey(value)) {
            return null;
        }
        return protocol2TimApi.get(value);
    }
}
