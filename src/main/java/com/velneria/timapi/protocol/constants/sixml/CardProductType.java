/*
 * Converts card product types in both directions between the API enum and the protocol's text
 * names. It uses two static HashMaps, filled once when the class loads, that hold the same five
 * pairs in opposite directions. A lookup returns null for anything not in a map, so a new type
 * needs a matching entry in both maps.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class CardProductType {

    private CardProductType() {
    }

    /**
     * Keyed by the API enum and read only by the convert that turns an enum constant into text.
     */
    private static final Map<com.velneria.timapi.constants.CardProductType, String> timApi2Protocol = new HashMap<>();

    static {
        timApi2Protocol.put(com.velneria.timapi.constants.CardProductType.DEBIT, "Debit");
        timApi2Protocol.put(com.velneria.timapi.constants.CardProductType.CREDIT, "Credit");
        timApi2Protocol.put(com.velneria.timapi.constants.CardProductType.COMMERCIAL, "Commercial");
        timApi2Protocol.put(com.velneria.timapi.constants.CardProductType.PREPAID, "Prepaid");
        timApi2Protocol.put(com.velneria.timapi.constants.CardProductType.OTHER, "Other");
    }

    private static final Map<String, com.velneria.timapi.constants.CardProductType> protocol2TimApi = new HashMap<>();

    static {
        protocol2TimApi.put("Debit", com.velneria.timapi.constants.CardProductType.DEBIT);
        protocol2TimApi.put("Credit", com.velneria.timapi.constants.CardProductType.CREDIT);
        protocol2TimApi.put("Commercial", com.velneria.timapi.constants.CardProductType.COMMERCIAL);
        protocol2TimApi.put("Prepaid", com.velneria.timapi.constants.CardProductType.PREPAID);
        protocol2TimApi.put("Other", com.velneria.timapi.constants.CardProductType.OTHER);
    }

    /**
     * Returns null for null or for any constant without an entry, since HashMap.get accepts a null
     * key and yields null when nothing is mapped.
     */
    public static String convert(com.velneria.timapi.constants.CardProductType cardProductType) {
        return timApi2Protocol.get(cardProductType);
    }

    public static com.velneria.timapi.constants.CardProductType convert(String cardProductType) {
        return protocol2TimApi.get(cardProductType);
    }

    /**
     * The containsKey check makes an unknown or null name give null. Keys match exactly, so
     * "debit" in lower case also gives null.
     */
    public static com.velneria.timapi.constants.CardProductType convertIfValid(String cardProductType) {
        if (!protocol2TimApi.containsKey(cardProductType)) {
            return null;
        }
        return protocol2TimApi.get(cardProductType);
    }

}
