/*
 * Represents the FinTransaction/Refunding request, which carries an amount, transaction data,
 * option lists, customer data and a language. An instance is filled in one of three ways: the
 * no-argument constructor with preset function attributes, a deep-copy constructor, or an XML-node
 * constructor. toXmlNode then writes the fields back out as a sixml:Request element. Each field is
 * optional. A null field is neither parsed nor written, so a request read from XML and serialized
 * again carries only the parts that were present.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Refunding extends SixmlMessage {
    
    private String m_FunctionGroup;
    private String m_Function;
    private Long m_SequenceNumber;
    private Amount m_Amount;
    private TransactionData m_TransactionData;
    private MerchantOptionList m_MerchantOptionList;
    private AccessibilityOptionList m_AccessibilityOptionList;
    private CustomerData m_CustomerData;
    private String m_Language;
    
    /**
     * Only the function group and function get values (FinTransaction and Refunding). Every other
     * field, including the amount, must be set before sending if it is needed.
     */
    public Request_Refunding(){
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_Amount = null;
        m_TransactionData = null;
        m_MerchantOptionList = null;
        m_AccessibilityOptionList = null;
        m_CustomerData = null;
        m_Language = null;
        
        setFunctionGroup("FinTransaction");
        setFunction("Refunding");
    }
    
    /**
     * Nested objects are copied through their own copy constructors, so the new request owns
     * separate instances. Strings and the Long are immutable and are simply shared.
     */
    public Request_Refunding(Request_Refunding source){
        super(source);
        
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_Amount = null;
        m_TransactionData = null;
        m_MerchantOptionList = null;
        m_AccessibilityOptionList = null;
        m_CustomerData = null;
        m_Language = null;
        
        m_FunctionGroup = source.m_FunctionGroup;
        m_Function = source.m_Function;
        m_SequenceNumber = source.m_SequenceNumber;
        // Each nested copy is guarded, so a null field in the source stays null instead of causing
        // a NullPointerException in a copy constructor.
        m_Amount = (source.m_Amount != null) ? new Amount(source.m_Amount) : null;
        m_TransactionData = (source.m_TransactionData != null) ? new TransactionData(source.m_TransactionData) : null;
        m_MerchantOptionList = (source.m_MerchantOptionList != null) ? new MerchantOptionList(source.m_MerchantOptionList) : null;
        m_AccessibilityOptionList = (source.m_AccessibilityOptionList != null) ? new AccessibilityOptionList(source.m_AccessibilityOptionList) : null;
        m_CustomerData = (source.m_CustomerData != null) ? new CustomerData(source.m_CustomerData) : null;
        m_Language = source.m_Language;
    }
    
    /**
     * Unlike the no-argument constructor, this sets no defaults. FunctionGroup and Function stay
     * null when their attributes are absent, and each child element is read only if it exists.
     */
    public Request_Refunding(XmlNode xml){
        super();
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_Amount = null;
        m_TransactionData = null;
        m_MerchantOptionList = null;
        m_AccessibilityOptionList = null;
        m_CustomerData = null;
        m_Language = null;
        
        if (xmlHasAttribute(xml, "FunctionGroup")){
            m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
        }
        if (xmlHasAttribute(xml, "Function")){
            m_Function = xmlGetAttribute(xml, "Function");
        }
        if (xmlHasAttribute(xml, "SequenceNumber")){
            // An empty attribute maps to 0 and digits are parsed, for example "1005" gives 1005.
            // Non-numeric text makes Long.parseLong throw NumberFormatException and aborts
            // construction.
            m_SequenceNumber = !xmlGetAttribute(xml, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(xml, "SequenceNumber")) : 0;
        }
        if (xmlHasChild(xml, "sixml:Amount")){
            m_Amount = new Amount(xmlGetChild(xml, "sixml:Amount"));
        }
        if (xmlHasChild(xml, "sixml:TransactionData")){
            m_TransactionData = new TransactionData(xmlGetChild(xml, "sixml:TransactionData"));
        }
        if (xmlHasChild(xml, "sixml:MerchantOptionList")){
            m_MerchantOptionList = new MerchantOptionList(xmlGetChild(xml, "sixml:MerchantOptionList"));
        }
        if (xmlHasChild(xml, "sixml:AccessibilityOptionList")){
            m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(xml, "sixml:AccessibilityOptionList"));
        }
        if (xmlHasChild(xml, "sixml:CustomerData")){
            m_CustomerData = new CustomerData(xmlGetChild(xml, "sixml:CustomerData"));
        }
        if (xmlHasChild(xml, "sixml:Language")){
            // The language is kept as the element's plain text rather than being wrapped in a type
            // of its own.
            m_Language = xmlGetChild(xml, "sixml:Language").getTextContent();
        }
    }
    
    public String getFunctionGroup(){
        return m_FunctionGroup;
    }
    
    public void setFunctionGroup(final String value){
        m_FunctionGroup = value;
    }
    
    public String getFunction(){
        return m_Function;
    }
    
    public void setFunction(final String value){
        m_Function = value;
    }
    
    public Long getSequenceNumber(){
        return m_SequenceNumber;
    }
    
    public void setSequenceNumber(final Long value){
        m_SequenceNumber = value;
    }
    
    /**
     * Returns the stored object itself, not a copy, so changes made through it alter this request.
     */
    public Amount getAmount(){
        return m_Amount;
    }
    
    /**
     * Stores the reference as given. Later changes to the caller's object show up in this request.
     */
    public void setAmount(final Amount value){
        m_Amount = value;
    }
    
    public TransactionData getTransactionData(){
        return m_TransactionData;
    }
    
    public void setTransactionData(final TransactionData value){
        m_TransactionData = value;
    }
    
    public MerchantOptionList getMerchantOptionList(){
        return m_MerchantOptionList;
    }
    
    public void setMerchantOptionList(final MerchantOptionList value){
        m_MerchantOptionList = value;
    }
    
    public AccessibilityOptionList getAccessibilityOptionList(){
        return m_AccessibilityOptionList;
    }
    
    public void setAccessibilityOptionList(final AccessibilityOptionList value){
        m_AccessibilityOptionList = value;
    }
    
    public CustomerData getCustomerData(){
        return m_CustomerData;
    }
    
    public void setCustomerData(final CustomerData value){
        m_CustomerData = value;
    }
    
    public String getLanguage(){
        return m_Language;
    }
    
    public void setLanguage(final String value){
        m_Language = value;
    }
    
    @Override
    public XmlNode toXmlNode() {
        // Builds a new element on every call and adds the namespace declaration for the sixml
        // prefix first, so the prefixed names below resolve.
        XmlNode xml = new XmlNode("sixml:Request");
        xmlSetAttribute(xml, "xmlns:sixml", "http://www.worldline.com/");
        
        if (m_FunctionGroup != null){
            xmlSetAttribute(xml, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null){
            xmlSetAttribute(xml, "Function", m_Function);
        }
        if (m_SequenceNumber != null){
            xmlSetAttribute(xml, "SequenceNumber", m_SequenceNumber.toString());
        }
        // Children are written in the order of these checks: amount, transaction data, merchant
        // options, accessibility options, customer data, then language.
        if (m_Amount != null){
            xmlAddChild(xml, "sixml:Amount", m_Amount);
        }
        if (m_TransactionData != null){
            xmlAddChild(xml, "sixml:TransactionData", m_TransactionData);
        }
        if (m_MerchantOptionList != null){
            xmlAddChild(xml, "sixml:MerchantOptionList", m_MerchantOptionList);
        }
        if (m_AccessibilityOptionList != null){
            xmlAddChild(xml, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
        }
        if (m_CustomerData != null){
            xmlAddChild(xml, "sixml:CustomerData", m_CustomerData);
        }
        if (m_Language != null){
            // The language is passed to xmlAddChild as a plain string, matching the parse, which
            // reads it back as the element's text content.
            xmlAddChild(xml, "sixml:Language", m_Language);
        }
        
        return xml;
    }
    
    /**
     * Creates this request from an XML node through the shared factory interface.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        @Override
        public SixmlMessage createMessage(XmlNode xml) {
            return new Request_Refunding(xml);
        }
    }
}
