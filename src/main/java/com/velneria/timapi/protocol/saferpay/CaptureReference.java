/*
 * Identifies a capture by three optional string references, the capture, transaction and order
 * IDs, and maps them between fields and a JsonNode dictionary. The JSON constructor and toJsonNode
 * use the same three key names.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object CaptureReference.
 */
public class CaptureReference extends SaferpayContainer {

    private String m_CaptureId = null;
    private String m_TransactionId = null;
    private String m_OrderId = null;

    public CaptureReference() {
    }

    /**
     * All three fields are strings, so copying the references yields an independent object.
     */
    public CaptureReference(final CaptureReference other) {
        super(other);
        this.m_CaptureId = other.m_CaptureId;
        this.m_TransactionId = other.m_TransactionId;
        this.m_OrderId = other.m_OrderId;
    }

    /**
     * Keys are read independently, so any subset may be present and the rest stay null; for
     * example, a node with only OrderId gives a null CaptureId and a null TransactionId.
     */
    public CaptureReference(final JsonNode json) {
        if (jsonHasChild(json, "CaptureId"))
            this.m_CaptureId = (String) jsonGetChild(json, "CaptureId").getValue();
        if (jsonHasChild(json, "TransactionId"))
            this.m_TransactionId = (String) jsonGetChild(json, "TransactionId").getValue();
        if (jsonHasChild(json, "OrderId"))
            this.m_OrderId = (String) jsonGetChild(json, "OrderId").getValue();
    }

    public String getCaptureId() {
        return this.m_CaptureId;
    }

    public void setCaptureId(final String value) {
        this.m_CaptureId = value;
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
        // Adds CaptureId, TransactionId and OrderId, in that order, to a new unnamed dictionary
        // node.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "CaptureId", this.m_CaptureId);
        jsonAddChild(json, "TransactionId", this.m_TransactionId);
        jsonAddChild(json, "OrderId", this.m_OrderId);
        return json;
    }
}
