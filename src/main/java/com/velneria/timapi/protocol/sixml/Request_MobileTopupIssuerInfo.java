/*
 * Represents the request for mobile top-up issuer information in the Admin group, holding only the
 * function group, the function and the sequence number. Instances are created with preset header
 * values, copied, parsed from an XML element, or written to a sixml:Request element. That element
 * carries a namespace declaration plus one attribute per non-null field.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_MobileTopupIssuerInfo extends SixmlMessage  {
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  public Request_MobileTopupIssuerInfo() {
    setFunctionGroup("Admin");
    setFunction("MobileTopupIssuerInfo");
  }

  public Request_MobileTopupIssuerInfo(Request_MobileTopupIssuerInfo obj) {
    super(obj);
    m_FunctionGroup = obj.m_FunctionGroup;
    m_Function = obj.m_Function;
    m_SequenceNumber = obj.m_SequenceNumber;
  }

  /**
   * Sets a field only when the matching attribute exists, so a node without Function leaves it
   * null instead of taking the preset value. An empty SequenceNumber yields 0, and "12" yields 12.
   */
  public Request_MobileTopupIssuerInfo(XmlNode e)  {
    if (xmlHasAttribute(e,"FunctionGroup"))
      m_FunctionGroup = xmlGetAttribute(e,"FunctionGroup");
    if (xmlHasAttribute(e,"Function"))
      m_Function = xmlGetAttribute(e,"Function");
    if (xmlHasAttribute(e,"SequenceNumber"))
      m_SequenceNumber = xmlGetAttribute(e,"SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(e,"SequenceNumber"));
  }

  @Override
  public String getFunctionGroup() {
    return m_FunctionGroup;
  }
  public void setFunctionGroup(String v) {
    m_FunctionGroup = v;
  }

  @Override
  public String getFunction() {
    return m_Function;
  }
  public void setFunction(String v) {
    m_Function = v;
  }

  @Override
  public Long getSequenceNumber() {
    return m_SequenceNumber;
  }
  public void setSequenceNumber(Long v) {
    m_SequenceNumber = v;
  }

  public static class Factory implements SixmlMessageFactories.Factory {
    @Override
    public SixmlMessage createMessage(XmlNode node) {
      return new Request_MobileTopupIssuerInfo(node);
    }
  }

  /**
   * Adds the xmlns:sixml attribute so the sixml prefix used in the element name is declared on the
   * element itself.
   */
  @Override
  public XmlNode toXmlNode() {
    XmlNode e=new XmlNode("sixml:Request");
    xmlSetAttribute(e, "xmlns:sixml","http://www.worldline.com/");
    if (m_FunctionGroup!= null) xmlSetAttribute(e,"FunctionGroup",m_FunctionGroup);
    if (m_Function!= null) xmlSetAttribute(e,"Function",m_Function);
    if (m_SequenceNumber!= null) xmlSetAttribute(e,"SequenceNumber",m_SequenceNumber.toString());
    return e;
  }
}
