/*
 * Models a Refund request that holds a header, the refund details, a capture reference and an
 * optional pending notification, and maps it to and from a JsonNode. The JsonNode constructor
 * requires the first three children and reads PendingNotification only when jsonHasChild finds it.
 * toJsonNode mirrors this by always writing the first three and writing PendingNotification only
 * when it is non-null. A node that is read and then written back therefore keeps or drops
 * PendingNotification in the same way.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_Refund extends SaferpayMessage {
	/*
	 * ################################################################
	 * ############################# Fields ###########################
	 * ################################################################
	 */
	private RequestHeader m_RequestHeader = null;
	private Refund m_Refund = null;
	private CaptureReference m_CaptureReference = null;
	/**
	 * Null means no notification: the JsonNode constructor leaves it null when the child is
	 * missing, and toJsonNode then omits the child.
	 */
	private PendingNotification m_PendingNotification = null;

	/*
	 * ################################################################
	 * ####################### Constructors ###########################
	 * ################################################################
	 */
	public Request_Refund() {
	}

	/**
	 * Each non-null nested object is rebuilt through its own copy constructor, so the copy and the
	 * source hold different RequestHeader, Refund, CaptureReference and PendingNotification
	 * instances.
	 */
	public Request_Refund(final Request_Refund Request_Refund) {
		super(Request_Refund);

		m_RequestHeader = Request_Refund.m_RequestHeader != null ? new RequestHeader(
				Request_Refund.m_RequestHeader) : null;
		m_Refund = Request_Refund.m_Refund != null ? new Refund(
				Request_Refund.m_Refund) : null;
		m_CaptureReference = Request_Refund.m_CaptureReference != null ? new CaptureReference(
				Request_Refund.m_CaptureReference) : null;
		m_PendingNotification = Request_Refund.m_PendingNotification != null ? new PendingNotification(
				Request_Refund.m_PendingNotification) : null;
	}

	/**
	 * RequestHeader, Refund and CaptureReference are read unconditionally, so the node must supply
	 * them.
	 */
	public Request_Refund(final JsonNode jsonRequest) {
		m_RequestHeader = new RequestHeader(jsonGetChild(jsonRequest,
				"RequestHeader"));
		m_Refund = new Refund(jsonGetChild(jsonRequest, "Refund"));
		m_CaptureReference = new CaptureReference(jsonGetChild(jsonRequest,
				"CaptureReference"));
		// This is the only optional child, and it is guarded so that a node without it leaves the
		// field at its initial null.
		if (jsonHasChild(jsonRequest, "PendingNotification"))
			m_PendingNotification = new PendingNotification(jsonGetChild(
					jsonRequest, "PendingNotification"));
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

	public Refund getRefund() {
		return m_Refund;
	}

	public void setRefund(final Refund Value) {
		m_Refund = Value;
	}

	public CaptureReference getCaptureReference() {
		return m_CaptureReference;
	}

	public void setCaptureReference(final CaptureReference Value) {
		m_CaptureReference = Value;
	}

	public PendingNotification getPendingNotification() {
		return m_PendingNotification;
	}

	public void setPendingNotification(final PendingNotification Value) {
		m_PendingNotification = Value;
	}

	/*
	 * ################################################################
	 * ####################### JSON Mark-Up ###########################
	 * ################################################################
	 */
	@Override
	public JsonNode toJsonNode() {
		// The output keeps the same split as the reader: three fields are always added, and
		// PendingNotification is added only when it is set.
		JsonNode jsonRequest = new JsonNode("Request");
		jsonAddChild(jsonRequest, "RequestHeader", m_RequestHeader);
		jsonAddChild(jsonRequest, "Refund", m_Refund);
		jsonAddChild(jsonRequest, "CaptureReference", m_CaptureReference);
		if (m_PendingNotification != null)
			jsonAddChild(jsonRequest, "PendingNotification", m_PendingNotification);

		return jsonRequest;
	}
}
