/*
 * Holds a request made of a nested RequestHeader, a terminal id, a transaction reference string
 * and an optional order id, and converts it to and from a JsonNode whose root is named "Request".
 * Parsing reads the header, terminal id and reference unconditionally and reads OrderId only when
 * that child exists. Serializing writes OrderId only when it is non-null, so a parsed request
 * without OrderId serializes back without it.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_AcquireTransaction extends SaferpayMessage {

	private RequestHeader m_RequestHeader 				= null;
	private Long m_TerminalId					 	 				= null;
	private String m_SixTransactionReference 	    = null;
	private String m_OrderId                      = null;
	
	public Request_AcquireTransaction() {
		super();
	}
	
	public Request_AcquireTransaction(Request_AcquireTransaction other) {
		super(other);
		m_RequestHeader = other.m_RequestHeader != null ? new RequestHeader(other.m_RequestHeader) : null;
		m_TerminalId = other.m_TerminalId;
		m_SixTransactionReference = other.m_SixTransactionReference;
		m_OrderId = other.m_OrderId;
	}
	
	public Request_AcquireTransaction(JsonNode json) {
		// The header is parsed through RequestHeader's own JSON constructor, which reads all of
		// its nested fields before this constructor goes on to TerminalId.
		m_RequestHeader = new RequestHeader(jsonGetChild(json, "RequestHeader"));
		Long lValue = (Long) jsonGetChild(json, "TerminalId").getValue();
		assert null != lValue;
		m_TerminalId = lValue;
		// Unlike TerminalId, the reference has no null check, so a null value passes into the
		// field.
		String sValue = (String) jsonGetChild(json, "SixTransactionReference").getValue();
    m_SixTransactionReference = sValue;
    // m_OrderId keeps its null default when the key is missing, and toJsonNode relies on that null
    // to omit the key.
    if(jsonHasChild(json, "OrderId")) {
      sValue = (String) jsonGetChild(json, "OrderId").getValue();
      m_OrderId = sValue;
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

	public String getSixTransactionReference() {
		return m_SixTransactionReference;
	}

	public void setSixTransactionReference(String sixTransactionReference) {
		m_SixTransactionReference = sixTransactionReference;
	}

	public String getOrderId() {
    return m_OrderId;
  }

  
  public void setOrderId(String orderId) {
    m_OrderId = orderId;
  }

  @Override
	public JsonNode toJsonNode() {
		JsonNode json = new JsonNode("Request");
		jsonAddChild(json, "RequestHeader", m_RequestHeader);
		jsonAddChild(json, "TerminalId", m_TerminalId);
		jsonAddChild(json, "SixTransactionReference", m_SixTransactionReference);
		if (m_OrderId != null) {
	      jsonAddChild(json, "OrderId", m_OrderId);
		}
		return json;		
	}
}
