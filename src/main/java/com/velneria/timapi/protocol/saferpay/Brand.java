/*
 * Holds a payment brand as a payment method string and a display name, converted between a
 * JsonNode dictionary and fields.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object Brand.
 */
public class Brand extends SaferpayContainer {

    private String m_PaymentMethod = null;
    private String m_Name = null;

    public Brand() {
    }

    /**
     * Strings are immutable, so sharing them with the source still leaves the two objects
     * independent.
     */
    public Brand(final Brand other) {
        super(other);
        this.m_PaymentMethod = other.m_PaymentMethod;
        this.m_Name = other.m_Name;
    }

    /**
     * Either key may be missing, and its field then stays null; a non-string value throws
     * ClassCastException at the cast.
     */
    public Brand(final JsonNode json) {
        if (jsonHasChild(json, "PaymentMethod"))
            this.m_PaymentMethod = (String) jsonGetChild(json, "PaymentMethod").getValue();
        if (jsonHasChild(json, "Name"))
            this.m_Name = (String) jsonGetChild(json, "Name").getValue();
    }

    public String getPaymentMethod() {
        return this.m_PaymentMethod;
    }

    public void setPaymentMethod(final String value) {
        this.m_PaymentMethod = value;
    }

    public String getName() {
        return this.m_Name;
    }

    public void setName(final String value) {
        this.m_Name = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // The node is created without a name, and both children are added in declaration order.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "PaymentMethod", this.m_PaymentMethod);
        jsonAddChild(json, "Name", this.m_Name);
        return json;
    }
}
