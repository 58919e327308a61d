/*
 * Holds a request made of a header, a terminal id, a payment, a TransactionReference and an
 * optional SuppressDcc flag, converted to and from a JsonNode rooted at "Request". Parsing reads
 * the first four unconditionally and reads SuppressDcc only when it is present. toJsonNode writes
 * SuppressDcc only when it is non-null. As a result, all three states of the Boolean (true, false
 * and absent) survive a round trip.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_AuthorizeReferenced extends SaferpayMessage {

	private RequestHeader m_RequestHeader 				= null;
	private Long m_TerminalId					 	 				= null;
	private Payment m_Payment 				= null;
	private TransactionReference m_TransactionReference		= null;
	/**
	 * A null value means the flag was not given and is left out of the JSON, which is different
	 * from an explicit false.
	 */
	private Boolean m_SuppressDcc				  			  		= null;
	
	public Request_AuthorizeReferenced() {
		super();
	}
	
	public Request_AuthorizeReferenced(Request_AuthorizeReferenced other) {
		super(other);
		m_RequestHeader = other.m_RequestHeader != null ? new RequestHeader(other.m_RequestHeader) : null;
		m_TerminalId = other.m_TerminalId;
		m_Payment = other.m_Payment != null ? new Payment(other.m_Payment) : null;
		m_TransactionReference = other.m_TransactionReference != null ? new TransactionReference(other.m_TransactionReference) : null;
		// The Boolean flag is shared directly, while the header, payment and reference are
		// deep-copied.
		m_SuppressDcc = other.m_SuppressDcc;
	}
	
	public Request_AuthorizeReferenced(JsonNode json) {
		m_RequestHeader = new RequestHeader(jsonGetChild(json, "RequestHeader"));
		Long   lValue = (Long)    jsonGetChild(json, "TerminalId").getValue();
		assert null != lValue;
		m_TerminalId = lValue;
		m_Payment   = new Payment(jsonGetChild(json, "Payment"));
		m_TransactionReference = new TransactionReference(jsonGetChild(json, "TransactionReference"));
		// The assert below checks only a SuppressDcc key that exists but holds null. A missing key
		// skips this block and leaves the field null. The assert also runs only when assertions
		// are enabled.
		if (jsonHasChild(json, "SuppressDcc")) {
			Boolean bValue = (Boolean) jsonGetChild(json, "SuppressDcc").getValue();
			assert null != bValue;
			m_SuppressDcc = bValue;
		}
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

	public TransactionReference getTransactionReference() {
		return m_TransactionReference;
	}

	public void setTransactionReference(TransactionReference transactionReference) {
		m_TransactionReference = transactionReference;
	}

	public Boolean getSuppressDcc() {
		return m_SuppressDcc;
	}

	public void setSuppressDcc(Boolean suppressDcc) {
		m_SuppressDcc = suppressDcc;
	}

	@Override
	public JsonNode toJsonNode() {
		JsonNode json = new JsonNode("Request");
		jsonAddChild(json, "RequestHeader", m_RequestHeader);
		jsonAddChild(json, "TerminalId", m_TerminalId);
		jsonAddChild(json, "Payment", m_Payment);
		jsonAddChild(json, "TransactionReference", m_TransactionReference);
		if (null != m_SuppressDcc) {
			jsonAddChild(json, "SuppressDcc", m_SuppressDcc);
		}
			
		return json;		
	}
	
}
