/*
 * Carries a monetary value and its currency code as two strings, converted between a JsonNode
 * dictionary and fields, with a copy constructor.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object Amount.
 */
public class Amount extends SaferpayContainer {

    /**
     * Kept as a string, so whatever text the JSON carries is passed through unchanged, with no
     * numeric parsing or rounding.
     */
    private String m_Value = null;
    private String m_CurrencyCode = null;

    public Amount() {
    }

    public Amount(final Amount other) {
        super(other);
        this.m_Value = other.m_Value;
        this.m_CurrencyCode = other.m_CurrencyCode;
    }

    /**
     * Absent keys leave the matching field null; a present value that is not a String makes the
     * cast throw ClassCastException.
     */
    public Amount(final JsonNode json) {
        if (jsonHasChild(json, "Value"))
            this.m_Value = (String) jsonGetChild(json, "Value").getValue();
        if (jsonHasChild(json, "CurrencyCode"))
            this.m_CurrencyCode = (String) jsonGetChild(json, "CurrencyCode").getValue();
    }

    public String getValue() {
        return this.m_Value;
    }

    public void setValue(final String value) {
        this.m_Value = value;
    }

    public String getCurrencyCode() {
        return this.m_CurrencyCode;
    }

    public void setCurrencyCode(final String value) {
        this.m_CurrencyCode = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Builds an unnamed dictionary node and adds Value, then CurrencyCode, in that order.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "Value", this.m_Value);
        jsonAddChild(json, "CurrencyCode", this.m_CurrencyCode);
        return json;
    }
}
