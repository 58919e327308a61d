/*
 * Holds a client identification request, by default in function group "NonFinTransaction", with an
 * optional language and an optional accessibility option list. The XML constructor (used by the
 * nested Factory) reads attributes and child elements into nullable fields. The setters adjust
 * them, and toXmlNode serialises only the fields that are not null. Parsing and serialising use
 * the same names, so a parsed node written back keeps its fields, and an absent field stays
 * absent.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_ClientIdentification extends SixmlMessage {
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  private String m_Language = null;
  private AccessibilityOptionList m_AccessibilityOptionList = null;

  /**
   * The sequence number, language and accessibility options remain null here, so toXmlNode omits
   * them until they are set.
   */
  public Request_ClientIdentification() {
    setFunctionGroup("NonFinTransaction");
    setFunction("ClientIdentification");
  }

  public Request_ClientIdentification(Request_ClientIdentification other) {
    super(other);
    m_FunctionGroup = other.m_FunctionGroup;
    m_Function = other.m_Function;
    m_SequenceNumber = other.m_SequenceNumber;
    m_Language = other.m_Language;
    // The accessibility list is deep-copied through its own copy constructor, so later changes to
    // either object's list do not reach the other.
    m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
  }

  /**
   * Unlike the no-argument constructor, this applies no defaults: a node without a FunctionGroup
   * or Function attribute leaves that field null.
   */
  public Request_ClientIdentification(XmlNode request) {
    if (xmlHasAttribute(request, "FunctionGroup")) {
      m_FunctionGroup = xmlGetAttribute(request, "FunctionGroup");
    }
    if (xmlHasAttribute(request, "Function")) {
      m_Function = xmlGetAttribute(request, "Function");
    }
    if (xmlHasAttribute(request, "SequenceNumber")) {
      // An empty SequenceNumber attribute maps to 0, for example "" gives 0 and "8" gives 8;
      // unparseable text throws NumberFormatException out of this constructor.
      m_SequenceNumber = !xmlGetAttribute(request, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(request, "SequenceNumber")) : 0;
    }
    if (xmlHasChild(request, "sixml:Language")) {
      // Language is read from the child element's text content rather than an attribute, which
      // mirrors how toXmlNode writes it as a child.
      m_Language = xmlGetChild(request, "sixml:Language").getTextContent();
    }
    if (xmlHasChild(request, "sixml:AccessibilityOptionList")) {
      m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(request, "sixml:AccessibilityOptionList"));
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

  public String getLanguage() {
    return m_Language;
  }

  public void setLanguage(String value) {
    m_Language = value;
  }

  public AccessibilityOptionList getAccessibilityOptionList() {
    return m_AccessibilityOptionList;
  }

  public void setAccessibilityOptionList(AccessibilityOptionList value) {
    m_AccessibilityOptionList = value;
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
    if (m_SequenceNumber != null) {
      xmlSetAttribute(xml, "SequenceNumber", m_SequenceNumber.toString());
    }
    // Children are appended in a fixed order, Language before AccessibilityOptionList; reordering
    // these blocks changes the element order in the output.
    if (m_Language != null) {
      xmlAddChild(xml, "sixml:Language", m_Language);
    }
    if (m_AccessibilityOptionList != null) {
      xmlAddChild(xml, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
    }
    return xml;
  }

  /**
   * Adapts the XML constructor to the factory interface so a message can be built from a parsed
   * node without naming this class.
   */
  public static class Factory implements SixmlMessageFactories.Factory {
    @Override
    public SixmlMessage createMessage(XmlNode xml) {
      return new Request_ClientIdentification(xml);
    }
  }
}
