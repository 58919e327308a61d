/*
 * Holds an insert-alias reply as three nested containers: header, alias and payment means. Each
 * one is read from its key only when present, duplicated through its own copy constructor by the
 * copy constructor, and handed to jsonAddChild in the same order by toJsonNode.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

/**
 * Saferpay JSON object Response_InsertAlias.
 */
public class Response_InsertAlias extends SaferpayMessage {

    private ResponseHeader m_ResponseHeader = null;
    private Alias m_Alias = null;
    private PaymentMeans m_PaymentMeans = null;

    public Response_InsertAlias() {
    }

    /**
     * Non-null parts are duplicated through their own copy constructors, so the copy owns separate
     * part objects; null parts stay null.
     */
    public Response_InsertAlias(final Response_InsertAlias other) {
        super(other);
        this.m_ResponseHeader = other.m_ResponseHeader != null ? new ResponseHeader(other.m_ResponseHeader) : null;
        this.m_Alias = other.m_Alias != null ? new Alias(other.m_Alias) : null;
        this.m_PaymentMeans = other.m_PaymentMeans != null ? new PaymentMeans(other.m_PaymentMeans) : null;
    }

    /**
     * A part whose key is absent stays null, so getAlias and the other getters can return null.
     */
    public Response_InsertAlias(final JsonNode json) {
        if (jsonHasChild(json, "ResponseHeader"))
            this.m_ResponseHeader = new ResponseHeader(jsonGetChild(json, "ResponseHeader"));
        if (jsonHasChild(json, "Alias"))
            this.m_Alias = new Alias(jsonGetChild(json, "Alias"));
        if (jsonHasChild(json, "PaymentMeans"))
            this.m_PaymentMeans = new PaymentMeans(jsonGetChild(json, "PaymentMeans"));
    }

    public ResponseHeader getResponseHeader() {
        return this.m_ResponseHeader;
    }

    public void setResponseHeader(final ResponseHeader value) {
        this.m_ResponseHeader = value;
    }

    public Alias getAlias() {
        return this.m_Alias;
    }

    /**
     * Stores the given object itself, without copying, so later changes to it are visible through
     * this reply.
     */
    public void setAlias(final Alias value) {
        this.m_Alias = value;
    }

    public PaymentMeans getPaymentMeans() {
        return this.m_PaymentMeans;
    }

    public void setPaymentMeans(final PaymentMeans value) {
        this.m_PaymentMeans = value;
    }

    @Override
    public JsonNode toJsonNode() {
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "ResponseHeader", this.m_ResponseHeader);
        jsonAddChild(json, "Alias", this.m_Alias);
        jsonAddChild(json, "PaymentMeans", this.m_PaymentMeans);
        return json;
    }
}
