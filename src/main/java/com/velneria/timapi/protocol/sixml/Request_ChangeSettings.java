/*
 * Models a request whose function group and function default to "Admin" and "ChangeSettings" and
 * which may carry a sequence number and a settings list. An instance comes from the no-argument
 * constructor, from a copy, or from parsing an XML request node through the nested Factory.
 * toXmlNode writes the fields back out as a sixml:Request element. Any field can be null, and a
 * null field is left out of the output rather than written empty.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_ChangeSettings extends SixmlMessage {
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  private SettingsList m_SettingsList = null;

  /**
   * Only the function group and function get defaults; the sequence number and settings list stay
   * null until a setter fills them.
   */
  public Request_ChangeSettings() {
    setFunctionGroup("Admin");
    setFunction("ChangeSettings");
  }

  public Request_ChangeSettings(Request_ChangeSettings other) {
    super(other);
    m_FunctionGroup = other.m_FunctionGroup;
    m_Function = other.m_Function;
    m_SequenceNumber = other.m_SequenceNumber;
    // The settings list is rebuilt through its copy constructor so the copy does not share that
    // nested object with the original; the String and Long fields are immutable and can be shared
    // as they are.
    m_SettingsList = other.m_SettingsList != null ? new SettingsList(other.m_SettingsList) : null;
  }

  public Request_ChangeSettings(XmlNode request) {
    if (xmlHasAttribute(request, "FunctionGroup")) {
      m_FunctionGroup = xmlGetAttribute(request, "FunctionGroup");
    }
    if (xmlHasAttribute(request, "Function")) {
      m_Function = xmlGetAttribute(request, "Function");
    }
    if (xmlHasAttribute(request, "SequenceNumber")) {
      // An empty attribute becomes 0 instead of failing, so "" gives 0 and "17" gives 17; other
      // non-numeric text makes Long.parseLong throw NumberFormatException.
      m_SequenceNumber = !xmlGetAttribute(request, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(request, "SequenceNumber")) : 0;
    }
    if (xmlHasChild(request, "sixml:SettingsList")) {
      m_SettingsList = new SettingsList(xmlGetChild(request, "sixml:SettingsList"));
    }
  }

  @Override
  public String getFunctionGroup() {
    return m_FunctionGroup;
  }

  public void setFunctionGroup(String value) {
    m_FunctionGroup = value;
  }

  @Override
  public String getFunction() {
    return m_Function;
  }

  public void setFunction(String value) {
    m_Function = value;
  }

  @Override
  public Long getSequenceNumber() {
    return m_SequenceNumber;
  }

  public void setSequenceNumber(Long value) {
    m_SequenceNumber = value;
  }

  public SettingsList getSettingsList() {
    return m_SettingsList;
  }

  public void setSettingsList(SettingsList value) {
    m_SettingsList = value;
  }

  @Override
  public XmlNode toXmlNode() {
    XmlNode xml = new XmlNode("sixml:Request");
    // The namespace declaration is written on every call so that the sixml: prefix on the element
    // and child names resolves.
    xmlSetAttribute(xml, "xmlns:sixml", "http://www.worldline.com/");
    if (m_FunctionGroup != null) {
      xmlSetAttribute(xml, "FunctionGroup", m_FunctionGroup);
    }
    if (m_Function != null) {
      xmlSetAttribute(xml, "Function", m_Function);
    }
    if (m_SequenceNumber != null) {
      xmlSetAttribute(xml, "SequenceNumber", m_SequenceNumber.toString());
    }
    if (m_SettingsList != null) {
      xmlAddChild(xml, "sixml:SettingsList", m_SettingsList);
    }
    return xml;
  }

  public static class Factory implements SixmlMessageFactories.Factory {
    @Override
    public SixmlMessage createMessage(XmlNode xml) {
      return new Request_ChangeSettings(xml);
    }
  }
}
