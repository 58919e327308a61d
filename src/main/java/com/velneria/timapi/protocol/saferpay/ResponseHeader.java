/*
 * Holds the two strings of a response header and moves them between a JsonNode tree and Java
 * fields. The JsonNode constructor reads each key only when it is present, the copy constructor
 * takes over both strings, and toJsonNode writes them back under the same key names, so a header
 * that is read and written again keeps its keys.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object ResponseHeader.
 */
public class ResponseHeader extends SaferpayContainer {

    private String m_SpecVersion = null;
    private String m_RequestId = null;

    public ResponseHeader() {
    }

    public ResponseHeader(final ResponseHeader other) {
        super(other);
        this.m_SpecVersion = other.m_SpecVersion;
        this.m_RequestId = other.m_RequestId;
    }

    /**
     * A key missing from the node leaves its field null, and a present value that is not a String
     * makes the cast throw ClassCastException.
     */
    public ResponseHeader(final JsonNode json) {
        if (jsonHasChild(json, "SpecVersion"))
            this.m_SpecVersion = (String) jsonGetChild(json, "SpecVersion").getValue();
        if (jsonHasChild(json, "RequestId"))
            this.m_RequestId = (String) jsonGetChild(json, "RequestId").getValue();
    }

    public String getSpecVersion() {
        return this.m_SpecVersion;
    }

    public void setSpecVersion(final String value) {
        this.m_SpecVersion = value;
    }

    public String getRequestId() {
        return this.m_RequestId;
    }

    public void setRequestId(final String value) {
        this.m_RequestId = value;
    }

    @Override
    public JsonNode toJsonNode() {
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "SpecVersion", this.m_SpecVersion);
        jsonAddChild(json, "RequestId", this.m_RequestId);
        return json;
    }
}
