/*
 * Describes the client with shop and operating-system info strings, converted between a JsonNode
 * dictionary and fields, with a copy constructor.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object ClientInfo.
 */
public class ClientInfo extends SaferpayContainer {

    private String m_ShopInfo = null;
    private String m_OsInfo = null;

    public ClientInfo() {
    }

    /**
     * Copies both string references; because strings are immutable, the copy stays independent of
     * the source.
     */
    public ClientInfo(final ClientInfo other) {
        super(other);
        this.m_ShopInfo = other.m_ShopInfo;
        this.m_OsInfo = other.m_OsInfo;
    }

    /**
     * Each key is optional, and a missing one leaves its field null; a non-string value throws
     * ClassCastException.
     */
    public ClientInfo(final JsonNode json) {
        if (jsonHasChild(json, "ShopInfo"))
            this.m_ShopInfo = (String) jsonGetChild(json, "ShopInfo").getValue();
        if (jsonHasChild(json, "OsInfo"))
            this.m_OsInfo = (String) jsonGetChild(json, "OsInfo").getValue();
    }

    public String getShopInfo() {
        return this.m_ShopInfo;
    }

    public void setShopInfo(final String value) {
        this.m_ShopInfo = value;
    }

    public String getOsInfo() {
        return this.m_OsInfo;
    }

    public void setOsInfo(final String value) {
        this.m_OsInfo = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // The returned node has no name and holds ShopInfo, then OsInfo.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "ShopInfo", this.m_ShopInfo);
        jsonAddChild(json, "OsInfo", this.m_OsInfo);
        return json;
    }
}
