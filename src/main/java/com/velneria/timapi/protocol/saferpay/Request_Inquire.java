/*
 * Carries an Inquire request made of a header, a terminal id and a transaction reference, and
 * converts it to and from a JsonNode. The JsonNode constructor reads all three children with no
 * presence check, and toJsonNode writes all three into a new "Request" node, so the two directions
 * mirror each other. The copy constructor makes new header and reference objects and reuses the
 * immutable Long terminal id.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_Inquire extends SaferpayMessage {
	/*
	 * ################################################################
	 * ############################# Fields ###########################
	 * ################################################################
	 */
	private RequestHeader m_RequestHeader = null;
	private Long m_TerminalId = null;
	private TransactionReference m_TransactionReference = null;

	/*
	 * ################################################################
	 * ####################### Constructors ###########################
	 * ################################################################
	 */
	public Request_Inquire() {
	}

	/**
	 * A null header or transaction reference in the source stays null in the copy. A non-null one
	 * is rebuilt through its own copy constructor, so the two requests do not share those objects.
	 */
	public Request_Inquire(final Request_Inquire Request_Inquire) {
		super(Request_Inquire);

		m_RequestHeader = Request_Inquire.m_RequestHeader != null ? new RequestHeader(
				Request_Inquire.m_RequestHeader) : null;
		m_TerminalId = Request_Inquire.m_TerminalId;
		m_TransactionReference = Request_Inquire.m_TransactionReference != null ? new TransactionReference(
				Request_Inquire.m_TransactionReference) : null;
	}

	/**
	 * All three children are treated as required here: there is no jsonHasChild guard, unlike the
	 * optional fields of Request_Initialize.
	 */
	public Request_Inquire(final JsonNode jsonRequest) {
		m_RequestHeader = new RequestHeader(jsonGetChild(jsonRequest,
				"RequestHeader"));
		// The node's value must be a Long at runtime, or the cast throws a ClassCastException.
		Long tmpTerminalId = (Long) jsonGetChild(jsonRequest, "TerminalId")
				.getValue();
		m_TerminalId = Long.valueOf(tmpTerminalId);
		m_TransactionReference = new TransactionReference(jsonGetChild(
				jsonRequest, "TransactionReference"));
	}

	/*
	 * ################################################################
	 * ####################### Getters/Setters ########################
	 * ################################################################
	 */
	public RequestHeader getRequestHeader() {
		return m_RequestHeader;
	}

	public void setRequestHeader(final RequestHeader Value) {
		m_RequestHeader = Value;
	}

	public Long getTerminalId() {
		return m_TerminalId;
	}

	public void setTerminalId(final Long Value) {
		m_TerminalId = Value;
	}

	public TransactionReference getTransactionReference() {
		return m_TransactionReference;
	}

	public void setTransactionReference(final TransactionReference Value) {
		m_TransactionReference = Value;
	}

	/*
	 * ################################################################
	 * ####################### JSON Mark-Up ###########################
	 * ################################################################
	 */
	@Override
	public JsonNode toJsonNode() {
		// All three fields are passed to jsonAddChild whether or not they are null, with no
		// optional handling.
		JsonNode jsonRequest = new JsonNode("Request");
		jsonAddChild(jsonRequest, "RequestHeader", m_RequestHeader);
		jsonAddChild(jsonRequest, "TerminalId", m_TerminalId);
		jsonAddChild(jsonRequest, "TransactionReference", m_TransactionReference);

		return jsonRequest;
	}
}
