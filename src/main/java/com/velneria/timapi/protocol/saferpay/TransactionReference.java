/*
 * Holds the two identifiers of a Saferpay transaction reference and converts them to and from a
 * JsonNode dictionary; each field stays null until it is set or found in the parsed JSON.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object TransactionReference.
 */
public class TransactionReference extends SaferpayContainer {

    private String m_TransactionId = null;
    private String m_OrderId = null;

    public TransactionReference() {
    }

    /**
     * Both fields are Strings, which are immutable, so sharing the references with the source
     * gives an independent copy.
     */
    public TransactionReference(final TransactionReference other) {
        super(other);
        this.m_TransactionId = other.m_TransactionId;
        this.m_OrderId = other.m_OrderId;
    }

    /**
     * A key missing from the JSON leaves its field null; a present value must be a String, or the
     * cast throws ClassCastException.
     */
    public TransactionReference(final JsonNode json) {
        if (jsonHasChild(json, "TransactionId"))
            this.m_TransactionId = (String) jsonGetChild(json, "TransactionId").getValue();
        if (jsonHasChild(json, "OrderId"))
            this.m_OrderId = (String) jsonGetChild(json, "OrderId").getValue();
    }

    public String getTransactionId() {
        return this.m_TransactionId;
    }

    public void setTransactionId(final String value) {
        this.m_TransactionId = value;
    }

    public String getOrderId() {
        return this.m_OrderId;
    }

    public void setOrderId(final String value) {
        this.m_OrderId = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Builds a dictionary node and passes both fields to jsonAddChild, even when they are
        // null.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "TransactionId", this.m_TransactionId);
        jsonAddChild(json, "OrderId", this.m_OrderId);
        return json;
    }
}
