/*
 * Refund request with an optional amount and optional references, mapped to and from a node named
 * "Request". Both fields are presence-checked on read and null-checked on write, so an empty node
 * yields an object with both fields null, and that object serializes back to an empty "Request"
 * node.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

public class Request_Refund extends OgoneMessage {
	private AmountOfMoney m_AmountOfMoney = null;
	private References m_References = null;

	public Request_Refund() {
	}

	public Request_Refund(Request_Refund source) {
		super(source);

		// Each nested object is rebuilt from the source's one rather than shared. A null field is
		// copied as null.
		m_AmountOfMoney = (source.m_AmountOfMoney != null) ? new AmountOfMoney(source.m_AmountOfMoney) : null;
		m_References = (source.m_References != null) ? new References(source.m_References) : null;
	}

	public Request_Refund(JsonNode node) {
		if(jsonHasChild(node, "amountOfMoney")) {
			m_AmountOfMoney = new AmountOfMoney(jsonGetChild(node, "amountOfMoney"));
		}
		if(jsonHasChild(node, "references")) {
			m_References = new References(jsonGetChild(node, "references"));
		}
	}

	public AmountOfMoney getAmountOfMoney() {
		return m_AmountOfMoney;
	}

	public void setAmountOfMoney(AmountOfMoney value) {
		m_AmountOfMoney = value;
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

		// If the amount is omitted, the node carries only references, or nothing at all.
		if(m_AmountOfMoney != null) {
			jsonAddChild(node, "amountOfMoney", m_AmountOfMoney);
		}
		if(m_References != null) {
			jsonAddChild(node, "references", m_References);
		}

		return node;
	}
}
