/*
 * Holds the Capture request message: a request header, a transaction reference and an Amount, all
 * nested objects. Every part is parsed, copied and serialised by its own type, so this class only
 * fixes the key names and their order. Any part missing from the JSON is left null.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

/**
 * Saferpay JSON object Request_Capture.
 */
public class Request_Capture extends SaferpayMessage {

    private RequestHeader m_RequestHeader = null;
    private TransactionReference m_TransactionReference = null;
    private Amount m_Amount = null;

    public Request_Capture() {
    }

    /**
     * Deep-copies all three parts through their copy constructors; a null part stays null.
     */
    public Request_Capture(final Request_Capture other) {
        super(other);
        this.m_RequestHeader = other.m_RequestHeader != null ? new RequestHeader(other.m_RequestHeader) : null;
        this.m_TransactionReference = other.m_TransactionReference != null ? new TransactionReference(other.m_TransactionReference) : null;
        this.m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
    }

    /**
     * Each present key's sub-node is handed to its type's constructor; for example, an Amount
     * sub-node fills a new Amount's Value and CurrencyCode.
     */
    public Request_Capture(final JsonNode json) {
        if (jsonHasChild(json, "RequestHeader"))
            this.m_RequestHeader = new RequestHeader(jsonGetChild(json, "RequestHeader"));
        if (jsonHasChild(json, "TransactionReference"))
            this.m_TransactionReference = new TransactionReference(jsonGetChild(json, "TransactionReference"));
        if (jsonHasChild(json, "Amount"))
            this.m_Amount = new Amount(jsonGetChild(json, "Amount"));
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

    public Amount getAmount() {
        return this.m_Amount;
    }

    public void setAmount(final Amount value) {
        this.m_Amount = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Adds RequestHeader, TransactionReference and Amount, in that order, to an unnamed
        // dictionary.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "RequestHeader", this.m_RequestHeader);
        jsonAddChild(json, "TransactionReference", this.m_TransactionReference);
        jsonAddChild(json, "Amount", this.m_Amount);
        return json;
    }
}
