/*
 * Subsequent-payment request that pairs optional card-specific input with an order, mapped to and
 * from a node named "Request". The card input is presence-checked on read and null-checked on
 * write. The order is handled as required: it is always parsed from "order" and always added on
 * output.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

public class Request_SubsequentPayment extends OgoneMessage {
	private SubsequentCardPaymentMethodSpecificInput m_SubsequentCardPaymentMethodSpecificInput = null;
	private Order m_Order = null;

	public Request_SubsequentPayment() {
	}

	public Request_SubsequentPayment(Request_SubsequentPayment source) {
		super(source);

		// Both nested objects are rebuilt from the source's ones rather than shared, and null
		// stays null.
		m_SubsequentCardPaymentMethodSpecificInput = (source.m_SubsequentCardPaymentMethodSpecificInput != null) ? new SubsequentCardPaymentMethodSpecificInput(source.m_SubsequentCardPaymentMethodSpecificInput) : null;
		m_Order = (source.m_Order != null) ? new Order(source.m_Order) : null;
	}

	public Request_SubsequentPayment(JsonNode node) {
		if(jsonHasChild(node, "subsequentCardPaymentMethodSpecificInput")) {
			m_SubsequentCardPaymentMethodSpecificInput = new SubsequentCardPaymentMethodSpecificInput(jsonGetChild(node, "subsequentCardPaymentMethodSpecificInput"));
		}

		// There is no jsonHasChild check here, so an "order" child is expected in every parsed
		// node.
		m_Order = new Order(jsonGetChild(node, "order"));
	}

	public SubsequentCardPaymentMethodSpecificInput getSubsequentCardPaymentMethodSpecificInput() {
		return m_SubsequentCardPaymentMethodSpecificInput;
	}

	public void setSubsequentCardPaymentMethodSpecificInput(SubsequentCardPaymentMethodSpecificInput value) {
		m_SubsequentCardPaymentMethodSpecificInput = value;
	}

	public Order getOrder() {
		return m_Order;
	}

	public void setOrder(Order value) {
		m_Order = value;
	}

	@Override
	public JsonNode toJsonNode() {
		JsonNode node = new JsonNode("Request");

		if(m_SubsequentCardPaymentMethodSpecificInput != null) {
			jsonAddChild(node, "subsequentCardPaymentMethodSpecificInput", m_SubsequentCardPaymentMethodSpecificInput);
		}

		// Added even when m_Order is null, unlike the card input above.
		jsonAddChild(node, "order", m_Order);

		return node;
	}
}
