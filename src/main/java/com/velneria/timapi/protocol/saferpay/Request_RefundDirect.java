/*
 * Represents a direct refund request made of a header, a terminal id, the refund details and the
 * payment means. It has no optional fields. In both directions all four are treated as required:
 * the JsonNode constructor reads each child without a presence check, and toJsonNode adds each one
 * to a new "Request" node without a null test. Compared with Request_Refund, it carries a terminal
 * id and payment means in place of a capture reference.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_RefundDirect extends SaferpayMessage {
	/*
	 * ################################################################
	 * ############################# Fields ###########################
	 * ################################################################
	 */
	private RequestHeader m_RequestHeader = null;
	private Long m_TerminalId = null;
	private Refund m_Refund = null;
	private PaymentMeans m_PaymentMeans = null;

	/*
	 * ################################################################
	 * ####################### Constructors ###########################
	 * ################################################################
	 */
	public Request_RefundDirect() {
	}

	/**
	 * Nested objects are rebuilt through their own copy constructors, and a null one stays null.
	 * The terminal id is a Long, which is immutable, so sharing its reference is enough.
	 */
	public Request_RefundDirect(final Request_RefundDirect Request_RefundDirect) {
		super(Request_RefundDirect);

		m_RequestHeader = Request_RefundDirect.m_RequestHeader != null ? new RequestHeader(
				Request_RefundDirect.m_RequestHeader) : null;
		m_TerminalId = Request_RefundDirect.m_TerminalId;
		m_Refund = Request_RefundDirect.m_Refund != null ? new Refund(
				Request_RefundDirect.m_Refund) : null;
		m_PaymentMeans = Request_RefundDirect.m_PaymentMeans != null ? new PaymentMeans(
				Request_RefundDirect.m_PaymentMeans) : null;
	}

	/**
	 * No child is guarded by jsonHasChild, so a node missing any of the four does not reach the
	 * normal end of this constructor.
	 */
	public Request_RefundDirect(final JsonNode jsonRequest) {
		m_RequestHeader = new RequestHeader(jsonGetChild(jsonRequest,
				"RequestHeader"));
		// The stored value has to be a Long at runtime for this cast to succeed.
		Long tmpTerminalId = (Long) jsonGetChild(jsonRequest, "TerminalId")
				.getValue();
		m_TerminalId = Long.valueOf(tmpTerminalId);
		m_Refund = new Refund(jsonGetChild(jsonRequest, "Refund"));
		m_PaymentMeans = new PaymentMeans(jsonGetChild(jsonRequest,
				"PaymentMeans"));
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

	public Refund getRefund() {
		return m_Refund;
	}

	public void setRefund(final Refund Value) {
		m_Refund = Value;
	}

	public PaymentMeans getPaymentMeans() {
		return m_PaymentMeans;
	}

	public void setPaymentMeans(final PaymentMeans Value) {
		m_PaymentMeans = Value;
	}

	/*
	 * ################################################################
	 * ####################### JSON Mark-Up ###########################
	 * ################################################################
	 */
	@Override
	public JsonNode toJsonNode() {
		// Unlike the optional fields in Request_Initialize, every field here is passed to
		// jsonAddChild unconditionally.
		JsonNode jsonRequest = new JsonNode("Request");
		jsonAddChild(jsonRequest, "RequestHeader", m_RequestHeader);
		jsonAddChild(jsonRequest, "TerminalId", m_TerminalId);
		jsonAddChild(jsonRequest, "Refund", m_Refund);
		jsonAddChild(jsonRequest, "PaymentMeans", m_PaymentMeans);
		
		return jsonRequest;
	}
}
