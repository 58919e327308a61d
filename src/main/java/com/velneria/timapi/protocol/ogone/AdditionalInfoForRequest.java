/*
 * Holds a merchant id and a payment id as a container. It can be built empty, copied from another
 * instance, or read from a JsonNode, and toJsonNode writes it back out under the same two keys,
 * merchantId and paymentId.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class AdditionalInfoForRequest extends OgoneContainer {

    private String m_MerchantId = null;
    private String m_PaymentId = null;

    public AdditionalInfoForRequest() {
        super();
    }
    
    public AdditionalInfoForRequest(AdditionalInfoForRequest other) {
        super(other);
        m_MerchantId = other.m_MerchantId;
        m_PaymentId = other.m_PaymentId;
    }
    
    /**
     * Reads both keys without a jsonHasChild check, so the input is expected to carry both. Each
     * value must be a String, or the cast throws ClassCastException.
     */
    public AdditionalInfoForRequest(JsonNode jsonNode) {
        super();
        m_MerchantId = (String) jsonGetChild(jsonNode, "merchantId").getValue();
        m_PaymentId = (String) jsonGetChild(jsonNode, "paymentId").getValue();
    }

    public String getMerchantId() {
        return m_MerchantId;
    }

    public void setMerchantId(String merchantId) {
        m_MerchantId = merchantId;
    }

    public String getPaymentId() {
        return m_PaymentId;
    }

    public void setPaymentId(String paymentId) {
        m_PaymentId = paymentId;
    }

    @Override
    public JsonNode toJsonNode() {
        JsonNode jsonNode = new JsonNode("AdditionalInfoForRequest");
        jsonAddChild(jsonNode, "merchantId", m_MerchantId);
        jsonAddChild(jsonNode, "paymentId", m_PaymentId);
        return jsonNode;
    }
}
