/*
 * Models the response to an Admin Logout request and converts it to and from an XmlNode. It
 * carries only header attributes and no child element. Parsing copies only the attributes that are
 * present, and toXmlNode emits only the non-null fields. The default constructor presets the group
 * and function names, while the node constructor leaves them null when the attributes are missing.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Logout
  extends SixmlMessage
{
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  private Long m_ResultCode = null;
  private TimeDate m_TimeStamp = null;
  
  /**
   * Presets FunctionGroup "Admin" and Function "Logout" so that a response built in code is
   * self-describing when serialized.
   */
  public Response_Logout()
  {
    setFunctionGroup("Admin");
    setFunction("Logout");
  }
  
  public Response_Logout(Response_Logout rhs)
  {
    super(rhs);
    this.m_FunctionGroup = rhs.m_FunctionGroup;
    this.m_Function = rhs.m_Function;
    this.m_SequenceNumber = rhs.m_SequenceNumber;
    this.m_ResultCode = rhs.m_ResultCode;
    // Only the TimeDate reference is assigned, so the copy and rhs share one TimeDate object.
    this.m_TimeStamp = rhs.m_TimeStamp;
  }
  
  public Response_Logout(XmlNode node)
  {
    if (xmlHasAttribute(node, "FunctionGroup")) {
      this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
    }
    if (xmlHasAttribute(node, "Function")) {
      this.m_Function = xmlGetAttribute(node, "Function");
    }
    if (xmlHasAttribute(node, "SequenceNumber")) {
      // An empty attribute yields 0 instead of null; for example, "15" gives 15L, "" gives 0L, and
      // "x" throws NumberFormatException.
      this.m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
    }
    if (xmlHasAttribute(node, "ResultCode")) {
      this.m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
    }
    if (xmlHasAttribute(node, "TimeStamp")) {
      // Uses the same date pattern as toXmlNode so that the value round-trips.
      this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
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
  
  public XmlNode toXmlNode()
  {
    // Every response type here uses the same root name "sixml:Response". Only the FunctionGroup
    // and Function attributes tell the types apart, so a node built with those fields set to null
    // does not say which response it is.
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
    return node;
  }
  
  public static class Factory
    implements SixmlMessageFactories.Factory
  {
    public SixmlMessage createMessage(XmlNode node)
    {
      // Lets a caller that holds only a node get a Response_Logout; any exception from the XmlNode
      // constructor propagates.
      return new Response_Logout(node);
    }
  }
}
