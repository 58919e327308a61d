/*
 * Holds two strings under the keys Success and Fail and converts them to and from a JsonNode
 * dictionary. Each key is read only when present and written back under the same name.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object ReturnUrls.
 */
public class ReturnUrls extends SaferpayContainer {

    private String m_Success = null;
    private String m_Fail = null;

    public ReturnUrls() {
    }

    public ReturnUrls(final ReturnUrls other) {
        super(other);
        this.m_Success = other.m_Success;
        this.m_Fail = other.m_Fail;
    }

    /**
     * An absent key leaves its field null, and a value that is not a string makes the cast throw
     * ClassCastException.
     */
    public ReturnUrls(final JsonNode json) {
        if (jsonHasChild(json, "Success"))
            this.m_Success = (String) jsonGetChild(json, "Success").getValue();
        if (jsonHasChild(json, "Fail"))
            this.m_Fail = (String) jsonGetChild(json, "Fail").getValue();
    }

    public String getSuccess() {
        return this.m_Success;
    }

    public void setSuccess(final String value) {
        this.m_Success = value;
    }

    public String getFail() {
        return this.m_Fail;
    }

    public void setFail(final String value) {
        this.m_Fail = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Builds a fresh unnamed dictionary node on each call and adds the two keys in a fixed
        // order, Success first.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "Success", this.m_Success);
        jsonAddChild(json, "Fail", this.m_Fail);
        return json;
    }
}
