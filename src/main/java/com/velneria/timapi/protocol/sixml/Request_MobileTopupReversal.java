/*
 * Represents the FinTransaction request that reverses a mobile top-up, carrying the same fields as
 * the purchase request: three header attributes, an optional accessibility option list and an
 * optional top-up value. It can be built with a preset header, deep-copied, read from an XmlNode,
 * or written back as a sixml:Request element. Fields left null are skipped on output and stay null
 * when their XML part is absent.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_MobileTopupReversal extends SixmlMessage  {
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  private AccessibilityOptionList m_AccessibilityOptionList = null;
  private MobileTopupValue m_MobileTopupValue = null;
  /**
   * Only the function differs from the purchase request. The sequence number and both children
   * start as null.
   */
  public Request_MobileTopupReversal() {
    setFunctionGroup("FinTransaction");
    setFunction("MobileTopupReversal");
  }

  public Request_MobileTopupReversal(Request_MobileTopupReversal obj) {
    super(obj);
    m_FunctionGroup = obj.m_FunctionGroup;
    m_Function = obj.m_Function;
    m_SequenceNumber = obj.m_SequenceNumber;
    // Nested objects get fresh copies, so editing the copy's list or value leaves obj untouched,
    // while the immutable header values are shared.
    m_AccessibilityOptionList = obj.m_AccessibilityOptionList!= null ? new AccessibilityOptionList(obj.m_AccessibilityOptionList) : null;
    m_MobileTopupValue = obj.m_MobileTopupValue!= null ? new MobileTopupValue(obj.m_MobileTopupValue) : null;
  }

  /**
   * Reads attributes and children independently and in any combination. A SequenceNumber of ""
   * becomes 0 and "305" becomes 305, while "abc" throws NumberFormatException.
   */
  public Request_MobileTopupReversal(XmlNode e)  {
    if (xmlHasAttribute(e,"FunctionGroup"))
      m_FunctionGroup = xmlGetAttribute(e,"FunctionGroup");
    if (xmlHasAttribute(e,"Function"))
      m_Function = xmlGetAttribute(e,"Function");
    if (xmlHasAttribute(e,"SequenceNumber"))
      m_SequenceNumber = xmlGetAttribute(e,"SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(e,"SequenceNumber"));
    if (xmlHasChild(e,"sixml:AccessibilityOptionList"))
      m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(e,"sixml:AccessibilityOptionList"));
    if (xmlHasChild(e,"sixml:MobileTopupValue"))
      m_MobileTopupValue = new MobileTopupValue(xmlGetChild(e,"sixml:MobileTopupValue"));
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

  public AccessibilityOptionList getAccessibilityOptionList() {
    return m_AccessibilityOptionList;
  }
  public void setAccessibilityOptionList(AccessibilityOptionList v) {
    m_AccessibilityOptionList = v;
  }

  public MobileTopupValue getMobileTopupValue() {
    return m_MobileTopupValue;
  }
  public void setMobileTopupValue(MobileTopupValue v) {
    m_MobileTopupValue = v;
  }

  public static class Factory implements SixmlMessageFactories.Factory {
    @Override
    public SixmlMessage createMessage(XmlNode node) {
      return new Request_MobileTopupReversal(node);
    }
  }

  /**
   * Builds the attributes first, then appends the list before the value, so the order of child
   * elements in the output does not depend on the order of setter calls.
   */
  @Override
  public XmlNode toXmlNode() {
    XmlNode e=new XmlNode("sixml:Request");
    xmlSetAttribute(e, "xmlns:sixml","http://www.worldline.com/");
    if (m_FunctionGroup!= null) xmlSetAttribute(e,"FunctionGroup",m_FunctionGroup);
    if (m_Function!= null) xmlSetAttribute(e,"Function",m_Function);
    if (m_SequenceNumber!= null) xmlSetAttribute(e,"SequenceNumber",m_SequenceNumber.toString());
    if (m_AccessibilityOptionList!= null) xmlAddChild(e,"sixml:AccessibilityOptionList",m_AccessibilityOptionList);
    if (m_MobileTopupValue!= null) xmlAddChild(e,"sixml:MobileTopupValue",m_MobileTopupValue);
    return e;
  }
}
