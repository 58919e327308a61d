/*
 * Capture reply with an optional capture output, status, status output and id, mapped to and from
 * a node named "Response". Its fields match RefundResponse's except that CaptureOutput stands in
 * place of RefundOutput. Each child is read only when present, and each field is written only when
 * non-null. The copy constructor rebuilds the nested objects and shares the strings.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

public class Response_CapturePayment extends OgoneMessage {
	private CaptureOutput m_CaptureOutput = null;
	private String m_Status = null;
	private StatusOutput m_StatusOutput = null;
	private String m_Id = null;

	public Response_CapturePayment() {
	}

	public Response_CapturePayment(Response_CapturePayment source) {
		super(source);

		// The nested CaptureOutput and StatusOutput are rebuilt through their copy constructors,
		// and null fields stay null.
		this.m_CaptureOutput = (source.m_CaptureOutput != null) ? new CaptureOutput(source.m_CaptureOutput) : null;
		this.m_Status = source.m_Status;
		this.m_StatusOutput = (source.m_StatusOutput != null) ? new StatusOutput(source.m_StatusOutput) : null;
		this.m_Id = source.m_Id;
	}

	public Response_CapturePayment(JsonNode node) {
		if(jsonHasChild(node, "captureOutput")) {
			// A missing key leaves the field null. A present key is handed to the nested type's
			// JsonNode constructor.
			m_CaptureOutput = new CaptureOutput(jsonGetChild(node, "captureOutput"));
		}
		if(jsonHasChild(node, "status")) {
			// The cast throws ClassCastException if "status" holds a value other than a String.
			m_Status = (String) jsonGetChild(node, "status").getValue();
		}
		if(jsonHasChild(node, "statusOutput")) {
			m_StatusOutput = new StatusOutput(jsonGetChild(node, "statusOutput"));
		}
		if(jsonHasChild(node, "id")) {
			m_Id = (String) jsonGetChild(node, "id").getValue();
		}
	}

	public CaptureOutput getCaptureOutput() {
		return m_CaptureOutput;
	}

	public void setCaptureOutput(CaptureOutput value) {
		m_CaptureOutput = value;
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
		// For example, a reply with only id and status set yields a "Response" node whose children
		// are "status" then "id", in the order of the checks below.
		JsonNode node = new JsonNode("Response");

		if(m_CaptureOutput != null)
		{
			jsonAddChild(node, "captureOutput", m_CaptureOutput);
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
