/*
 * Payment lookup request made of a merchant id and a payment id. Both are handled as required:
 * they are read with no presence check and written to the "Request" node even when null.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

public class Request_GetPayment extends OgoneMessage {
	private String m_MerchantId = null;
	private String m_PaymentId = null;

	public Request_GetPayment() {
	}

	public Request_GetPayment(Request_GetPayment source) {
		super(source);

		this.m_MerchantId = source.m_MerchantId;
		this.m_PaymentId = source.m_PaymentId;
	}

	public Request_GetPayment(JsonNode node) {
		// Each value is cast to String, so a non-string child throws ClassCastException.
		m_MerchantId = (String) jsonGetChild(node, "merchantId").getValue();
		m_PaymentId = (String) jsonGetChild(node, "paymentId").getValue();
	}

	public String getMerchantId() {
		return m_MerchantId;
	}

	public void setMerchantId(String value) {
		m_MerchantId = value;
	}

	public String getPaymentId() {
		return m_PaymentId;
	}

	public void setPaymentId(String value) {
		m_PaymentId = value;
	}

	@Override
	public JsonNode toJsonNode() {
		JsonNode node = new JsonNode("Request");

		jsonAddChild(node, "merchantId", m_MerchantId);
		jsonAddChild(node, "paymentId", m_PaymentId);

		return node;
	}
}
