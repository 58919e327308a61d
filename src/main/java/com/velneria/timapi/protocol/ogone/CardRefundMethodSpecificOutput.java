/*
 * Reports two refund totals, amount paid and amount refunded, as Long values. They are read from
 * and written to a JsonNode under totalAmountPaid and totalAmountRefunded.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class CardRefundMethodSpecificOutput extends OgoneContainer {

    private Long m_TotalAmountPaid = null;
    private Long m_TotalAmountRefunded = null;

    public CardRefundMethodSpecificOutput() {
        super();
    }

    public CardRefundMethodSpecificOutput(CardRefundMethodSpecificOutput other) {
        super(other);
        m_TotalAmountPaid = other.m_TotalAmountPaid;
        m_TotalAmountRefunded = other.m_TotalAmountRefunded;
    }

    /**
     * Unlike the optional fields of the payment output, both totals are read without a
     * jsonHasChild check, so the input is expected to carry both. Each must be a Long, or the cast
     * throws ClassCastException.
     */
    public CardRefundMethodSpecificOutput(JsonNode jsonNode) {
        super();
        m_TotalAmountPaid = (Long) jsonGetChild(jsonNode, "totalAmountPaid").getValue();
        m_TotalAmountRefunded = (Long) jsonGetChild(jsonNode, "totalAmountRefunded").getValue();
    }

    public Long getTotalAmountPaid() {
        return m_TotalAmountPaid;
    }

    public void setTotalAmountPaid(Long totalAmountPaid) {
        m_TotalAmountPaid = totalAmountPaid;
    }

    public Long getTotalAmountRefunded() {
        return m_TotalAmountRefunded;
    }

    public void setTotalAmountRefunded(Long totalAmountRefunded) {
        m_TotalAmountRefunded = totalAmountRefunded;
    }

    /**
     * Both totals are passed to jsonAddChild even when null, unlike BillingAddress and Card, which
     * skip null fields.
     */
    @Override
    public JsonNode toJsonNode() {
        JsonNode jsonNode = new JsonNode("cardRefundMethodSpecificOutput");
        jsonAddChild(jsonNode, "totalAmountPaid", m_TotalAmountPaid);
        jsonAddChild(jsonNode, "totalAmountRefunded", m_TotalAmountRefunded);
        return jsonNode;
    }    
}
