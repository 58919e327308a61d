package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

/**
 * <p>
 * Data type for XML element request.
 */
public class Request_PurchaseReservation extends SixmlMessage {
    /**
     * Set that group of functions to which the function belongs.
     * Type: FunctionGroupEnumeration
     *
     * Minimum length: 1
     * Maximum length: 255
     */
    private String m_FunctionGroup;

    /**
     * Set the function.
     * Type: FunctionTypeEnumeration
     *
     * Minimum length: 1
     * Maximum length: 255
     */
    private String m_Function;

    /**
     * Unique, incrementing request sequence number (has to be unique within a
     * POI session, i.e. it is reset after a logon)
     * Type: xsd:unsignedInt
     *
     * Minimum value: 0
     * Maximum value: 4294967295
     *
     * Mandatory !
     */
    private Long m_SequenceNumber;

    /**
     * Transaction data (merchant reference, customer reference, order id...)
     * Type: TransactionDataType
     */
    private com.velneria.timapi.protocol.sixml.TransactionData m_TransactionData;

    /**
     * Transaction amount
     * Type: AmountType
     *
     * Mandatory !
     */
    private com.velneria.timapi.protocol.sixml.Amount m_Amount;

    /**
     * Optional merchant parameters
     * Type: MerchantOptionListType
     */
    private com.velneria.timapi.protocol.sixml.MerchantOptionList m_MerchantOptionList;

    /**
     * For all requests, that need user interaction on the POI side.
     * Type: AccessibilityOptionListType
     */
    private com.velneria.timapi.protocol.sixml.AccessibilityOptionList m_AccessibilityOptionList;

    /**
     * Requested message language (ISO 639-3)
     * Type: LanguageEnumeration
     *
     * Minimum length: 3
     * Maximum length: 3
     */
    private String m_Language;


    /**
     * Default constructor. Initialize all members with default values.
     */
    public Request_PurchaseReservation() {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_TransactionData = null;
        m_Amount = null;
        m_MerchantOptionList = null;
        m_AccessibilityOptionList = null;
        m_Language = null;
        
        // Function group and function are fixed here so a default-constructed request serializes
        // as a purchase reservation without the caller naming it; setters can still overwrite
        // them.
        setFunctionGroup("FinTransaction");
        setFunction("PurchaseReservation");
    }

    /**
     * Copy constructor. Copy the content of all members from rhs.
     *
     * @param rhs The object to copy from
     */
    public Request_PurchaseReservation(Request_PurchaseReservation rhs) {
        // Nested objects are deep-copied through their own copy constructors so changes to the
        // copy do not reach rhs; strings and the Long are shared, which is harmless since they are
        // immutable.
        super(rhs);
        m_FunctionGroup = rhs.m_FunctionGroup;
        m_Function = rhs.m_Function;
        m_SequenceNumber = rhs.m_SequenceNumber;
        m_TransactionData = rhs.m_TransactionData != null ? new com.velneria.timapi.protocol.sixml.TransactionData(rhs.m_TransactionData) : null;
        m_Amount = rhs.m_Amount != null ? new com.velneria.timapi.protocol.sixml.Amount(rhs.m_Amount) : null;
        m_MerchantOptionList = rhs.m_MerchantOptionList != null ? new com.velneria.timapi.protocol.sixml.MerchantOptionList(rhs.m_MerchantOptionList) : null;
        m_AccessibilityOptionList = rhs.m_AccessibilityOptionList != null ? new com.velneria.timapi.protocol.sixml.AccessibilityOptionList(rhs.m_AccessibilityOptionList) : null;
        m_Language = rhs.m_Language;
    }

    /**
     * Constructor to initialize the object from XML data.
     *
     * @param node The XML data to parse and stored in the object
     */
    public Request_PurchaseReservation(XmlNode node) {
        // Unlike the default constructor, nothing is preset here: FunctionGroup and Function stay
        // null unless the XML carries them, so a parsed request reflects the input exactly.
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_TransactionData = null;
        m_Amount = null;
        m_MerchantOptionList = null;
        m_AccessibilityOptionList = null;
        m_Language = null;

        // Each attribute or child is read only if present; absent ones keep null, which toXmlNode
        // treats as "omit", so a parse-then-serialize round trip drops nothing that was there and
        // adds nothing that was not.
        if(xmlHasAttribute(node, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }

        if(xmlHasAttribute(node, "Function")) {
            m_Function = xmlGetAttribute(node, "Function");
        }

        if(xmlHasAttribute(node, "SequenceNumber")) {
            // An attribute present but empty becomes 0 rather than null; a non-numeric value makes
            // Long.parseLong throw NumberFormatException, so the whole message fails to parse.
            // Long is used because unsignedInt goes up to 4294967295, which does not fit in int.
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
        }

        if(xmlHasChild(node, "sixml:TransactionData")) {
            m_TransactionData = new com.velneria.timapi.protocol.sixml.TransactionData(xmlGetChild(node, "sixml:TransactionData"));
        }

        if(xmlHasChild(node, "sixml:Amount")) {
            m_Amount = new com.velneria.timapi.protocol.sixml.Amount(xmlGetChild(node, "sixml:Amount"));
        }

        if(xmlHasChild(node, "sixml:MerchantOptionList")) {
            m_MerchantOptionList = new com.velneria.timapi.protocol.sixml.MerchantOptionList(xmlGetChild(node, "sixml:MerchantOptionList"));
        }

        if(xmlHasChild(node, "sixml:AccessibilityOptionList")) {
            m_AccessibilityOptionList = new com.velneria.timapi.protocol.sixml.AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
        }

        if(xmlHasChild(node, "sixml:Language")) {
            // Language is read as element text, not as an attribute like the header fields;
            // toXmlNode writes it back as a child element to match.
            m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
        }

    }

    /**
     * @see m_FunctionGroup
     *
     * @return The requested value
     */
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    /**
     * @see m_FunctionGroup
     *
     * @param FunctionGroup The value to set
     */
    public void setFunctionGroup(String FunctionGroup) {
        m_FunctionGroup = FunctionGroup;
    }

    /**
     * @see m_Function
     *
     * @return The requested value
     */
    public String getFunction() {
        return m_Function;
    }

    /**
     * @see m_Function
     *
     * @param Function The value to set
     */
    public void setFunction(String Function) {
        m_Function = Function;
    }

    /**
     * @see m_SequenceNumber
     *
     * @return The requested value
     */
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    /**
     * @see m_SequenceNumber
     *
     * @param SequenceNumber The value to set
     */
    public void setSequenceNumber(Long SequenceNumber) {
        m_SequenceNumber = SequenceNumber;
    }

    /**
     * @see m_TransactionData
     *
     * @return The requested value
     */
    public TransactionData getTransactionData() {
        return m_TransactionData;
    }

    /**
     * @see m_TransactionData
     *
     * @param TransactionData The value to set
     */
    public void setTransactionData(TransactionData TransactionData) {
        m_TransactionData = TransactionData;
    }

    /**
     * @see m_Amount
     *
     * @return The requested value
     */
    public Amount getAmount() {
        return m_Amount;
    }

    /**
     * @see m_Amount
     *
     * @param Amount The value to set
     */
    public void setAmount(Amount Amount) {
        m_Amount = Amount;
    }

    /**
     * @see m_MerchantOptionList
     *
     * @return The requested value
     */
    public MerchantOptionList getMerchantOptionList() {
        return m_MerchantOptionList;
    }

    /**
     * @see m_MerchantOptionList
     *
     * @param MerchantOptionList The value to set
     */
    public void setMerchantOptionList(MerchantOptionList MerchantOptionList) {
        m_MerchantOptionList = MerchantOptionList;
    }

    /**
     * @see m_AccessibilityOptionList
     *
     * @return The requested value
     */
    public AccessibilityOptionList getAccessibilityOptionList() {
        return m_AccessibilityOptionList;
    }

    /**
     * @see m_AccessibilityOptionList
     *
     * @param AccessibilityOptionList The value to set
     */
    public void setAccessibilityOptionList(AccessibilityOptionList AccessibilityOptionList) {
        m_AccessibilityOptionList = AccessibilityOptionList;
    }

    /**
     * @see m_Language
     *
     * @return The requested value
     */
    public String getLanguage() {
        return m_Language;
    }

    /**
     * @see m_Language
     *
     * @param Language The value to set
     */
    public void setLanguage(String Language) {
        m_Language = Language;
    }


    /**
     * Return complex content as XML node
     *
     * @return The XML node stored in the object
     */
    @Override
    public XmlNode toXmlNode() {
        // Mandatory fields (SequenceNumber, Amount) are not checked here; a null value is simply
        // left out of the output, so callers must set them before sending.
        XmlNode node = new XmlNode("sixml:Request");
        // The namespace declaration is always written so the "sixml:" prefixes on the root and
        // children resolve in the generated document.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if(m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if(m_Function != null) {
            xmlSetAttribute(node, "Function", m_Function);
        }
        // Range 0..4294967295 is not enforced; any Long value set through the setter is written as
        // its decimal string.
        if(m_SequenceNumber != null) {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }
        // Children are appended in this fixed order (TransactionData, Amount, MerchantOptionList,
        // AccessibilityOptionList, Language); keep it if the receiving schema expects an ordered
        // sequence.
        if(m_TransactionData != null) {
            xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
        }
        if(m_Amount != null) {
            xmlAddChild(node, "sixml:Amount", m_Amount);
        }
        if(m_MerchantOptionList != null) {
            xmlAddChild(node, "sixml:MerchantOptionList", m_MerchantOptionList);
        }
        if(m_AccessibilityOptionList != null) {
            xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
        }
        if(m_Language != null) {
            xmlAddChild(node, "sixml:Language", m_Language);
        }

        return node;
    }

    /**
     * Factory class for Request_PurchaseReservation.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        /**
         * Create a new Request_PurchaseReservation object.
         *
         * @param node The XML data used to initialize the data.
         *
         * @return A new Request_PurchaseReservation with the given content
         */
        @Override
        public com.velneria.timapi.protocol.SixmlMessage createMessage(XmlNode node) {
            // Builds the message through the XML constructor, so the resulting object holds only
            // what the node contains, without the default function values.
            return new Request_PurchaseReservation(node);
        }
    }

}
