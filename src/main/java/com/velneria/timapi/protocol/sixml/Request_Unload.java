/*
 * Models one request message as function group and function attributes, a sequence number, and
 * optional nested amount, transaction data, option lists and language, and converts it to and from
 * an XmlNode tree. An instance comes from one of three constructors: the no-argument one, which
 * presets an unload in the financial transaction group; a deep copy of another instance; or
 * parsing a node. The nested Factory sends parsing through the XML constructor. toXmlNode writes
 * back only the fields that are non-null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Unload extends SixmlMessage {

    /**
     * Every field starts null, meaning absent. toXmlNode skips null fields, so a null here leaves
     * that attribute or element out of the output.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Amount m_Amount = null;
    private TransactionData m_TransactionData = null;
    private MerchantOptionList m_MerchantOptionList = null;
    private AccessibilityOptionList m_AccessibilityOptionList = null;
    private String m_Language = null;

    /**
     * Presets the two identifying attributes so a newly built request serializes as an unload
     * without further setup. Callers can still overwrite both with the setters.
     */
    public Request_Unload() {
        super();
        setFunctionGroup("FinTransaction");
        setFunction("Unload");
    }

    /**
     * Strings and the Long are immutable and shared. Each nested container is duplicated through
     * its own copy constructor, so editing a container on the copy leaves the source untouched.
     */
    public Request_Unload(Request_Unload src) {
        super(src);
        m_FunctionGroup = src.m_FunctionGroup;
        m_Function = src.m_Function;
        m_SequenceNumber = src.m_SequenceNumber;
        m_Amount = (src.m_Amount != null) ? new Amount(src.m_Amount ) : null;
        m_TransactionData = (src.m_TransactionData != null) ? new TransactionData(src.m_TransactionData ) : null;
        m_MerchantOptionList = (src.m_MerchantOptionList != null) ? new MerchantOptionList(src.m_MerchantOptionList ) : null;
        m_AccessibilityOptionList = (src.m_AccessibilityOptionList != null) ? new AccessibilityOptionList(src.m_AccessibilityOptionList ) : null;
        m_Language = src.m_Language;
    }

    /**
     * Unlike the no-argument constructor, this one sets no defaults. A FunctionGroup or Function
     * attribute missing from the node stays null and is left out again when the message is written
     * back.
     */
    public Request_Unload(XmlNode node) {
        super();
        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        // An empty attribute becomes 0, so SequenceNumber="" reads as 0 and is later written out
        // as "0". Any other non-numeric text makes Long.parseLong throw NumberFormatException.
        if (xmlHasAttribute(node, "SequenceNumber"))
            m_SequenceNumber = xmlGetAttribute(node, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "SequenceNumber"));
        if (xmlHasChild(node, "sixml:Amount"))
            m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
        if (xmlHasChild(node, "sixml:TransactionData"))
            m_TransactionData = new TransactionData(xmlGetChild(node, "sixml:TransactionData"));
        if (xmlHasChild(node, "sixml:MerchantOptionList"))
            m_MerchantOptionList = new MerchantOptionList(xmlGetChild(node, "sixml:MerchantOptionList"));
        if (xmlHasChild(node, "sixml:AccessibilityOptionList"))
            m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
        // Language is carried as the text content of a child element, not as an attribute.
        if (xmlHasChild(node, "sixml:Language"))
            m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
    }

    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String FunctionGroup) {
        m_FunctionGroup = FunctionGroup;
    }

    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String Function) {
        m_Function = Function;
    }

    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long SequenceNumber) {
        m_SequenceNumber = SequenceNumber;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    public void setAmount(Amount Amount) {
        m_Amount = Amount;
    }

    public TransactionData getTransactionData() {
        return m_TransactionData;
    }

    public void setTransactionData(TransactionData TransactionData) {
        m_TransactionData = TransactionData;
    }

    public MerchantOptionList getMerchantOptionList() {
        return m_MerchantOptionList;
    }

    public void setMerchantOptionList(MerchantOptionList MerchantOptionList) {
        m_MerchantOptionList = MerchantOptionList;
    }

    public AccessibilityOptionList getAccessibilityOptionList() {
        return m_AccessibilityOptionList;
    }

    public void setAccessibilityOptionList(AccessibilityOptionList AccessibilityOptionList) {
        m_AccessibilityOptionList = AccessibilityOptionList;
    }

    public String getLanguage() {
        return m_Language;
    }

    public void setLanguage(String Language) {
        m_Language = Language;
    }

    /**
     * Always declares the namespace prefix on the root element. It then writes the attributes,
     * then the children in a fixed order: Amount, TransactionData, MerchantOptionList,
     * AccessibilityOptionList, Language.
     */
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:Request");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null)
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(node, "Function", m_Function);
        if (m_SequenceNumber != null)
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        if (m_Amount != null)
            xmlAddChild( node, "sixml:Amount", m_Amount);
        if (m_TransactionData != null)
            xmlAddChild( node, "sixml:TransactionData", m_TransactionData);
        if (m_MerchantOptionList != null)
            xmlAddChild( node, "sixml:MerchantOptionList", m_MerchantOptionList);
        if (m_AccessibilityOptionList != null)
            xmlAddChild( node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
        if (m_Language != null)
            xmlAddChild( node, "sixml:Language", m_Language);
        return node;
    }

    /**
     * Lets code that holds only a SixmlMessageFactories.Factory build this message type from a
     * node, by delegating to the XML constructor.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        public SixmlMessage createMessage(XmlNode node) {
            return new Request_Unload(node);
        }
    }
}
