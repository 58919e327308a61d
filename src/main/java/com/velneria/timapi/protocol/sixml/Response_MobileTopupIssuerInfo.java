/*
 * Represents the response to an Admin MobileTopupIssuerInfo request: the standard header
 * attributes plus an optional MobileTopupValueList child element. The XmlNode constructor copies
 * each attribute only when it is present, parses numeric attributes with an empty-to-zero rule,
 * and delegates the child to MobileTopupValueList's node constructor. toXmlNode mirrors this,
 * writing only the non-null fields with the same timestamp pattern. The nested Factory exposes the
 * node constructor through the factory interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_MobileTopupIssuerInfo
  extends SixmlMessage
{
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  private Long m_ResultCode = null;
  private TimeDate m_TimeStamp = null;
  /**
   * Null when the response carries no "sixml:MobileTopupValueList" child; in that case toXmlNode
   * writes no child either.
   */
  private MobileTopupValueList m_MobileTopupValueList = null;
  
  /**
   * Presets FunctionGroup "Admin" and Function "MobileTopupIssuerInfo" for a response built in
   * code.
   */
  public Response_MobileTopupIssuerInfo()
  {
    setFunctionGroup("Admin");
    setFunction("MobileTopupIssuerInfo");
  }
  
  public Response_MobileTopupIssuerInfo(Response_MobileTopupIssuerInfo rhs)
  {
    super(rhs);
    this.m_FunctionGroup = rhs.m_FunctionGroup;
    this.m_Function = rhs.m_Function;
    this.m_SequenceNumber = rhs.m_SequenceNumber;
    this.m_ResultCode = rhs.m_ResultCode;
    this.m_TimeStamp = rhs.m_TimeStamp;
    // The list is rebuilt through its copy constructor, so the copy holds a different list object,
    // while the TimeDate reference is shared with rhs.
    this.m_MobileTopupValueList = (rhs.m_MobileTopupValueList != null ? new MobileTopupValueList(rhs.m_MobileTopupValueList) : null);
  }
  
  public Response_MobileTopupIssuerInfo(XmlNode node)
  {
    if (xmlHasAttribute(node, "FunctionGroup")) {
      this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
    }
    if (xmlHasAttribute(node, "Function")) {
      this.m_Function = xmlGetAttribute(node, "Function");
    }
    if (xmlHasAttribute(node, "SequenceNumber")) {
      // For example, "7" parses to 7L, an empty string gives 0L, and "-3" gives -3L because
      // Long.parseLong accepts a sign; any non-numeric text throws NumberFormatException.
      this.m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
    }
    if (xmlHasAttribute(node, "ResultCode")) {
      this.m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
    }
    if (xmlHasAttribute(node, "TimeStamp")) {
      // Uses the pattern that toXmlNode formats with, so the value round-trips.
      this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
    }
    if (xmlHasChild(node, "sixml:MobileTopupValueList")) {
      // MobileTopupValueList reads its own contents from the child element found here.
      this.m_MobileTopupValueList = new MobileTopupValueList(xmlGetChild(node, "sixml:MobileTopupValueList"));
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
  
  public MobileTopupValueList getMobileTopupValueList()
  {
    return this.m_MobileTopupValueList;
  }
  
  public void setMobileTopupValueList(MobileTopupValueList value)
  {
    // Assigns the reference directly, so the caller and this message share the same list object.
    this.m_MobileTopupValueList = value;
  }
  
  public XmlNode toXmlNode()
  {
    XmlNode node = new XmlNode("sixml:Response");
    // The namespace declaration is added even when every field is null, so a default-constructed
    // message still yields a valid root element.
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
    if (this.m_MobileTopupValueList != null) {
      // The list object is handed to xmlAddChild, which places it under
      // "sixml:MobileTopupValueList".
      xmlAddChild(node, "sixml:MobileTopupValueList", this.m_MobileTopupValueList);
    }
    return node;
  }
  
  public static class Factory
    implements SixmlMessageFactories.Factory
  {
    public SixmlMessage createMessage(XmlNode node)
    {
      // Creates a fully parsed response from the node; any exception from the parsing propagates
      // to the caller.
      return new Response_MobileTopupIssuerInfo(node);
    }
  }
}
