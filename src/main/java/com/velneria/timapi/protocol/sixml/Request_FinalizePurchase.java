/*
 * Holds the fields of a FinalizePurchase request and converts them to and from an XmlNode whose
 * root element is sixml:Request. The no-argument constructor presets the function group and
 * function. The XML constructor reads whichever attributes and child elements are present.
 * toXmlNode writes back only the fields that are non-null, so unset parts are left out of the
 * message. The copy constructor duplicates the nested objects, and the nested Factory lets a
 * parsed node become this type through SixmlMessageFactories.Factory.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_FinalizePurchase extends SixmlMessage {


  /**
   * FunctionGroup, Function and SequenceNumber map to attributes of the root element, and the
   * remaining fields map to child elements; a null field means the attribute or element is absent,
   * both when reading and when writing.
   */
  private String                 m_FunctionGroup;
  private String                 m_Function;
  private Long                   m_SequenceNumber;
  private TransactionData        m_TransactionData;
  private Amount                 m_Amount;
  private Basket                 m_Basket;
  private AdditionalInfoList     m_AdditionalInfoList;
  private AccessibilityOptionList m_AccessibilityOptionList;

  /**
   * Presets the two identifiers so a request built in code is named FinTransaction /
   * FinalizePurchase without further calls; the sequence number and every child object stay null
   * until set.
   */
  public Request_FinalizePurchase() {
    setFunctionGroup("FinTransaction");
    setFunction("FinalizePurchase");
  }


  /**
   * The strings and the Long are immutable, so they are shared. Each non-null nested object is
   * rebuilt through its own copy constructor, so changing the copy's Basket, for example, leaves
   * the source's Basket untouched; null fields stay null.
   */
  public Request_FinalizePurchase(Request_FinalizePurchase other) {
    super(other);
    m_FunctionGroup = other.m_FunctionGroup;
    m_Function = other.m_Function;
    m_SequenceNumber = other.m_SequenceNumber;
    m_TransactionData = other.m_TransactionData != null ? new TransactionData(other.m_TransactionData) : null;
    m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
    m_Basket = other.m_Basket != null ? new Basket(other.m_Basket) : null;
    m_AdditionalInfoList = other.m_AdditionalInfoList != null ? new AdditionalInfoList(other.m_AdditionalInfoList) : null;
    m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
  }


  /**
   * Unlike the no-argument constructor, this applies no defaults: an attribute or child missing
   * from the node leaves its field null.
   */
  public Request_FinalizePurchase(XmlNode node) {
    if(xmlHasAttribute(node, "FunctionGroup")) {
      m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
    }
    if(xmlHasAttribute(node, "Function")) {
      m_Function = xmlGetAttribute(node, "Function");
    }
    if(xmlHasAttribute(node, "SequenceNumber")) {
      // An empty attribute yields 0 instead of failing, e.g. "" gives 0 and "17" gives 17. Text
      // that is not a whole number makes Long.parseLong throw NumberFormatException. The int 0 is
      // widened to long before boxing.
      m_SequenceNumber = xmlGetAttribute(node, "SequenceNumber").length()!=0?Long.parseLong(xmlGetAttribute(node, "SequenceNumber")):0;
    }
    if(xmlHasChild(node, "sixml:TransactionData")) {
      m_TransactionData = new TransactionData(xmlGetChild(node, "sixml:TransactionData"));
    }
    if(xmlHasChild(node, "sixml:Amount")) {
      m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
    }
    if(xmlHasChild(node, "sixml:Basket")) {
      m_Basket = new Basket(xmlGetChild(node, "sixml:Basket"));
    }
    if(xmlHasChild(node, "sixml:AdditionalInfoList")) {
      m_AdditionalInfoList = new AdditionalInfoList(xmlGetChild(node, "sixml:AdditionalInfoList"));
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
  /**
   * Getters return, and setters store, the object itself without copying, so later changes to it
   * show up in the next toXmlNode output.
   */
  public TransactionData getTransactionData() {
    return m_TransactionData;
  }
  public void setTransactionData(TransactionData transactiondata) {
    m_TransactionData = transactiondata;
  }
  public Amount getAmount() {
    return m_Amount;
  }
  public void setAmount(Amount amount) {
    m_Amount = amount;
  }
  public Basket getBasket() {
    return m_Basket;
  }
  public void setBasket(Basket basket) {
    m_Basket = basket;
  }
  public AdditionalInfoList getAdditionalInfoList() {
    return m_AdditionalInfoList;
  }
  public void setAdditionalInfoList(AdditionalInfoList additionalinfolist) {
    m_AdditionalInfoList = additionalinfolist;
  }
  public AccessibilityOptionList getAccessibilityOptionList() {
    return m_AccessibilityOptionList;
  }
  public void setAccessibilityOptionList(AccessibilityOptionList accessibilityoptionlist) {
    m_AccessibilityOptionList = accessibilityoptionlist;
  }

  @Override
  public XmlNode toXmlNode() {
    XmlNode node = new XmlNode("sixml:Request");
    // The namespace declaration is written every time, even when all fields are null.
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
    // Child elements are appended in a fixed order: TransactionData, Amount, Basket,
    // AdditionalInfoList, AccessibilityOptionList.
    if(m_TransactionData != null) {
      xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
    }
    if(m_Amount != null) {
      xmlAddChild(node, "sixml:Amount", m_Amount);
    }
    if(m_Basket != null) {
      xmlAddChild(node, "sixml:Basket", m_Basket);
    }
    if(m_AdditionalInfoList != null) {
      xmlAddChild(node, "sixml:AdditionalInfoList", m_AdditionalInfoList);
    }
    if(m_AccessibilityOptionList != null) {
      xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
    }
    return node;
  }


  /**
   * Delegates to the XML constructor, so a node parsed this way follows the same missing-field and
   * sequence-number rules.
   */
  public static class Factory implements SixmlMessageFactories.Factory {
    @Override
    public SixmlMessage createMessage(XmlNode node) {
      return new Request_FinalizePurchase(node);
    }

  }
}
