/*
 * Holds the InsertAlias request message: a request header, RegisterAlias settings, a Type string,
 * the PaymentMeans to register and a SixTransactionReference string. Nested parts go through their
 * own types, so PaymentMeans carries its Brand, Card, Alias and BankAccount along in every copy,
 * parse and serialisation. Every part is optional and stays null when its key is missing.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

/**
 * Saferpay JSON object Request_InsertAlias.
 */
public class Request_InsertAlias extends SaferpayMessage {

    private RequestHeader m_RequestHeader = null;
    private RegisterAlias m_RegisterAlias = null;
    /**
     * Kept as a raw string; this class does not check it against a fixed set of values.
     */
    private String m_Type = null;
    private PaymentMeans m_PaymentMeans = null;
    /**
     * A plain string, unlike the nested reference objects used by the other requests.
     */
    private String m_SixTransactionReference = null;

    public Request_InsertAlias() {
    }

    /**
     * Nested parts are deep-copied, so the copy's PaymentMeans is a separate instance whose own
     * nested objects are copied in turn; the two strings are shared as immutable values.
     */
    public Request_InsertAlias(final Request_InsertAlias other) {
        super(other);
        this.m_RequestHeader = other.m_RequestHeader != null ? new RequestHeader(other.m_RequestHeader) : null;
        this.m_RegisterAlias = other.m_RegisterAlias != null ? new RegisterAlias(other.m_RegisterAlias) : null;
        this.m_Type = other.m_Type;
        this.m_PaymentMeans = other.m_PaymentMeans != null ? new PaymentMeans(other.m_PaymentMeans) : null;
        this.m_SixTransactionReference = other.m_SixTransactionReference;
    }

    /**
     * Each key is checked on its own; for a node with only RequestHeader and PaymentMeans,
     * RegisterAlias, Type and SixTransactionReference stay null.
     */
    public Request_InsertAlias(final JsonNode json) {
        if (jsonHasChild(json, "RequestHeader"))
            this.m_RequestHeader = new RequestHeader(jsonGetChild(json, "RequestHeader"));
        if (jsonHasChild(json, "RegisterAlias"))
            this.m_RegisterAlias = new RegisterAlias(jsonGetChild(json, "RegisterAlias"));
        if (jsonHasChild(json, "Type"))
            this.m_Type = (String) jsonGetChild(json, "Type").getValue();
        if (jsonHasChild(json, "PaymentMeans"))
            this.m_PaymentMeans = new PaymentMeans(jsonGetChild(json, "PaymentMeans"));
        if (jsonHasChild(json, "SixTransactionReference"))
            this.m_SixTransactionReference = (String) jsonGetChild(json, "SixTransactionReference").getValue();
    }

    public RequestHeader getRequestHeader() {
        return this.m_RequestHeader;
    }

    public void setRequestHeader(final RequestHeader value) {
        this.m_RequestHeader = value;
    }

    public RegisterAlias getRegisterAlias() {
        return this.m_RegisterAlias;
    }

    public void setRegisterAlias(final RegisterAlias value) {
        this.m_RegisterAlias = value;
    }

    public String getType() {
        return this.m_Type;
    }

    public void setType(final String value) {
        this.m_Type = value;
    }

    public PaymentMeans getPaymentMeans() {
        return this.m_PaymentMeans;
    }

    public void setPaymentMeans(final PaymentMeans value) {
        this.m_PaymentMeans = value;
    }

    public String getSixTransactionReference() {
        return this.m_SixTransactionReference;
    }

    public void setSixTransactionReference(final String value) {
        this.m_SixTransactionReference = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Adds the five parts in declaration order, from RequestHeader first to
        // SixTransactionReference last, to an unnamed dictionary.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "RequestHeader", this.m_RequestHeader);
        jsonAddChild(json, "RegisterAlias", this.m_RegisterAlias);
        jsonAddChild(json, "Type", this.m_Type);
        jsonAddChild(json, "PaymentMeans", this.m_PaymentMeans);
        jsonAddChild(json, "SixTransactionReference", this.m_SixTransactionReference);
        return json;
    }
}
