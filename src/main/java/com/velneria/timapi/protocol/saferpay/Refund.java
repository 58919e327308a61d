/*
 * Describes a refund as a nested Amount plus order ID and description strings, mapped between
 * fields and a JsonNode dictionary. The Amount is parsed and copied through Amount's own
 * constructors.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object Refund.
 */
public class Refund extends SaferpayContainer {

    private Amount m_Amount = null;
    private String m_OrderId = null;
    private String m_Description = null;

    public Refund() {
    }

    /**
     * The Amount is deep-copied, so editing the copy's amount leaves the source untouched; a null
     * Amount stays null.
     */
    public Refund(final Refund other) {
        super(other);
        this.m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
        this.m_OrderId = other.m_OrderId;
        this.m_Description = other.m_Description;
    }

    /**
     * The Amount sub-node goes to the Amount JSON constructor, the two strings are read directly,
     * and missing keys leave their fields null.
     */
    public Refund(final JsonNode json) {
        if (jsonHasChild(json, "Amount"))
            this.m_Amount = new Amount(jsonGetChild(json, "Amount"));
        if (jsonHasChild(json, "OrderId"))
            this.m_OrderId = (String) jsonGetChild(json, "OrderId").getValue();
        if (jsonHasChild(json, "Description"))
            this.m_Description = (String) jsonGetChild(json, "Description").getValue();
    }

    public Amount getAmount() {
        return this.m_Amount;
    }

    public void setAmount(final Amount value) {
        this.m_Amount = value;
    }

    public String getOrderId() {
        return this.m_OrderId;
    }

    public void setOrderId(final String value) {
        this.m_OrderId = value;
    }

    public String getDescription() {
        return this.m_Description;
    }

    public void setDescription(final String value) {
        this.m_Description = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Adds Amount, OrderId and Description, in that order, to an unnamed dictionary.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "Amount", this.m_Amount);
        jsonAddChild(json, "OrderId", this.m_OrderId);
        jsonAddChild(json, "Description", this.m_Description);
        return json;
    }
}
