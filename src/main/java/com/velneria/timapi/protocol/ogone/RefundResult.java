/*
 * Carries the same four optional refund fields as RefundResponse, with the same presence-checked
 * parsing and null-skipping serialization, but under a node named "refundResult".
 * Response_Error_Refund parses and copies an instance of this class from its own "refundResult"
 * child. The copy constructor rebuilds the nested RefundOutput and StatusOutput and shares the
 * strings.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class RefundResult extends OgoneContainer {
	private RefundOutput m_RefundOutput = null;
	private String m_Status = null;
	private StatusOutput m_StatusOutput = null;
	private String m_Id = null;

	public RefundResult() {
	}

	public RefundResult(RefundResult source) {
		super(source);

		// A new RefundOutput is built from the source's one so the two results do not hold the
		// same reference. A null field is copied as null.
		m_RefundOutput = (source.m_RefundOutput != null) ? new RefundOutput(source.m_RefundOutput) : null;
		m_Status = source.m_Status;
		m_StatusOutput = (source.m_StatusOutput != null) ? new StatusOutput(source.m_StatusOutput) : null;
		m_Id = source.m_Id;
	}

	public RefundResult(JsonNode node) {
		if(jsonHasChild(node, "refundOutput")) {
			// Each nested child is parsed by the nested type's own JsonNode constructor. An absent
			// key leaves the field at null.
			m_RefundOutput = new RefundOutput(jsonGetChild(node, "refundOutput"));
		}
		if(jsonHasChild(node, "status")) {
			m_Status = (String) jsonGetChild(node, "status").getValue();
		}
		if(jsonHasChild(node, "statusOutput")) {
			m_StatusOutput = new StatusOutput(jsonGetChild(node, "statusOutput"));
		}
		if(jsonHasChild(node, "id")) {
			m_Id = (String) jsonGetChild(node, "id").getValue();
		}
	}

	public RefundOutput getRefundOutput() {
		return m_RefundOutput;
	}

	public void setRefundOutput(RefundOutput value) {
		m_RefundOutput = value;
	}

	public String getStatus() {
		return m_Status;
	}

	public void setStatus(String value) {
		m_Status = value;
	}

	public StatusOutput getStatusOutput() {
		return m_StatusOutput;
	}

	public void setStatusOutput(StatusOutput value) {
		m_StatusOutput = value;
	}

	public String getId() {
		return m_Id;
	}

	public void setId(String value) {
		m_Id = value;
	}

   	@Override
	public JsonNode toJsonNode() {
		// For example, a result with only status set produces a "refundResult" node with a single
		// "status" child.
		JsonNode node = new JsonNode("refundResult");

		if(m_RefundOutput != null)
		{
			jsonAddChild(node, "refundOutput", m_RefundOutput);
		}
		if(m_Status != null)
		{
			jsonAddChild(node, "status", m_Status);
		}
		if(m_StatusOutput != null)
		{
			jsonAddChild(node, "statusOutput", m_StatusOutput);
		}
		if(m_Id != null)
		{
			jsonAddChild(node, "id", m_Id);
		}




		return node;
	}
}
