/*
 * Holds the fields of an Initialize request and converts them to and from a JsonNode tree. The
 * JsonNode constructor fills the fields from a parsed node, the setters let callers edit them, and
 * toJsonNode builds a new node named "Request" from the current values. RequestHeader, TerminalId,
 * Payment and ReturnUrls are read with no presence check and always written. ConfigSet,
 * PaymentMeans, Payer, Styling, Wallet and PaymentMethods are read only when jsonHasChild finds
 * them and written only when non-null, so a node that is read and then written back keeps or drops
 * each of them in the same way.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

import java.util.ArrayList;
import java.util.List;

public class Request_Initialize extends SaferpayMessage {
	/*
	 * ################################################################
	 * ############################# Fields ###########################
	 * ################################################################
	 */
	private RequestHeader m_RequestHeader;
	private String m_ConfigSet;
	private Long m_TerminalId;
	private Payment m_Payment;
	private PaymentMeans m_PaymentMeans;
	private Payer m_Payer;
	private ReturnUrls m_ReturnUrls;
	private Styling m_Styling;
	private Wallet m_Wallet;
	/**
	 * A null list means the PaymentMethods child is left out of the output, while an empty list
	 * still writes an empty PaymentMethods list node; the two states are kept apart throughout the
	 * class.
	 */
	private List<String> m_PaymentMethods;

	/*
	 * ################################################################
	 * ####################### Constructors ###########################
	 * ################################################################
	 */
	public Request_Initialize() {
		// A request built this way has no header, terminal or payment until the matching setters
		// are called.
		m_RequestHeader = null;
		m_ConfigSet = null;
		m_TerminalId = null;
		m_Payment = null;
		m_PaymentMeans = null;
		m_Payer = null;
		m_ReturnUrls = null;
		m_Styling = null;
		m_Wallet = null;
		m_PaymentMethods = null;
	}

	/**
	 * The copy gets new RequestHeader, Payment, PaymentMeans, Payer, ReturnUrls, Styling and
	 * Wallet objects and its own list, instead of sharing the source's. A null nested field in the
	 * source stays null in the copy.
	 */
	public Request_Initialize(Request_Initialize Request_Initialize) {
		super(Request_Initialize);

		m_RequestHeader = Request_Initialize.m_RequestHeader != null ? new RequestHeader(
				Request_Initialize.m_RequestHeader) : null;
		// String and Long are immutable in Java, so ConfigSet and TerminalId can share the
		// source's reference.
		m_ConfigSet = Request_Initialize.m_ConfigSet;
		m_TerminalId = Request_Initialize.m_TerminalId;
		m_Payment = Request_Initialize.m_Payment != null ? new Payment(
				Request_Initialize.m_Payment) : null;
		m_PaymentMeans = Request_Initialize.m_PaymentMeans != null ? new PaymentMeans(
				Request_Initialize.m_PaymentMeans) : null;
		m_Payer = Request_Initialize.m_Payer != null ? new Payer(
				Request_Initialize.m_Payer) : null;
		m_ReturnUrls = Request_Initialize.m_ReturnUrls != null ? new ReturnUrls(
				Request_Initialize.m_ReturnUrls) : null;
		m_Styling = Request_Initialize.m_Styling != null ? new Styling(
				Request_Initialize.m_Styling) : null;
		m_Wallet = Request_Initialize.m_Wallet != null ? new Wallet(
				Request_Initialize.m_Wallet) : null;
		// When the source list is null this branch is skipped and the field keeps its default
		// null, so absent stays absent. The strings themselves are shared, which is harmless
		// because they are immutable.
		if (Request_Initialize.m_PaymentMethods != null) {
			m_PaymentMethods = new ArrayList<String>();
			for (String str : Request_Initialize.m_PaymentMethods)
				m_PaymentMethods.add(str);
		}
	}

	public Request_Initialize(final JsonNode jsonRequest) {
		// All fields start null so that any optional child missing from the node leaves its field
		// null, matching the null checks in toJsonNode.
		m_RequestHeader = null;
		m_ConfigSet = null;
		m_TerminalId = null;
		m_Payment = null;
		m_PaymentMeans = null;
		m_Payer = null;
		m_ReturnUrls = null;
		m_Styling = null;
		m_Wallet = null;
		m_PaymentMethods = null;

		// RequestHeader, TerminalId, Payment and ReturnUrls are read without a jsonHasChild check,
		// so the node is expected to contain them.
		m_RequestHeader = new RequestHeader(jsonGetChild(jsonRequest,
				"RequestHeader"));
		if (jsonHasChild(jsonRequest, "ConfigSet"))
			m_ConfigSet = (String) jsonGetChild(jsonRequest, "ConfigSet")
					.getValue();
		// The stored value must already be a Long, because any other runtime type fails this cast
		// with a ClassCastException.
		Long tmpTerminalId = (Long) jsonGetChild(jsonRequest, "TerminalId")
				.getValue();
		m_TerminalId = Long.valueOf(tmpTerminalId);
		m_Payment = new Payment(jsonGetChild(jsonRequest, "Payment"));
		if (jsonHasChild(jsonRequest, "PaymentMeans"))
			m_PaymentMeans = new PaymentMeans(jsonGetChild(jsonRequest,
					"PaymentMeans"));
		if (jsonHasChild(jsonRequest, "Payer"))
			m_Payer = new Payer(jsonGetChild(jsonRequest, "Payer"));
		m_ReturnUrls = new ReturnUrls(jsonGetChild(jsonRequest, "ReturnUrls"));
		if (jsonHasChild(jsonRequest, "Styling"))
			m_Styling = new Styling(jsonGetChild(jsonRequest, "Styling"));
		if (jsonHasChild(jsonRequest, "Wallet"))
			m_Wallet = new Wallet(jsonGetChild(jsonRequest, "Wallet"));
		// Each child is read as a String in node order; for example, children "A" and "B" give the
		// list [A, B], and a PaymentMethods child with no entries gives an empty list rather than
		// null.
		if (jsonHasChild(jsonRequest, "PaymentMethods")) {
			m_PaymentMethods = new ArrayList<String>();
			for (JsonNode paymentMethod : jsonGetChild(jsonRequest,
					"PaymentMethods").getChildren())
				m_PaymentMethods.add((String) paymentMethod.getValue());
		}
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

	public String getConfigSet() {
		return m_ConfigSet;
	}

	public void setConfigSet(final String Value) {
		m_ConfigSet = Value;
	}

	public Long getTerminalId() {
		return m_TerminalId;
	}

	public void setTerminalId(final Long Value) {
		m_TerminalId = Value;
	}

	public Payment getPayment() {
		return m_Payment;
	}

	public void setPayment(final Payment Value) {
		m_Payment = Value;
	}

	public PaymentMeans getPaymentMeans() {
		return m_PaymentMeans;
	}

	public void setPaymentMeans(final PaymentMeans Value) {
		m_PaymentMeans = Value;
	}

	public Payer getPayer() {
		return m_Payer;
	}

	public void setPayer(final Payer Value) {
		m_Payer = Value;
	}

	public ReturnUrls getReturnUrls() {
		return m_ReturnUrls;
	}

	public void setReturnUrls(final ReturnUrls Value) {
		m_ReturnUrls = Value;
	}

	public Styling getStyling() {
		return m_Styling;
	}

	public void setStyling(final Styling Value) {
		m_Styling = Value;
	}

	public Wallet getWallet() {
		return m_Wallet;
	}

	public void setWallet(final Wallet Value) {
		m_Wallet = Value;
	}

	public List<String> getPaymentMethods() {
		return m_PaymentMethods;
	}

	public void setPaymentMethods(final List<String> Value) {
		m_PaymentMethods = Value;
	}

	/*
	 * ################################################################
	 * ####################### JSON Mark-Up ###########################
	 * ################################################################
	 */
	@Override
	public JsonNode toJsonNode() {
		JsonNode jsonRequest = new JsonNode("Request");
		jsonAddChild(jsonRequest, "RequestHeader", m_RequestHeader);
		if (m_ConfigSet != null)
			jsonAddChild(jsonRequest, "ConfigSet", m_ConfigSet);
		jsonAddChild(jsonRequest, "TerminalId", m_TerminalId);
		jsonAddChild(jsonRequest, "Payment", m_Payment);
		if (m_PaymentMeans != null)
			jsonAddChild(jsonRequest, "PaymentMeans", m_PaymentMeans);
		if (m_Payer != null)
			jsonAddChild(jsonRequest, "Payer", m_Payer);
		jsonAddChild(jsonRequest, "ReturnUrls", m_ReturnUrls);
		if (m_Styling != null)
			jsonAddChild(jsonRequest, "Styling", m_Styling);
		if (m_Wallet != null)
			jsonAddChild(jsonRequest, "Wallet", m_Wallet);
		if (m_PaymentMethods != null) {
			// The node is flagged as not a dictionary, and its entries are added with
			// jsonAddListChild as unnamed list items instead of named children.
			JsonNode jsonPaymentMethods = new JsonNode("PaymentMethods");
			jsonPaymentMethods.setIsDictionary(false);
			for (String ctrValue : m_PaymentMethods)
				jsonAddListChild(jsonPaymentMethods, ctrValue);
			// The finished list node is attached by adding it directly to the request's child
			// list.
			jsonRequest.getChildren().add(jsonPaymentMethods);
		}

		return jsonRequest;
	}
}
