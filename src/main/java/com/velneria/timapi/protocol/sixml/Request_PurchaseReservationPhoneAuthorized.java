package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

/**
 * <p>
 * Data type for XML element request.
 */
public class Request_PurchaseReservationPhoneAuthorized extends SixmlMessage {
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
    public Request_PurchaseReservationPhoneAuthorized() {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_TransactionData = null;
        m_Amount = null;
        m_MerchantOptionList = null;
        m_AccessibilityOptionList = null;
        m_Language = null;
        
        // Function is preset to "PurchaseReservationPhoneAuthorized" under group "FinTransaction";
        // this is the only place that tells this request apart from the plain purchase
        // reservation, since the fields and XML layout are otherwise identical.
        setFunctionGroup("FinTransaction");
        setFunction("PurchaseReservationPhoneAuthorized");
    }

    /**
     * Copy constructor. Copy the content of all members from rhs.
     *
     * @param rhs The object to copy from
     */
    public Request_PurchaseReservationPhoneAuthorized(Request_PurchaseReservationPhoneAuthorized rhs) {
        // Nested objects get fresh copies via their copy constructors, so editing the copy never
        // alters rhs; immutable strings and the Long are shared.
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
    public Request_PurchaseReservationPhoneAuthorized(XmlNode node) {
        // No defaults are applied on parse: if the XML omits FunctionGroup or Function they remain
        // null and are left out again when serialized.
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_TransactionData = null;
        m_Amount = null;
        m_MerchantOptionList = null;
        m_AccessibilityOptionList = null;
        m_Language = null;

        // Presence checks keep absent fields null, which toXmlNode reads as "omit", so parsing and
        // re-serializing preserves which fields were present.
        if(xmlHasAttribute(node, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }

        if(xmlHasAttribute(node, "Function")) {
            m_Function = xmlGetAttribute(node, "Function");
        }

        if(xmlHasAttribute(node, "SequenceNumber")) {
            // An empty attribute yields 0 instead of null; a non-numeric one throws
            // NumberFormatException from Long.parseLong and aborts construction. Long holds the
            // full unsignedInt range up to 4294967295.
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
            // Language comes from child element text rather than an attribute, mirroring how
            // toXmlNode writes it.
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
        // Mandatory SequenceNumber and Amount are not validated; when null they are silently
        // omitted, so callers must fill them before sending.
        XmlNode node = new XmlNode("sixml:Request");
        // Always declares the namespace so the "sixml:" prefixes used on the root and child
        // elements resolve.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if(m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if(m_Function != null) {
            xmlSetAttribute(node, "Function", m_Function);
        }
        // Values outside 0..4294967295 are not rejected; the Long is written as its decimal
        // string.
        if(m_SequenceNumber != null) {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }
        // Children are emitted in fixed order TransactionData, Amount, MerchantOptionList,
        // AccessibilityOptionList, Language; preserve it if the receiver validates element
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
     * Factory class for Request_PurchaseReservationPhoneAuthorized.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        /**
         * Create a new Request_PurchaseReservationPhoneAuthorized object.
         *
         * @param node The XML data used to initialize the data.
         *
         * @return A new Request_PurchaseReservationPhoneAuthorized with the given content
         */
        @Override
        public com.velneria.timapi.protocol.SixmlMessage createMessage(XmlNode node) {
            // Uses the XML constructor, so the message carries only what the node supplies, not
            // the default function values.
            return new Request_PurchaseReservationPhoneAuthorized(node);
        }
    }

}
