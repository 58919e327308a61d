/*
 * Models the response to an Admin Login request and converts it to and from an XmlNode. The
 * XmlNode constructor fills a field only when its attribute or child element is present, and
 * toXmlNode writes back only the fields that are not null, so an absent value stays absent across
 * a parse and serialize round trip. The no-argument constructor presets the identifying attributes
 * for a response built in code. The nested Factory lets a caller that holds only a node obtain
 * this typed message.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Login
  extends SixmlMessage
{
  /**
   * Null means "absent": every field starts null, and toXmlNode skips any field that is still
   * null.
   */
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  private Long m_ResultCode = null;
  private TimeDate m_TimeStamp = null;
  private String m_ManagementStatus = null;
  
  /**
   * Presets FunctionGroup "Admin" and Function "Login" so that a response built in code serializes
   * with them; the XmlNode constructor does not preset them and leaves them null when the
   * attributes are missing.
   */
  public Response_Login()
  {
    setFunctionGroup("Admin");
    setFunction("Login");
  }
  
  public Response_Login(Response_Login rhs)
  {
    super(rhs);
    this.m_FunctionGroup = rhs.m_FunctionGroup;
    this.m_Function = rhs.m_Function;
    this.m_SequenceNumber = rhs.m_SequenceNumber;
    this.m_ResultCode = rhs.m_ResultCode;
    // Only the TimeDate reference is assigned, so the copy and rhs share one TimeDate object.
    this.m_TimeStamp = rhs.m_TimeStamp;
    this.m_ManagementStatus = rhs.m_ManagementStatus;
  }
  
  public Response_Login(XmlNode node)
  {
    if (xmlHasAttribute(node, "FunctionGroup")) {
      this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
    }
    if (xmlHasAttribute(node, "Function")) {
      this.m_Function = xmlGetAttribute(node, "Function");
    }
    if (xmlHasAttribute(node, "SequenceNumber")) {
      // An empty attribute becomes 0 rather than null, so toXmlNode later writes it back as "0". A
      // non-numeric value such as "12a" makes Long.parseLong throw NumberFormatException.
      this.m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
    }
    if (xmlHasAttribute(node, "ResultCode")) {
      this.m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
    }
    if (xmlHasAttribute(node, "TimeStamp")) {
      // Uses the same pattern as toXmlNode, so a timestamp read here is formatted back in the same
      // layout.
      this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
    }
    if (xmlHasChild(node, "sixml:ManagementStatus")) {
      // Stores the child's text content unchanged; if the child element is absent, the field stays
      // null.
      this.m_ManagementStatus = xmlGetChild(node, "sixml:ManagementStatus").getTextContent();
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
  
  public String getManagementStatus()
  {
    return this.m_ManagementStatus;
  }
  
  public void setManagementStatus(String value)
  {
    this.m_ManagementStatus = value;
  }
  
  public XmlNode toXmlNode()
  {
    XmlNode node = new XmlNode("sixml:Response");
    // The namespace declaration is written on every call, whichever fields are set.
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
    if (this.m_ManagementStatus != null) {
      // Status becomes a child element rather than an attribute, which mirrors how the XmlNode
      // constructor reads it.
      xmlAddChild(node, "sixml:ManagementStatus", this.m_ManagementStatus);
    }
    return node;
  }
  
  public static class Factory
    implements SixmlMessageFactories.Factory
  {
    public SixmlMessage createMessage(XmlNode node)
    {
      // Delegates to the XmlNode constructor, so any parse failure there, such as a bad number,
      // propagates out of createMessage.
      return new Response_Login(node);
    }
  }
}
