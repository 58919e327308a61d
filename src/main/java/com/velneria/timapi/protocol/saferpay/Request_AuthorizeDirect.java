/*
 * Holds a request made of a RequestHeader, a terminal id, a Payment and a PaymentMeans, plus
 * optional RegisterAlias and Payer blocks, and maps it to and from a JsonNode rooted at "Request".
 * The four required parts are parsed unconditionally and always written. The two optional blocks
 * are parsed only when their keys exist and written only when non-null, so both directions treat
 * them alike. The copy constructor deep-copies every nested object, so a copy can be edited
 * without touching the source.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_AuthorizeDirect extends SaferpayMessage {

	private RequestHeader m_RequestHeader 	= null;
	private Long m_TerminalId				= null;
	private Payment m_Payment 				= null;
	private PaymentMeans m_PaymentMeans   	= null;
	private RegisterAlias m_RegisterAlias 	= null;
	private Payer m_Payer 					= null;
	
	public Request_AuthorizeDirect() {
		super();
	}
	
	public Request_AuthorizeDirect(Request_AuthorizeDirect other) {
		super(other);
		// Each nested field is null-checked before copying because the no-argument constructor
		// leaves all of them null until the setters run.
		m_RequestHeader = other.m_RequestHeader != null ? new RequestHeader(other.m_RequestHeader) : null;
		m_TerminalId = other.m_TerminalId;
		m_Payment = other.m_Payment != null ? new Payment(other.m_Payment) : null;
		m_PaymentMeans = other.m_PaymentMeans != null ? new PaymentMeans(other.m_PaymentMeans) : null;
		m_RegisterAlias = other.m_RegisterAlias != null ? new RegisterAlias(other.m_RegisterAlias) : null;
		m_Payer = other.m_Payer != null ? new Payer(other.m_Payer) : null;
	}
	
	public Request_AuthorizeDirect(JsonNode json) {
		m_RequestHeader = new RequestHeader(jsonGetChild(json, "RequestHeader"));
		Long   lValue = (Long)   jsonGetChild(json, "TerminalId").getValue();
		assert null != lValue;
		m_TerminalId = lValue;
		m_Payment = new Payment(jsonGetChild(json, "Payment"));
		m_PaymentMeans   = new PaymentMeans(jsonGetChild(json, "PaymentMeans"));
		// RegisterAlias and Payer stay null when their keys are absent, which is how toJsonNode
		// later knows to leave them out.
		m_RegisterAlias = jsonHasChild(json, "RegisterAlias") ? new RegisterAlias(jsonGetChild(json, "RegisterAlias")) : null;
		m_Payer = jsonHasChild(json, "Payer") ? new Payer(jsonGetChild(json, "Payer")) : null;
	}

	public RequestHeader getRequestHeader() {
		return m_RequestHeader;
	}

	public void setRequestHeader(RequestHeader requestHeader) {
		m_RequestHeader = requestHeader;
	}

	public Long getTerminalId() {
		return m_TerminalId;
	}

	public void setTerminalId(Long terminalId) {
		m_TerminalId = terminalId;
	}

	public Payment getPayment() {
		return m_Payment;
	}

	public void setPayment(Payment payment) {
		m_Payment = payment;
	}

	public PaymentMeans getPaymentMeans() {
		return m_PaymentMeans;
	}

	public void setPaymentMeans(PaymentMeans paymentMeans) {
		m_PaymentMeans = paymentMeans;
	}

	public RegisterAlias getRegisterAlias() {
		return m_RegisterAlias;
	}

	/**
	 * The setter stores the given object itself, not a copy, so later changes made by the caller
	 * show up in this request.
	 */
	public void setRegisterAlias(RegisterAlias registerAlias) {
		m_RegisterAlias = registerAlias;
	}

	public Payer getPayer() {
		return m_Payer;
	}

	public void setPayer(Payer payer) {
		m_Payer = payer;
	}

	@Override
	public JsonNode toJsonNode() {
		// Children are added in this order: header, terminal id, payment, payment means, then the
		// optional blocks.
		JsonNode json = new JsonNode("Request");
		jsonAddChild(json, "RequestHeader", m_RequestHeader);
		jsonAddChild(json, "TerminalId", m_TerminalId);
		jsonAddChild(json, "Payment", m_Payment);
		jsonAddChild(json, "PaymentMeans", m_PaymentMeans);
		if (null != m_RegisterAlias) {
			jsonAddChild(json, "RegisterAlias", m_RegisterAlias);
		}
		if (null != m_Payer) {
			jsonAddChild(json, "Payer", m_Payer);
		}
		
		return json;	
	}
}
