/*
 * Describes one payment: a nested Amount, order ID and description strings, and nested Recurring
 * and Options objects. Each nested object is parsed by its own JsonNode constructor, duplicated by
 * its own copy constructor and handed whole to jsonAddChild when serialising, so each level
 * handles its own keys. Every part is optional and stays null when absent.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object Payment.
 */
public class Payment extends SaferpayContainer {

    private Amount m_Amount = null;
    private String m_OrderId = null;
    private String m_Description = null;
    private Recurring m_Recurring = null;
    private Options m_Options = null;

    public Payment() {
    }

    /**
     * Nested objects are deep-copied through their copy constructors while strings are shared; a
     * null part stays null, so a payment without Options yields a copy without Options.
     */
    public Payment(final Payment other) {
        super(other);
        this.m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
        this.m_OrderId = other.m_OrderId;
        this.m_Description = other.m_Description;
        this.m_Recurring = other.m_Recurring != null ? new Recurring(other.m_Recurring) : null;
        this.m_Options = other.m_Options != null ? new Options(other.m_Options) : null;
    }

    /**
     * Each nested key's sub-node goes to the matching constructor, which then reads its own
     * children; for example, an Amount sub-node with Value and CurrencyCode fills those two fields
     * of the new Amount.
     */
    public Payment(final JsonNode json) {
        if (jsonHasChild(json, "Amount"))
            this.m_Amount = new Amount(jsonGetChild(json, "Amount"));
        if (jsonHasChild(json, "OrderId"))
            this.m_OrderId = (String) jsonGetChild(json, "OrderId").getValue();
        if (jsonHasChild(json, "Description"))
            this.m_Description = (String) jsonGetChild(json, "Description").getValue();
        if (jsonHasChild(json, "Recurring"))
            this.m_Recurring = new Recurring(jsonGetChild(json, "Recurring"));
        if (jsonHasChild(json, "Options"))
            this.m_Options = new Options(jsonGetChild(json, "Options"));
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

    public Recurring getRecurring() {
        return this.m_Recurring;
    }

    public void setRecurring(final Recurring value) {
        this.m_Recurring = value;
    }

    public Options getOptions() {
        return this.m_Options;
    }

    public void setOptions(final Options value) {
        this.m_Options = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Adds the five parts in a fixed order: Amount, OrderId, Description, Recurring, Options.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "Amount", this.m_Amount);
        jsonAddChild(json, "OrderId", this.m_OrderId);
        jsonAddChild(json, "Description", this.m_Description);
        jsonAddChild(json, "Recurring", this.m_Recurring);
        jsonAddChild(json, "Options", this.m_Options);
        return json;
    }
}
