/*
 * Wraps one AmountOfMoney under the key amountOfMoney. It converts that value to and from a
 * JsonNode and deep-copies it on copy construction.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class CaptureOutput extends OgoneContainer {

    private AmountOfMoney m_AmountOfMoney = null;

    public CaptureOutput() {
        super();
    }
    
    public CaptureOutput(CaptureOutput other) {
        super(other);
        m_AmountOfMoney = other.m_AmountOfMoney != null ? new AmountOfMoney(other.m_AmountOfMoney) : null;
    }
    
    /**
     * The amountOfMoney child is read without a presence check and passed to the AmountOfMoney
     * constructor, which in turn reads amount and currencyCode.
     */
    public CaptureOutput(JsonNode jsonNode) {
        super();
        m_AmountOfMoney = new AmountOfMoney(jsonGetChild(jsonNode, "amountOfMoney"));
    }

    public AmountOfMoney getAmountOfMoney() {
        return m_AmountOfMoney;
    }

    public void setAmountOfMoney(AmountOfMoney amountOfMoney) {
        m_AmountOfMoney = amountOfMoney;
    }

    @Override
    public JsonNode toJsonNode() {
        JsonNode jsonNode = new JsonNode("captureOutput");
        jsonAddChild(jsonNode, "amountOfMoney", m_AmountOfMoney);
        return jsonNode;
    }    
}
