/*
 * Error reply for a refund, holding an error id, a list of Errors and an embedded RefundResult,
 * mapped to and from a node named "Response". Unlike Response_Error_GetPayment, every field is
 * presence-checked on read and null-checked on write. A node holding only "refundResult" therefore
 * parses with a null error list and serializes back without an "errors" child.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

import java.util.ArrayList;
import java.util.List;

public class Response_Error_Refund extends OgoneMessage {
	private String m_ErrorId = null;
	private List<Errors> m_Errors = null;
	private RefundResult m_RefundResult = null;

	public Response_Error_Refund() {
	}

	public Response_Error_Refund(Response_Error_Refund source) {
		super(source);

		m_ErrorId = source.m_ErrorId;
		// A null list stays null. Each entry is rebuilt through the Errors copy constructor, and a
		// null entry is kept as null in its position.
		if(source.m_Errors != null) {
			m_Errors = new ArrayList<Errors>();
			for(int i=0; i < source.m_Errors.size(); i++) {
				m_Errors.add((source.m_Errors.get(i) != null) ? new Errors(source.m_Errors.get(i)) : null);
			}
		}
		m_RefundResult = (source.m_RefundResult != null) ? new RefundResult(source.m_RefundResult) : null;
	}

	public Response_Error_Refund(JsonNode node) {
		if(jsonHasChild(node, "errorId")) {
			m_ErrorId = (String) jsonGetChild(node, "errorId").getValue();
		}
		if(jsonHasChild(node, "errors")) {
			// The list is created only when "errors" is present. For example, a present empty
			// array gives an empty list, while an absent key leaves the field null.
			m_Errors = new ArrayList<Errors>();
			for(JsonNode childnode : jsonGetChild(node, "errors").getChildren()) {
				m_Errors.add(new Errors(childnode));
			}
		}
		if(jsonHasChild(node, "refundResult")) {
			m_RefundResult = new RefundResult(jsonGetChild(node, "refundResult"));
		}
	}

	public String getErrorId() {
		return m_ErrorId;
	}

	public void setErrorId(String value) {
		m_ErrorId = value;
	}

	public List<Errors> getErrors() {
		return m_Errors;
	}

	public void setErrors(List<Errors> value) {
		m_Errors = value;
	}

	public RefundResult getRefundResult() {
		return m_RefundResult;
	}

	public void setRefundResult(RefundResult value) {
		m_RefundResult = value;
	}

	@Override
	public JsonNode toJsonNode() {
		JsonNode node = new JsonNode("Response");

		if(m_ErrorId != null) {
			jsonAddChild(node, "errorId", m_ErrorId);
		}
		// The errors node is written only when the list is non-null. An empty list still produces
		// an "errors" node with no entries.
		if(m_Errors != null) {
			JsonNode node_Errors = new JsonNode("errors");
			node_Errors.setIsDictionary(false);
			for(int i=0; i < m_Errors.size(); i++) {
				jsonAddListChild(node_Errors, m_Errors.get(i));
			}
			node.getChildren().add(node_Errors);

		}
		if(m_RefundResult != null) {
			// The RefundResult serializes under its own "refundResult" name, and here it is added
			// under the key "refundResult".
			jsonAddChild(node, "refundResult", m_RefundResult);
		}

		return node;
	}
}
