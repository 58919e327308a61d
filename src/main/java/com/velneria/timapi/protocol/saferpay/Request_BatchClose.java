/*
 * Holds a request with just a RequestHeader and a terminal id, and converts it to and from a
 * JsonNode rooted at "Request" in which both children are always present.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_BatchClose extends SaferpayMessage {

 private RequestHeader m_RequestHeader = null;
 private Long m_TerminalId = null;
  
  public Request_BatchClose() {
    super();
  }
  
  public Request_BatchClose(Request_BatchClose other) {
    super(other);
    // The header is deep-copied so the copy and the original can be edited separately; the Long id
    // is immutable and can be shared.
    m_RequestHeader = other.m_RequestHeader != null ? new RequestHeader(other.m_RequestHeader) : null;
    m_TerminalId = other.m_TerminalId;
  }
  
  public Request_BatchClose(JsonNode json) {
    m_RequestHeader = new RequestHeader(jsonGetChild(json, "RequestHeader"));
    // The cast throws ClassCastException if TerminalId is not parsed as a Long.
    Long lValue = (Long) jsonGetChild(json, "TerminalId").getValue();
    assert null != lValue;
    m_TerminalId = lValue;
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

  @Override
  public JsonNode toJsonNode() {
    JsonNode json = new JsonNode("Request");
    jsonAddChild(json, "RequestHeader", m_RequestHeader);
    jsonAddChild(json, "TerminalId", m_TerminalId);
    return json;    
  }
}
