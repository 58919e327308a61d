/*
 * Error reply for a payment lookup, holding an error id and a list of Errors, mapped to and from a
 * node named "Request". Both fields are handled as required: the "errorId" and "errors" children
 * are read with no presence check, and toJsonNode writes them without null checks.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

import java.util.ArrayList;
import java.util.List;

public class Response_Error_GetPayment extends OgoneMessage {
	private String m_ErrorId = null;
	private List<Errors> m_Errors = null;

	public Response_Error_GetPayment() {
	}

	public Response_Error_GetPayment(Response_Error_GetPayment source) {
		super(source);

		m_ErrorId = source.m_ErrorId;
		// A null list is copied as null. Each entry is rebuilt, and null entries are kept as null,
		// so the copy has the same size and order.
		if(source.m_Errors != null) {
			m_Errors = new ArrayList<Errors>();
			for(int i=0; i < source.m_Errors.size(); i++) {
				m_Errors.add((source.m_Errors.get(i) != null) ? new Errors(source.m_Errors.get(i)) : null);
			}
		}
	}

	public Response_Error_GetPayment(JsonNode node) {
		m_ErrorId = (String) jsonGetChild(node, "errorId").getValue();
		// The list is filled in child order. For example, an "errors" array with two entries gives
		// a two-element list, and an empty array gives an empty list, not null.
		m_Errors = new ArrayList<Errors>();
		for(JsonNode childnode : jsonGetChild(node, "errors").getChildren()) {
			m_Errors.add(new Errors(childnode));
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

	@Override
	public JsonNode toJsonNode() {
		JsonNode node = new JsonNode("Request");

		jsonAddChild(node, "errorId", m_ErrorId);
		// The errors node is built apart, filled in list order through jsonAddListChild, and then
		// attached directly to the children of the reply node.
		JsonNode node_Errors = new JsonNode("errors");
		node_Errors.setIsDictionary(false);
		for(int i=0; i < m_Errors.size(); i++) {
			jsonAddListChild(node_Errors, m_Errors.get(i));
		}
		node.getChildren().add(node_Errors);

		return node;
	}
}
