/*
 * Capture request with an amount, an optional final flag and optional references, serialized to a
 * node named "Request". The amount is treated as required: the JsonNode constructor and toJsonNode
 * handle it without a presence or null check. isFinal and references are read only when present
 * and written only when non-null.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

public class Request_CapturePayment extends OgoneMessage {
	private Long m_Amount = null;
	private Boolean m_IsFinal = null;
	private References m_References = null;

	public Request_CapturePayment() {
	}

	public Request_CapturePayment(Request_CapturePayment source) {
		super(source);

		// Long and Boolean are immutable boxes, so the copy can share them with the source.
		this.m_Amount = source.m_Amount;
		this.m_IsFinal = source.m_IsFinal;
		this.m_References = (source.m_References != null) ? new References(source.m_References) : null;
	}

	public Request_CapturePayment(JsonNode node) {
		// Unlike the optional fields, "amount" is read with no jsonHasChild check, and its value
		// is cast to Long.
		m_Amount = (Long) jsonGetChild(node, "amount").getValue();
		if(jsonHasChild(node, "isFinal")) {
			m_IsFinal = (Boolean) jsonGetChild(node, "isFinal").getValue();
		}
		if(jsonHasChild(node, "references")) {
			m_References = new References(jsonGetChild(node, "references"));
		}
	}

	public Long getAmount() {
		return m_Amount;
	}

	public void setAmount(Long value) {
		m_Amount = value;
	}

	public Boolean getIsFinal() {
		return m_IsFinal;
	}

	public void setIsFinal(Boolean value) {
		m_IsFinal = value;
	}

	public References getReferences() {
		return m_References;
	}

	public void setReferences(References value) {
		m_References = value;
	}

        @Override
	public JsonNode toJsonNode() {
		JsonNode node = new JsonNode("Request");

		// Added even when m_Amount is null, while the optional fields below are skipped.
		jsonAddChild(node, "amount", m_Amount);
		if(m_IsFinal != null)
		{
			jsonAddChild(node, "isFinal", m_IsFinal);
		}
		if(m_References != null)
		{
			jsonAddChild(node, "references", m_References);
		}




		return node;
	}
}
