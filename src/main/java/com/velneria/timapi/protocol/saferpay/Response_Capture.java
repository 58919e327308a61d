/*
 * Holds a Capture response made of a header, a capture id, a status, an optional date and an
 * optional invoice, and converts it to and from a JsonNode named "Response". The date travels as a
 * string in the pattern yyyy-MM-dd'T'HH:mm:ss.SSSXXX. The JsonNode constructor parses it into a
 * TimeDate, and toJsonNode formats it back with the identical pattern, so both sides must use the
 * same layout. Date and Invoice are read only when present and written only when non-null.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;
import com.velneria.timapi.protocol.TimeDate;

public class Response_Capture extends SaferpayMessage {
	/*
	 * ################################################################
	 * ############################# Fields ###########################
	 * ################################################################
	 */
	private ResponseHeader m_ResponseHeader = null;
	private String m_CaptureId = null;
	private String m_Status = null;
	private TimeDate m_Date = null;
	private Invoice m_Invoice = null;

	/*
	 * ################################################################
	 * ####################### Constructors ###########################
	 * ################################################################
	 */
	public Response_Capture() {
	}

	/**
	 * The header and invoice are rebuilt as new objects, but the TimeDate reference is assigned
	 * directly, so the copy and the source point at the same date object.
	 */
	public Response_Capture(final Response_Capture Response_Capture) {
		super(Response_Capture);

		m_ResponseHeader = Response_Capture.m_ResponseHeader != null ? new ResponseHeader(
				Response_Capture.m_ResponseHeader) : null;
		m_CaptureId = Response_Capture.m_CaptureId;
		m_Status = Response_Capture.m_Status;
		m_Date = Response_Capture.m_Date;
		m_Invoice = Response_Capture.m_Invoice != null ? new Invoice(
				Response_Capture.m_Invoice) : null;
	}

	/**
	 * ResponseHeader, CaptureId and Status are read without a presence check, so the response node
	 * must contain them. CaptureId and Status must hold String values for the casts to succeed.
	 */
	public Response_Capture(final JsonNode jsonResponse) {
		m_ResponseHeader = new ResponseHeader(jsonGetChild(jsonResponse,
				"ResponseHeader"));
		m_CaptureId = (String) jsonGetChild(jsonResponse, "CaptureId")
				.getValue();
		m_Status = (String) jsonGetChild(jsonResponse, "Status").getValue();
		// The date string is parsed with the same pattern that toJsonNode uses for writing.
		// Changing one of the two patterns without the other breaks the round trip.
		if (jsonHasChild(jsonResponse, "Date"))
			m_Date = new TimeDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
					(String) jsonGetChild(jsonResponse, "Date").getValue());
		if (jsonHasChild(jsonResponse, "Invoice"))
			m_Invoice = new Invoice(jsonGetChild(jsonResponse, "Invoice"));
	}

	/*
	 * ################################################################
	 * ####################### Getters/Setters ########################
	 * ################################################################
	 */
	public ResponseHeader getResponseHeader() {
		return m_ResponseHeader;
	}

	public void setResponseHeader(final ResponseHeader Value) {
		m_ResponseHeader = Value;
	}

	public String getCaptureId() {
		return m_CaptureId;
	}

	public void setCaptureId(final String Value) {
		m_CaptureId = Value;
	}

	public String getStatus() {
		return m_Status;
	}

	public void setStatus(final String Value) {
		m_Status = Value;
	}

	public TimeDate getDate() {
		return m_Date;
	}

	public void setDate(final TimeDate Value) {
		m_Date = Value;
	}

	public Invoice getInvoice() {
		return m_Invoice;
	}

	public void setInvoice(final Invoice Value) {
		m_Invoice = Value;
	}

	/*
	 * ################################################################
	 * ####################### JSON Mark-Up ###########################
	 * ################################################################
	 */
	@Override
	public JsonNode toJsonNode() {
		JsonNode jsonResponse = new JsonNode("Response");
		jsonAddChild(jsonResponse, "ResponseHeader", m_ResponseHeader);
		jsonAddChild(jsonResponse, "CaptureId", m_CaptureId);
		jsonAddChild(jsonResponse, "Status", m_Status);
		// A missing date is left out of the output rather than written as an empty value, which
		// matches the jsonHasChild guard in the reader.
		if (m_Date != null)
			jsonAddChild(jsonResponse, "Date",
					m_Date.format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
		if (m_Invoice != null)
			jsonAddChild(jsonResponse, "Invoice", m_Invoice);

		return jsonResponse;
	}
}
