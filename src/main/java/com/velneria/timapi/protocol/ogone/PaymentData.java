/*
 * Holds dpan and expiryDate as strings and maps them to and from a paymentData node, treating both
 * as required. The JSON constructor reads both children without presence checks, and toJsonNode
 * always adds both.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public
class PaymentData extends OgoneContainer
{

    private String m_Dpan;
    private String m_ExpiryDate;

    public
    PaymentData() {
        m_Dpan = null;
        m_ExpiryDate = null;
    } // PaymentData

    public
    PaymentData(final PaymentData other) {
        super(other);
        // Both fields are immutable Strings, so sharing the references makes a full copy.
        m_Dpan = other.m_Dpan;
        m_ExpiryDate = other.m_ExpiryDate;
    } // PaymentData

    public
    PaymentData(final JsonNode node) {
        // The expiry date is kept as the raw string from the node, with no parsing or format
        // check.
        m_Dpan = (String) jsonGetChild(node, "dpan").getValue();
        m_ExpiryDate = (String) jsonGetChild(node, "expiryDate").getValue();
    } // PaymentData

    public
    String getDpan() {
        return m_Dpan;
    } // getDpan

    public
    void setDpan(final String dpan) {
        m_Dpan = dpan;
    } // setDpan

    public
    String getExpiryDate() {
        return m_ExpiryDate;
    } // getExpiryDate

    public
    void setExpiryDate(final String expiryDate) {
        m_ExpiryDate = expiryDate;
    } // setExpiryDate

    public
    JsonNode toJsonNode() {
        final JsonNode p_result = new JsonNode("paymentData");
        jsonAddChild(p_result, "dpan", m_Dpan);
        jsonAddChild(p_result, "expiryDate", m_ExpiryDate);
        return p_result;
    } // toJsonNode

} // class PaymentData
