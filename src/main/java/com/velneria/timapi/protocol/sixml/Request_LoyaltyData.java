/*
 * Represents the LoyaltyData request of the NonFinTransaction group: three header attributes plus
 * an optional loyalty-data block, a retain-card flag and an accessibility option list. Objects are
 * built with defaults, deep-copied, parsed from an XML element, or written back to a sixml:Request
 * element whose attributes and children mirror what the parser reads. Null fields are skipped in
 * both directions, so an absent element stays null after parsing.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_LoyaltyData extends SixmlMessage  {
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  private LoyaltyData m_LoyaltyData = null;
  private Boolean m_RetainCardFlag = null;
  private AccessibilityOptionList m_AccessibilityOptionList = null;
  public Request_LoyaltyData() {
    setFunctionGroup("NonFinTransaction");
    setFunction("LoyaltyData");
  }

  public Request_LoyaltyData(Request_LoyaltyData obj) {
    super(obj);
    m_FunctionGroup = obj.m_FunctionGroup;
    m_Function = obj.m_Function;
    m_SequenceNumber = obj.m_SequenceNumber;
    // Nested objects are copied through their own copy constructors, so the new message does not
    // share them with obj. Strings, Long and Boolean are immutable and can be shared.
    m_LoyaltyData = obj.m_LoyaltyData!= null ? new LoyaltyData(obj.m_LoyaltyData) : null;
    m_RetainCardFlag = obj.m_RetainCardFlag;
    m_AccessibilityOptionList = obj.m_AccessibilityOptionList!= null ? new AccessibilityOptionList(obj.m_AccessibilityOptionList) : null;
  }

  /**
   * Leaves every field null unless its attribute or child element is present, because no defaults
   * are applied here. An empty SequenceNumber becomes 0, while non-numeric text throws
   * NumberFormatException.
   */
  public Request_LoyaltyData(XmlNode e)  {
    if (xmlHasAttribute(e,"FunctionGroup"))
      m_FunctionGroup = xmlGetAttribute(e,"FunctionGroup");
    if (xmlHasAttribute(e,"Function"))
      m_Function = xmlGetAttribute(e,"Function");
    if (xmlHasAttribute(e,"SequenceNumber"))
      m_SequenceNumber = xmlGetAttribute(e,"SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(e,"SequenceNumber"));
    if (xmlHasChild(e,"sixml:LoyaltyData"))
      m_LoyaltyData = new LoyaltyData(xmlGetChild(e,"sixml:LoyaltyData"));
    // Only the exact text "1" yields true; "0", "true" or empty text all yield false.
    if (xmlHasChild(e,"sixml:RetainCardFlag"))
      m_RetainCardFlag = xmlGetChild(e,"sixml:RetainCardFlag").getTextContent().equals("1");
    if (xmlHasChild(e,"sixml:AccessibilityOptionList"))
      m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(e,"sixml:AccessibilityOptionList"));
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

  /**
   * Returns the held object itself, so changes made through it alter this message.
   */
  public LoyaltyData getLoyaltyData() {
    return m_LoyaltyData;
  }
  public void setLoyaltyData(LoyaltyData v) {
    m_LoyaltyData = v;
  }

  public Boolean getRetainCardFlag() {
    return m_RetainCardFlag;
  }
  public void setRetainCardFlag(Boolean v) {
    m_RetainCardFlag = v;
  }

  public AccessibilityOptionList getAccessibilityOptionList() {
    return m_AccessibilityOptionList;
  }
  public void setAccessibilityOptionList(AccessibilityOptionList v) {
    m_AccessibilityOptionList = v;
  }

  public static class Factory implements SixmlMessageFactories.Factory {
    @Override
    public SixmlMessage createMessage(XmlNode node) {
      return new Request_LoyaltyData(node);
    }
  }

  @Override
  public XmlNode toXmlNode() {
    XmlNode e=new XmlNode("sixml:Request");
    xmlSetAttribute(e, "xmlns:sixml","http://www.worldline.com/");
    if (m_FunctionGroup!= null) xmlSetAttribute(e,"FunctionGroup",m_FunctionGroup);
    if (m_Function!= null) xmlSetAttribute(e,"Function",m_Function);
    if (m_SequenceNumber!= null) xmlSetAttribute(e,"SequenceNumber",m_SequenceNumber.toString());
    if (m_LoyaltyData!= null) xmlAddChild(e,"sixml:LoyaltyData",m_LoyaltyData);
    // Writes the flag as "1" or "0", matching what the constructor parses, so true survives a
    // round trip.
    if (m_RetainCardFlag!= null) xmlAddChild(e,"sixml:RetainCardFlag", m_RetainCardFlag ? "1" : "0");
    if (m_AccessibilityOptionList!= null) xmlAddChild(e,"sixml:AccessibilityOptionList",m_AccessibilityOptionList);
    return e;
  }
}
