/*
 * Groups an amount of money with optional references for an order, treating amountOfMoney as
 * required and references as optional. Reading and writing delegate to the nested AmountOfMoney
 * and References containers, and the copy constructor clones both so the copy is independent.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public
class Order extends OgoneContainer
{

    private AmountOfMoney m_AmountOfMoney;
    private References m_References;

    public
    Order() {
        m_AmountOfMoney = null;
        m_References = null;
    } // Order

    public
    Order(final Order other) {
        super(other);
        m_AmountOfMoney = ( other.m_AmountOfMoney != null ? new AmountOfMoney(other.m_AmountOfMoney) : null );
        m_References = ( other.m_References != null ? new References(other.m_References) : null );
    } // Order

    public
    Order(final JsonNode node) {
        // amountOfMoney is read without a jsonHasChild check, so the node is expected to carry it;
        // references is set only when its child exists.
        m_AmountOfMoney = new AmountOfMoney( jsonGetChild(node, "amountOfMoney") );
        m_References = null;
        if ( jsonHasChild(node, "references") )
            m_References = new References( jsonGetChild(node, "references") );
    } // Order

    public
    AmountOfMoney getAmountOfMoney() {
        return m_AmountOfMoney;
    } // getAmountOfMoney

    public
    void setAmountOfMoney(final AmountOfMoney amountOfMoney) {
        m_AmountOfMoney = amountOfMoney;
    } // setAmountOfMoney

    public
    References getReferences() {
        return m_References;
    } // getReferences

    public
    void setReferences(final References references) {
        m_References = references;
    } // setReferences

    public
    JsonNode toJsonNode() {
        final JsonNode p_result = new JsonNode("order");
        // amountOfMoney is always added, even if a setter left it null.
        jsonAddChild(p_result, "amountOfMoney", m_AmountOfMoney);
        if ( m_References != null )
            jsonAddChild(p_result, "references", m_References);
        return p_result;
    } // toJsonNode

} // class Order
