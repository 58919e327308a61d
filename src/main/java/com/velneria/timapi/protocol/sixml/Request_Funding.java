/*
 * Holds a Funding request with an amount, transaction data, merchant and accessibility option
 * lists and a language, and converts it to and from a sixml:Request XmlNode. The no-argument
 * constructor presets the function group and function. The XML constructor picks up whatever
 * attributes and children the node has. toXmlNode emits only the non-null fields. Nested objects
 * are deep-copied by the copy constructor, and the Factory turns a parsed node into this type.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Funding extends SixmlMessage {


  private String                  m_FunctionGroup;
  private String                  m_Function;
  private Long                    m_SequenceNumber;
  private Amount                  m_Amount;
  private TransactionData         m_TransactionData;
  private MerchantOptionList      m_MerchantOptionList;
  private AccessibilityOptionList m_AccessibilityOptionList;
  private String                  m_Language;

  /**
   * Presets the identifiers to FinTransaction / Funding. Every other field stays null and is left
   * out of the XML until set.
   */
  public Request_Funding() {

    setFunctionGroup("FinTransaction");
    setFunction("Funding");

  }

  /**
   * Nested objects are rebuilt through their copy constructors, so edits to the copy do not reach
   * the source. The strings, including Language, and the Long are immutable and therefore shared.
   */
  public Request_Funding(Request_Funding other) {
    super(other);
    m_FunctionGroup = other.m_FunctionGroup;
    m_Function = other.m_Function;
    m_SequenceNumber = other.m_SequenceNumber;
    m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
    m_TransactionData = other.m_TransactionData != null ? new TransactionData(other.m_TransactionData) : null;
    m_MerchantOptionList = other.m_MerchantOptionList != null ? new MerchantOptionList(other.m_MerchantOptionList) : null;
    m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList)
                                                                        : null;
    m_Language = other.m_Language;
  }


  /**
   * No defaults are applied here, so an absent attribute or child leaves its field null.
   */
  public Request_Funding(XmlNode node) {
    if (xmlHasAttribute(node, "FunctionGroup")) {
      m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
    }
    if (xmlHasAttribute(node, "Function")) {
      m_Function = xmlGetAttribute(node, "Function");
    }
    if (xmlHasAttribute(node, "SequenceNumber")) {
      // An empty attribute gives 0 instead of an error, e.g. "" gives 0 and "5" gives 5. Any
      // non-numeric text makes Long.parseLong throw NumberFormatException.
      m_SequenceNumber = xmlGetAttribute(node, "SequenceNumber").length() != 0 ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
    }
    if (xmlHasChild(node, "sixml:Amount")) {
      m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
    }
    if (xmlHasChild(node, "sixml:TransactionData")) {
      m_TransactionData = new TransactionData(xmlGetChild(node, "sixml:TransactionData"));
    }
    if (xmlHasChild(node, "sixml:MerchantOptionList")) {
      m_MerchantOptionList = new MerchantOptionList(xmlGetChild(node, "sixml:MerchantOptionList"));
    }
    if (xmlHasChild(node, "sixml:AccessibilityOptionList")) {
      m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
    }
    if (xmlHasChild(node, "sixml:Language")) {
      // Language is kept as the child element's plain text rather than as a nested object, so any
      // markup inside the element is flattened to its text.
      m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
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

  /**
   * Getters return, and setters store, the same object without copying, so changes made through it
   * appear in later toXmlNode output.
   */
  public Amount getAmount() {
    return m_Amount;
  }

  public void setAmount(Amount amount) {
    m_Amount = amount;
  }

  public TransactionData getTransactionData() {
    return m_TransactionData;
  }

  public void setTransactionData(TransactionData transactiondata) {
    m_TransactionData = transactiondata;
  }

  public MerchantOptionList getMerchantOptionList() {
    return m_MerchantOptionList;
  }

  public void setMerchantOptionList(MerchantOptionList merchantoptionlist) {
    m_MerchantOptionList = merchantoptionlist;
  }

  public AccessibilityOptionList getAccessibilityOptionList() {
    return m_AccessibilityOptionList;
  }

  public void setAccessibilityOptionList(AccessibilityOptionList accessibilityoptionlist) {
    m_AccessibilityOptionList = accessibilityoptionlist;
  }

  public String getLanguage() {
    return m_Language;
  }

  public void setLanguage(String language) {
    m_Language = language;
  }

  @Override
  public XmlNode toXmlNode() {
    XmlNode node = new XmlNode("sixml:Request");
    // Written every time, even when all fields are null.
    xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
    if (m_FunctionGroup != null) {
      xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
    }
    if (m_Function != null) {
      xmlSetAttribute(node, "Function", m_Function);
    }
    if (m_SequenceNumber != null) {
      xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
    }
    // Amount is appended before TransactionData here, the reverse of the FinalizePurchase request.
    if (m_Amount != null) {
      xmlAddChild(node, "sixml:Amount", m_Amount);
    }
    if (m_TransactionData != null) {
      xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
    }
    if (m_MerchantOptionList != null) {
      xmlAddChild(node, "sixml:MerchantOptionList", m_MerchantOptionList);
    }
    if (m_AccessibilityOptionList != null) {
      xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
    }
    if (m_Language != null) {
      // The plain string becomes a sixml:Language child element, the same element the XML
      // constructor reads its text from.
      xmlAddChild(node, "sixml:Language", m_Language);
    }
    return node;
  }


  /**
   * Delegates to the XML constructor, so parsed requests follow its null and zero rules.
   */
  public static class Factory implements SixmlMessageFactories.Factory {
    @Override
    public SixmlMessage createMessage(XmlNode node) {
      return new Request_Funding(node);
    }

  }


}
