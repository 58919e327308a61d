/*
 * Pairs an amount with a currency code. It is read from and written to a JsonNode under the keys
 * amount and currencyCode, and it is copied field by field.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class AmountOfMoney extends OgoneContainer {

    private Long m_Amount = null;
    private String m_CurrencyCode = null;

    public AmountOfMoney() {
        super();
    }
    
    public AmountOfMoney(AmountOfMoney other) {
        super(other);
        m_Amount = other.m_Amount;
        m_CurrencyCode = other.m_CurrencyCode;
    }
    
    /**
     * Both keys are read unconditionally. The amount value must already be a java.lang.Long: an
     * Integer or Double in the node makes the cast throw ClassCastException.
     */
    public AmountOfMoney(JsonNode jsonNode) {
        super();
        m_Amount = (Long) jsonGetChild(jsonNode, "amount").getValue();
        m_CurrencyCode = (String) jsonGetChild(jsonNode, "currencyCode").getValue();
    }

    public Long getAmount() {
        return m_Amount;
    }

    public void setAmount(Long amount) {
        m_Amount = amount;
    }

    public String getCurrencyCode() {
        return m_CurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        m_CurrencyCode = currencyCode;
    }

    @Override
    public JsonNode toJsonNode() {
        JsonNode jsonNode = new JsonNode("amountOfMoney");
        jsonAddChild(jsonNode, "amount", m_Amount);
        jsonAddChild(jsonNode, "currencyCode", m_CurrencyCode);
        return jsonNode;
    }
}
