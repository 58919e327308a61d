/*
 * Describes a request in the "Admin" group with function "CloseMaintenanceWindow" whose whole
 * content is three attributes: function group, function and sequence number. The nested Factory
 * builds it from an XML node, the setters change it, and toXmlNode writes a sixml:Request element
 * with the namespace declaration and whichever attributes are not null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_CloseMaintenanceWindow extends SixmlMessage {
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;

  /**
   * The sequence number is left null; a caller sets it before sending if the receiver expects one.
   */
  public Request_CloseMaintenanceWindow() {
    setFunctionGroup("Admin");
    setFunction("CloseMaintenanceWindow");
  }

  public Request_CloseMaintenanceWindow(Request_CloseMaintenanceWindow other) {
    super(other);
    m_FunctionGroup = other.m_FunctionGroup;
    m_Function = other.m_Function;
    m_SequenceNumber = other.m_SequenceNumber;
  }

  /**
   * Only attributes that are present are read, so missing ones leave their fields null and the
   * result may lack a function group or function.
   */
  public Request_CloseMaintenanceWindow(XmlNode request) {
    if (xmlHasAttribute(request, "FunctionGroup")) {
      m_FunctionGroup = xmlGetAttribute(request, "FunctionGroup");
    }
    if (xmlHasAttribute(request, "Function")) {
      m_Function = xmlGetAttribute(request, "Function");
    }
    if (xmlHasAttribute(request, "SequenceNumber")) {
      // A present but empty attribute gives 0, for example "" gives 0 and "5" gives 5; non-numeric
      // text throws NumberFormatException.
      m_SequenceNumber = !xmlGetAttribute(request, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(request, "SequenceNumber")) : 0;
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

  @Override
  public XmlNode toXmlNode() {
    XmlNode xml = new XmlNode("sixml:Request");
    xmlSetAttribute(xml, "xmlns:sixml", "http://www.worldline.com/");
    if (m_FunctionGroup != null) {
      xmlSetAttribute(xml, "FunctionGroup", m_FunctionGroup);
    }
    if (m_Function != null) {
      xmlSetAttribute(xml, "Function", m_Function);
    }
    // Omitting a null sequence number keeps the round trip consistent, since the XML constructor
    // then leaves the field null as well.
    if (m_SequenceNumber != null) {
      xmlSetAttribute(xml, "SequenceNumber", m_SequenceNumber.toString());
    }
    return xml;
  }

  public static class Factory implements SixmlMessageFactories.Factory {
    @Override
    public SixmlMessage createMessage(XmlNode xml) {
      return new Request_CloseMaintenanceWindow(xml);
    }
  }
}
