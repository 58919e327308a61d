/*
 * Represents the response to a NonFinTransaction LoyaltyData request: the usual header attributes
 * plus an optional CardData child element. The XmlNode constructor reads each attribute only when
 * it is present and hands the CardData child to CardData's own node constructor. toXmlNode
 * reverses this by emitting only the non-null fields and attaching the CardData object as a child.
 * The copy constructor builds a new CardData while sharing the TimeDate reference.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_LoyaltyData
  extends SixmlMessage
{
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  private Long m_ResultCode = null;
  private TimeDate m_TimeStamp = null;
  /**
   * Nested structure that is read from and written to its own "sixml:CardData" child element; it
   * stays null when that child is absent.
   */
  private CardData m_CardData = null;
  
  /**
   * Presets FunctionGroup "NonFinTransaction" and Function "LoyaltyData"; parsed instances get
   * these values only from the node's attributes.
   */
  public Response_LoyaltyData()
  {
    setFunctionGroup("NonFinTransaction");
    setFunction("LoyaltyData");
  }
  
  public Response_LoyaltyData(Response_LoyaltyData rhs)
  {
    super(rhs);
    this.m_FunctionGroup = rhs.m_FunctionGroup;
    this.m_Function = rhs.m_Function;
    this.m_SequenceNumber = rhs.m_SequenceNumber;
    this.m_ResultCode = rhs.m_ResultCode;
    this.m_TimeStamp = rhs.m_TimeStamp;
    // Builds a separate CardData through its copy constructor, unlike TimeDate, whose reference is
    // assigned directly and so is shared with rhs.
    this.m_CardData = (rhs.m_CardData != null ? new CardData(rhs.m_CardData) : null);
  }
  
  public Response_LoyaltyData(XmlNode node)
  {
    if (xmlHasAttribute(node, "FunctionGroup")) {
      this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
    }
    if (xmlHasAttribute(node, "Function")) {
      this.m_Function = xmlGetAttribute(node, "Function");
    }
    if (xmlHasAttribute(node, "SequenceNumber")) {
      // An empty attribute yields 0 rather than null, and a non-numeric value throws
      // NumberFormatException out of this constructor.
      this.m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
    }
    if (xmlHasAttribute(node, "ResultCode")) {
      this.m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
    }
    if (xmlHasAttribute(node, "TimeStamp")) {
      // Uses the same pattern as toXmlNode, so a timestamp that is parsed and written back keeps
      // the same layout.
      this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
    }
    if (xmlHasChild(node, "sixml:CardData")) {
      // CardData parses its own child element; that parsing happens only when the child exists.
      this.m_CardData = new CardData(xmlGetChild(node, "sixml:CardData"));
    }
  }
  
  public String getFunctionGroup()
  {
    return this.m_FunctionGroup;
  }
  
  public void setFunctionGroup(String value)
  {
    this.m_FunctionGroup = value;
  }
  
  public String getFunction()
  {
    return this.m_Function;
  }
  
  public void setFunction(String value)
  {
    this.m_Function = value;
  }
  
  public Long getSequenceNumber()
  {
    return this.m_SequenceNumber;
  }
  
  public void setSequenceNumber(Long value)
  {
    this.m_SequenceNumber = value;
  }
  
  public Long getResultCode()
  {
    return this.m_ResultCode;
  }
  
  public void setResultCode(Long value)
  {
    this.m_ResultCode = value;
  }
  
  public TimeDate getTimeStamp()
  {
    return this.m_TimeStamp;
  }
  
  public void setTimeStamp(TimeDate value)
  {
    this.m_TimeStamp = value;
  }
  
  public CardData getCardData()
  {
    return this.m_CardData;
  }
  
  public void setCardData(CardData value)
  {
    // Stores the given reference without copying it, so later changes made through the caller's
    // reference are seen here.
    this.m_CardData = value;
  }
  
  public XmlNode toXmlNode()
  {
    XmlNode node = new XmlNode("sixml:Response");
    xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
    if (this.m_FunctionGroup != null) {
      xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
    }
    if (this.m_Function != null) {
      xmlSetAttribute(node, "Function", this.m_Function);
    }
    if (this.m_SequenceNumber != null) {
      xmlSetAttribute(node, "SequenceNumber", this.m_SequenceNumber.toString());
    }
    if (this.m_ResultCode != null) {
      xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString());
    }
    if (this.m_TimeStamp != null) {
      xmlSetAttribute(node, "TimeStamp", this.m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
    }
    if (this.m_CardData != null) {
      // Passes the CardData object itself to xmlAddChild rather than a string, unlike the text
      // children of other responses.
      xmlAddChild(node, "sixml:CardData", this.m_CardData);
    }
    return node;
  }
  
  public static class Factory
    implements SixmlMessageFactories.Factory
  {
    public SixmlMessage createMessage(XmlNode node)
    {
      // Delegates to the XmlNode constructor, so any number or date parse failure reaches the
      // caller of createMessage.
      return new Response_LoyaltyData(node);
    }
  }
}
