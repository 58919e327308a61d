/*
 * Models a financial request, by default group "FinTransaction" with function "CollectPoints",
 * that can carry an amount, transaction data, merchant and accessibility option lists and a
 * language. The nested Factory builds it from an XML node by reading three attributes and up to
 * five optional child elements. The setters replace individual parts. toXmlNode serialises every
 * non-null field as an attribute or child element of a sixml:Request. Each field is nullable, and
 * a null field is left out of the output.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_CollectPoints extends SixmlMessage {
  private String m_FunctionGroup = null;
  private String m_Function = null;
  private Long m_SequenceNumber = null;
  private Amount m_Amount = null;
  private TransactionData m_TransactionData = null;
  private MerchantOptionList m_MerchantOptionList = null;
  private AccessibilityOptionList m_AccessibilityOptionList = null;
  private String m_Language = null;

  /**
   * Only the function group and function get defaults; the amount, transaction data, option lists,
   * language and sequence number all remain null until set.
   */
  public Request_CollectPoints() {
    setFunctionGroup("FinTransaction");
    setFunction("CollectPoints");
  }

  public Request_CollectPoints(Request_CollectPoints other) {
    super(other);
    m_FunctionGroup = other.m_FunctionGroup;
    m_Function = other.m_Function;
    m_SequenceNumber = other.m_SequenceNumber;
    // Each nested object is rebuilt through its own copy constructor, so the copy owns separate
    // instances, while the String and Long fields are immutable and shared directly.
    m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
    m_TransactionData = other.m_TransactionData != null ? new TransactionData(other.m_TransactionData) : null;
    m_MerchantOptionList = other.m_MerchantOptionList != null ? new MerchantOptionList(other.m_MerchantOptionList) : null;
    m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
    m_Language = other.m_Language;
  }

  /**
   * Parsing applies no defaults: every attribute or child that is absent leaves its field null, so
   * a node without FunctionGroup produces a null function group.
   */
  public Request_CollectPoints(XmlNode request) {
    if (xmlHasAttribute(request, "FunctionGroup")) {
      m_FunctionGroup = xmlGetAttribute(request, "FunctionGroup");
    }
    if (xmlHasAttribute(request, "Function")) {
      m_Function = xmlGetAttribute(request, "Function");
    }
    if (xmlHasAttribute(request, "SequenceNumber")) {
      // The empty case is mapped to 0 before parsing, so "" gives 0 and "250" gives 250; other
      // non-numeric text throws NumberFormatException.
      m_SequenceNumber = !xmlGetAttribute(request, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(request, "SequenceNumber")) : 0;
    }
    if (xmlHasChild(request, "sixml:Amount")) {
      // Each complex child is handed to its type's XML constructor, which does the nested parsing;
      // its failures propagate out of this constructor.
      m_Amount = new Amount(xmlGetChild(request, "sixml:Amount"));
    }
    if (xmlHasChild(request, "sixml:TransactionData")) {
      m_TransactionData = new TransactionData(xmlGetChild(request, "sixml:TransactionData"));
    }
    if (xmlHasChild(request, "sixml:MerchantOptionList")) {
      m_MerchantOptionList = new MerchantOptionList(xmlGetChild(request, "sixml:MerchantOptionList"));
    }
    if (xmlHasChild(request, "sixml:AccessibilityOptionList")) {
      m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(request, "sixml:AccessibilityOptionList"));
    }
    if (xmlHasChild(request, "sixml:Language")) {
      // Language is plain text content, unlike the other children, which are parsed into objects.
      m_Language = xmlGetChild(request, "sixml:Language").getTextContent();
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

  public Amount getAmount() {
    return m_Amount;
  }

  public void setAmount(Amount value) {
    m_Amount = value;
  }

  public TransactionData getTransactionData() {
    return m_TransactionData;
  }

  public void setTransactionData(TransactionData value) {
    m_TransactionData = value;
  }

  public MerchantOptionList getMerchantOptionList() {
    return m_MerchantOptionList;
  }

  public void setMerchantOptionList(MerchantOptionList value) {
    m_MerchantOptionList = value;
  }

  public AccessibilityOptionList getAccessibilityOptionList() {
    return m_AccessibilityOptionList;
  }

  public void setAccessibilityOptionList(AccessibilityOptionList value) {
    m_AccessibilityOptionList = value;
  }

  public String getLanguage() {
    return m_Language;
  }

  public void setLanguage(String value) {
    m_Language = value;
  }

  @Override
  public XmlNode toXmlNode() {
    // Output is built in a fixed order: the namespace declaration, then the attributes, then the
    // children in the order of the blocks below.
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
    // Children are appended only when not null, so an unset amount produces no empty element, and
    // a reparse leaves the field null.
    if (m_Amount != null) {
      xmlAddChild(xml, "sixml:Amount", m_Amount);
    }
    if (m_TransactionData != null) {
      xmlAddChild(xml, "sixml:TransactionData", m_TransactionData);
    }
    if (m_MerchantOptionList != null) {
      xmlAddChild(xml, "sixml:MerchantOptionList", m_MerchantOptionList);
    }
    if (m_AccessibilityOptionList != null) {
      xmlAddChild(xml, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
    }
    if (m_Language != null) {
      xmlAddChild(xml, "sixml:Language", m_Language);
    }
    return xml;
  }

  /**
   * Exposes the XML constructor through the factory interface so the message can be created from a
   * parsed node generically.
   */
  public static class Factory implements SixmlMessageFactories.Factory {
    @Override
    public SixmlMessage createMessage(XmlNode xml) {
      return new Request_CollectPoints(xml);
    }
  }
}
