/*
 * Models a mobile refund result: the total amount paid, the total refunded and a network name. All
 * three keys are treated as required. The JSON constructor reads each child without a presence
 * check, and toJsonNode adds each key whatever its value, unlike the optional-field containers in
 * this package. The amounts are boxed Longs cast straight from the child values.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public
class MobileRefundMethodSpecificOutput extends OgoneContainer
{

    /**
     * Boxed Long fields let the default constructor leave them null, and toJsonNode then passes
     * those null values to jsonAddChild.
     */
    private Long m_TotalAmountPaid;
    private Long m_TotalAmountRefunded;
    private String m_Network;

    public
    MobileRefundMethodSpecificOutput() {
        m_TotalAmountPaid = null;
        m_TotalAmountRefunded = null;
        m_Network = null;
    } // MobileRefundMethodSpecificOutput

    public
    MobileRefundMethodSpecificOutput(final MobileRefundMethodSpecificOutput other) {
        super(other);
        m_TotalAmountPaid = other.m_TotalAmountPaid;
        m_TotalAmountRefunded = other.m_TotalAmountRefunded;
        m_Network = other.m_Network;
    } // MobileRefundMethodSpecificOutput

    public
    MobileRefundMethodSpecificOutput(final JsonNode node) {
        // Each cast assumes the child's value has exactly that type; a Long cast on a value of
        // another numeric class throws ClassCastException.
        m_TotalAmountPaid = (Long) jsonGetChild(node, "totalAmountPaid").getValue();
        m_TotalAmountRefunded = (Long) jsonGetChild(node, "totalAmountRefunded").getValue();
        m_Network = (String) jsonGetChild(node, "network").getValue();
    } // MobileRefundMethodSpecificOutput

    public
    Long getTotalAmountPaid() {
        return m_TotalAmountPaid;
    } // getTotalAmountPaid

    public
    void setTotalAmountPaid(final Long totalAmountPaid) {
        m_TotalAmountPaid = totalAmountPaid;
    } // setTotalAmountPaid

    public
    Long getTotalAmountRefunded() {
        return m_TotalAmountRefunded;
    } // getTotalAmountRefunded

    public
    void setTotalAmountRefunded(final Long totalAmountRefunded) {
        m_TotalAmountRefunded = totalAmountRefunded;
    } // setTotalAmountRefunded

    public
    String getNetwork() {
        return m_Network;
    } // getNetwork

    public
    void setNetwork(final String network) {
        m_Network = network;
    } // setNetwork

    public
    JsonNode toJsonNode() {
        final JsonNode p_result = new JsonNode("mobileRefundMethodSpecificOutput");
        jsonAddChild(p_result, "totalAmountPaid", m_TotalAmountPaid);
        jsonAddChild(p_result, "totalAmountRefunded", m_TotalAmountRefunded);
        jsonAddChild(p_result, "network", m_Network);
        return p_result;
    } // toJsonNode

} // class MobileRefundMethodSpecificOutput
