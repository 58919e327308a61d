/*
 * Carries a FinishCheckout request and converts it to and from a sixml:Request XmlNode. Besides
 * the three root attributes, the request holds only an optional accessibility option list. Only
 * the no-argument constructor applies defaults for the function group and function. The XML
 * constructor and toXmlNode read and write just the parts that are present.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_FinishCheckout extends SixmlMessage {


  private String                  m_FunctionGroup;
  private String                  m_Function;
  private Long                    m_SequenceNumber;
  private AccessibilityOptionList m_AccessibilityOptionList;

  /**
   * A request made here is named NonFinTransaction / FinishCheckout. The sequence number must be
   * set separately, or it is omitted from the XML.
   */
  public Request_FinishCheckout() {
    setFunctionGroup("NonFinTransaction");
    setFunction("FinishCheckout");
  }


  /**
   * The attribute values are immutable and shared, while a non-null accessibility list is rebuilt
   * through its own copy constructor so the two requests do not share it.
   */
  public Request_FinishCheckout(Request_FinishCheckout other) {
    super(other);
    m_FunctionGroup = other.m_FunctionGroup;
    m_Function = other.m_Function;
    m_SequenceNumber = other.m_SequenceNumber;
    m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
  }


  /**
   * No defaults here: a missing attribute or child leaves its field null.
   */
  public Request_FinishCheckout(XmlNode node) {
    if(xmlHasAttribute(node, "FunctionGroup")) {
      m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
    }
    if(xmlHasAttribute(node, "Function")) {
      m_Function = xmlGetAttribute(node, "Function");
    }
    if(xmlHasAttribute(node, "SequenceNumber")) {
      // An empty attribute becomes 0, e.g. "" gives 0 and "8" gives 8. Non-numeric text throws
      // NumberFormatException from Long.parseLong.
      m_SequenceNumber = xmlGetAttribute(node, "SequenceNumber").length()!=0?Long.parseLong(xmlGetAttribute(node, "SequenceNumber")):0;
    }
    if(xmlHasChild(node, "sixml:AccessibilityOptionList")) {
      m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
    }
  }






  @Override
  public String getFunctionGroup() {
    return m_FunctionGroup;
  }
  public void setFunctionGroup(String functiongroup) {
    m_FunctionGroup = functiongroup;
  }
  @Override
  public String getFunction() {
    return m_Function;
  }
  public void setFunction(String function) {
    m_Function = function;
  }
  @Override
  public Long getSequenceNumber() {
    return m_SequenceNumber;
  }
  public void setSequenceNumber(Long sequencenumber) {
    m_SequenceNumber = sequencenumber;
  }
  public AccessibilityOptionList getAccessibilityOptionList() {
    return m_AccessibilityOptionList;
  }
  public void setAccessibilityOptionList(AccessibilityOptionList accessibilityoptionlist) {
    m_AccessibilityOptionList = accessibilityoptionlist;
  }

  @Override
  public XmlNode toXmlNode() {
    // The namespace attribute is always set, even when nothing else is.
    XmlNode node = new XmlNode("sixml:Request");
    xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
    if(m_FunctionGroup != null) {
      xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
    }
    if(m_Function != null) {
      xmlSetAttribute(node, "Function", m_Function);
    }
    if(m_SequenceNumber != null) {
      xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
    }
    if(m_AccessibilityOptionList != null) {
      xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
    }
    return node;
  }


  /**
   * Builds the request through the XML constructor, so the null and zero rules above apply.
   */
  public static class Factory implements SixmlMessageFactories.Factory {
    @Override
    public SixmlMessage createMessage(XmlNode node) {
      return new Request_FinishCheckout(node);
    }

  }
}
