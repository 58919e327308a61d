/*
 * Holds the Cancel request message, made of a request header and a transaction reference, both
 * nested objects. It extends SaferpayMessage rather than SaferpayContainer, and hands each part to
 * the nested type's JSON constructor and copy constructor, so this class only fixes the key names
 * and their order.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

/**
 * Saferpay JSON object Request_Cancel.
 */
public class Request_Cancel extends SaferpayMessage {

    private RequestHeader m_RequestHeader = null;
    private TransactionReference m_TransactionReference = null;

    public Request_Cancel() {
    }

    /**
     * Both parts are deep-copied through their copy constructors; a null part stays null in the
     * copy.
     */
    public Request_Cancel(final Request_Cancel other) {
        super(other);
        this.m_RequestHeader = other.m_RequestHeader != null ? new RequestHeader(other.m_RequestHeader) : null;
        this.m_TransactionReference = other.m_TransactionReference != null ? new TransactionReference(other.m_TransactionReference) : null;
    }

    /**
     * Either part may be missing and then stays null; present parts are parsed by their own
     * constructors.
     */
    public Request_Cancel(final JsonNode json) {
        if (jsonHasChild(json, "RequestHeader"))
            this.m_RequestHeader = new RequestHeader(jsonGetChild(json, "RequestHeader"));
        if (jsonHasChild(json, "TransactionReference"))
            this.m_TransactionReference = new TransactionReference(jsonGetChild(json, "TransactionReference"));
    }

    public RequestHeader getRequestHeader() {
        return this.m_RequestHeader;
    }

    public void setRequestHeader(final RequestHeader value) {
        this.m_RequestHeader = value;
    }

    public TransactionReference getTransactionReference() {
        return this.m_TransactionReference;
    }

    public void setTransactionReference(final TransactionReference value) {
        this.m_TransactionReference = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Adds RequestHeader, then TransactionReference, to an unnamed dictionary node.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "RequestHeader", this.m_RequestHeader);
        jsonAddChild(json, "TransactionReference", this.m_TransactionReference);
        return json;
    }
}
