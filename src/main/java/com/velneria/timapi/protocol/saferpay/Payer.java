/*
 * Holds payer details, an IP address and a language code, as strings moved between fields and a
 * JsonNode dictionary, with a copy constructor.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object Payer.
 */
public class Payer extends SaferpayContainer {

    /**
     * Stored as given; this class does no address format check.
     */
    private String m_IpAddress = null;
    private String m_LanguageCode = null;

    public Payer() {
    }

    /**
     * Shares the strings with the source; the copy stays independent because strings are
     * immutable.
     */
    public Payer(final Payer other) {
        super(other);
        this.m_IpAddress = other.m_IpAddress;
        this.m_LanguageCode = other.m_LanguageCode;
    }

    /**
     * Each key is optional, and its field stays null when the key is missing; a non-string value
     * throws ClassCastException.
     */
    public Payer(final JsonNode json) {
        if (jsonHasChild(json, "IpAddress"))
            this.m_IpAddress = (String) jsonGetChild(json, "IpAddress").getValue();
        if (jsonHasChild(json, "LanguageCode"))
            this.m_LanguageCode = (String) jsonGetChild(json, "LanguageCode").getValue();
    }

    public String getIpAddress() {
        return this.m_IpAddress;
    }

    public void setIpAddress(final String value) {
        this.m_IpAddress = value;
    }

    public String getLanguageCode() {
        return this.m_LanguageCode;
    }

    public void setLanguageCode(final String value) {
        this.m_LanguageCode = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Adds IpAddress, then LanguageCode, to a fresh unnamed dictionary.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "IpAddress", this.m_IpAddress);
        jsonAddChild(json, "LanguageCode", this.m_LanguageCode);
        return json;
    }
}
