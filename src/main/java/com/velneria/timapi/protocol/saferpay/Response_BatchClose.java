/*
 * Carries only a response header for a batch-close reply. The header is read from the
 * "ResponseHeader" key when that key is present and written back under the same key.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

/**
 * Saferpay JSON object Response_BatchClose.
 */
public class Response_BatchClose extends SaferpayMessage {

    private ResponseHeader m_ResponseHeader = null;

    public Response_BatchClose() {
    }

    /**
     * The header is rebuilt through ResponseHeader's copy constructor so the copy does not share
     * it, and a null header stays null.
     */
    public Response_BatchClose(final Response_BatchClose other) {
        super(other);
        this.m_ResponseHeader = other.m_ResponseHeader != null ? new ResponseHeader(other.m_ResponseHeader) : null;
    }

    public Response_BatchClose(final JsonNode json) {
        if (jsonHasChild(json, "ResponseHeader"))
            this.m_ResponseHeader = new ResponseHeader(jsonGetChild(json, "ResponseHeader"));
    }

    public ResponseHeader getResponseHeader() {
        return this.m_ResponseHeader;
    }

    public void setResponseHeader(final ResponseHeader value) {
        this.m_ResponseHeader = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // The result is a new dictionary node with a null name that holds only the header entry.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "ResponseHeader", this.m_ResponseHeader);
        return json;
    }
}
