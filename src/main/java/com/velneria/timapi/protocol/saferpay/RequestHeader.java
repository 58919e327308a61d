/*
 * Models a request header: spec version, request id, customer id, retry indicator and an optional
 * ClientInfo block. An instance is built empty and filled by setters, copied, or parsed from a
 * JsonNode. toJsonNode emits the four scalar fields every time and ClientInfo only when it is set.
 * This matches the parse side, which reads ClientInfo only if that child exists.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

public class RequestHeader extends SaferpayContainer {

	private String m_SpecVersion 	  		= null;
	private String m_RequestId    	  		= null;
	private Long m_CustomerId						= null;
	private Long m_RetryIndicator 	  		= null;
	private ClientInfo m_ClientInfo 		= null;
	
	public RequestHeader() {
		super();
	}
	
	public RequestHeader(RequestHeader other) {
		super(other);
		m_SpecVersion = other.m_SpecVersion;
		m_RequestId = other.m_RequestId;
		m_CustomerId = other.m_CustomerId;
		m_RetryIndicator = other.m_RetryIndicator;
		// ClientInfo is deep-copied through its copy constructor, so edits to the copy do not
		// reach the original. The String and Long fields are immutable and can be shared.
		m_ClientInfo = other.m_ClientInfo != null ? new ClientInfo(other.m_ClientInfo) : null;
	}
	
	public RequestHeader(JsonNode json) {
		String sValue = null;
		Long lValue = null;

		sValue = (String)jsonGetChild(json, "SpecVersion").getValue();
		m_SpecVersion = sValue;
		
		sValue = (String)jsonGetChild(json, "RequestId").getValue();
		m_RequestId = sValue;
		
		// CustomerId and RetryIndicator are checked by assert, while SpecVersion and RequestId
		// above are not. These asserts run only when assertions are enabled; otherwise a null is
		// stored unchanged.
		lValue = (Long)jsonGetChild(json, "CustomerId").getValue();
		assert null != lValue;
		m_CustomerId = lValue;
		
		lValue = (Long)jsonGetChild(json, "RetryIndicator").getValue();
		assert null != lValue;
		m_RetryIndicator = lValue;

		m_ClientInfo = jsonHasChild(json, "ClientInfo") ? new ClientInfo(jsonGetChild(json, "ClientInfo")) : null;  
		
	}

	public String getSpecVersion() {
		return m_SpecVersion;
	}
	public void setSpecVersion(String specVersion) {
		m_SpecVersion = specVersion;
	}
	public String getRequestId() {
		return m_RequestId;
	}
	public void setRequestId(String requestId) {
		m_RequestId = requestId;
	}
	public Long getCustomerId() {
		return m_CustomerId;
	}
	public void setCustomerId(Long customerId) {
		m_CustomerId = customerId;
	}
	public Long getRetryIndicator() {
		return m_RetryIndicator;
	}
	public void setRetryIndicator(Long retryIndicator) {
		m_RetryIndicator = retryIndicator;
	}
	public ClientInfo getClientInfo() {
		return m_ClientInfo;
	}
	public void setClientInfo(ClientInfo clientInfo) {
		m_ClientInfo = clientInfo;
	}
	
	@Override
	public JsonNode toJsonNode() {
		JsonNode json = new JsonNode("RequestHeader");
		jsonAddChild(json, "SpecVersion", m_SpecVersion);
		jsonAddChild(json, "RequestId", m_RequestId);
		jsonAddChild(json, "CustomerId", m_CustomerId);
		jsonAddChild(json, "RetryIndicator", m_RetryIndicator);
		if (null != m_ClientInfo) {
			jsonAddChild(json, "ClientInfo", m_ClientInfo);
		}
		return json;		
	}
	
}
