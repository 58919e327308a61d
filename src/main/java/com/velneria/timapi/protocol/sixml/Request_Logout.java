/*
 * Represents a logout request in the Admin function group as three nullable header values. It can
 * be built, copied, parsed from an XML element, and written back as a sixml:Request element.
 * Parsing and writing mirror each other, and any field left null is left out of the output.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Logout extends SixmlMessage  {
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  /**
   * Presets only the group and the function. The sequence number stays null until it is set, so it
   * is not written.
   */
  public Request_Logout() {
    setFunctionGroup("Admin");
    setFunction("Logout");
  }

  public Request_Logout(Request_Logout obj) {
    super(obj);
    m_FunctionGroup = obj.m_FunctionGroup;
    m_Function = obj.m_Function;
    m_SequenceNumber = obj.m_SequenceNumber;
  }

  /**
   * Reads only the attributes that are present, and unlike the no-arg constructor it applies no
   * defaults. An empty SequenceNumber becomes 0 and "7" becomes 7, while non-numeric text makes
   * Long.parseLong throw NumberFormatException.
   */
  public Request_Logout(XmlNode e)  {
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
      return new Request_Logout(node);
    }
  }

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
