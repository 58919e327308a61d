package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

/**
 * The SIX Credit request.
 */
public class Request_Credit extends SixmlMessage {

    /**
     * All fields stay null until set or parsed, and toXmlNode writes only the non-null ones, so a
     * field left null is left out of the XML entirely.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_UsrId = null;
    private Amount m_Amount = null;
    private TransactionData m_TransactionData = null;
    private MerchantOptionList m_MerchantOptionList = null;
    private AccessibilityOptionList m_AccessibilityOptionList = null;
    private CustomerData m_CustomerData = null;
    private String m_Language = null;
    private Basket m_Basket = null;

    /**
     * Default constructor, creates a new FunctionGroup=FinTransaction
     * Function=Credit request.
     */
    public Request_Credit() {

        // set the function name
        setFunctionGroup("FinTransaction");
        // The no-argument constructor sets these two values, while the XML constructor takes them
        // only from attributes, so a parsed node without them keeps both null.
        setFunction("Credit");
    }

    /**
     * Creates a deep copy of the passed instance.
     *
     * @param copy Object to copy
     */
    public Request_Credit(final Request_Credit copy) {
        // The superclass copies its own state first; the fields below are then copied one by one.
        super(copy);

        m_FunctionGroup = copy.m_FunctionGroup;
        m_Function = copy.m_Function;
        // Strings and Longs are immutable, so sharing the references still gives an independent
        // copy.
        m_SequenceNumber = copy.m_SequenceNumber;
        m_UsrId = copy.m_UsrId;
        // Nested objects are mutable and get copied through their own copy constructors so that
        // changes to the copy never reach the original; null stays null.
        m_Amount = copy.m_Amount != null ? new Amount(copy.m_Amount) : null;
        m_TransactionData = copy.m_TransactionData != null ? new TransactionData(copy.m_TransactionData) : null;
        m_MerchantOptionList = copy.m_MerchantOptionList != null ? new MerchantOptionList(copy.m_MerchantOptionList) : null;
        m_AccessibilityOptionList = copy.m_AccessibilityOptionList != null ? new AccessibilityOptionList(copy.m_AccessibilityOptionList) : null;
        m_CustomerData = copy.m_CustomerData != null ? new CustomerData(copy.m_CustomerData) : null;
        m_Language = copy.m_Language;
        m_Basket = copy.m_Basket != null ? new Basket(copy.m_Basket) : null;
    }

    /**
     * Create new instance based on the passed XML node.
     *
     * @param xmlNode SIXML document node
     */
    public Request_Credit(final XmlNode xmlNode) {

        // get the function name
        if (xmlHasAttribute(xmlNode, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
        }

        if (xmlHasAttribute(xmlNode, "Function")) {
            m_Function = xmlGetAttribute(xmlNode, "Function");
        }

        if (xmlHasAttribute(xmlNode, "SequenceNumber")) {
            // An empty attribute reads as 0 rather than null, so an empty value comes back as "0"
            // when the message is written again. Non-numeric text makes Long.parseLong throw
            // NumberFormatException.
            m_SequenceNumber = (xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")));
        }

        if (xmlHasChild(xmlNode, "sixml:UsrId")) {
            // The same empty-to-0 rule applies to the UsrId child text; text that is not a number
            // throws NumberFormatException.
            m_UsrId = (xmlGetChild(xmlNode, "sixml:UsrId").getTextContent().isEmpty() ? 0 : Long.parseLong(xmlGetChild(xmlNode, "sixml:UsrId").getTextContent()));
        }
        if (xmlHasChild(xmlNode, "sixml:Amount")) {
            // Each child element is handed to its own type's XML constructor, and any absent child
            // leaves its field null.
            m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));
        }
        if (xmlHasChild(xmlNode, "sixml:TransactionData")) {
            m_TransactionData = new TransactionData(xmlGetChild(xmlNode, "sixml:TransactionData"));
        }
        if (xmlHasChild(xmlNode, "sixml:MerchantOptionList")) {
            m_MerchantOptionList = new MerchantOptionList(xmlGetChild(xmlNode, "sixml:MerchantOptionList"));
        }
        if (xmlHasChild(xmlNode, "sixml:AccessibilityOptionList")) {
            m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(xmlNode, "sixml:AccessibilityOptionList"));
        }
        if (xmlHasChild(xmlNode, "sixml:CustomerData")) {
            m_CustomerData = new CustomerData(xmlGetChild(xmlNode, "sixml:CustomerData"));
        }
        if (xmlHasChild(xmlNode, "sixml:Language")) {
            // Language keeps the raw text content, so an empty element gives an empty string, not
            // null.
            m_Language = xmlGetChild(xmlNode, "sixml:Language").getTextContent();
        }
        if (xmlHasChild(xmlNode, "sixml:Basket")) {
            m_Basket = new Basket(xmlGetChild(xmlNode, "sixml:Basket"));
        }
    }

    /**
     * The optional function group of this request.
     *
     * @return Function group
     */
    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    /**
     * The optional function group of this request.
     *
     * @param value Function group
     */
    public void setFunctionGroup(final String value) {
        m_FunctionGroup = value;
    }

    /**
     * The name of the encapsulated function.
     *
     * @return Function name
     */
    @Override
    public String getFunction() {
        return m_Function;
    }

    /**
     * The name of the encapsulated function.
     *
     * @param value Function name
     */
    public void setFunction(final String value) {
        m_Function = value;
    }

    /**
     * The optional sequence number of this request.
     *
     * @return Sequence number
     */
    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    /**
     * The optional sequence number of this request.
     *
     * @param value Sequence number
     */
    public void setSequenceNumber(final Long value) {
        m_SequenceNumber = value;
    }

    /**
     * Terminal user ID.
     *
     * @return Terminal user ID
     */
    public Long getUsrId() {
        return m_UsrId;
    }

    /**
     * Terminal user ID.
     *
     * @param value Terminal user ID
     */
    public void setUsrId(final Long value) {
        m_UsrId = value;
    }

    /**
     * Amount, currency and DCC information.
     *
     * @return Amount information
     */
    public Amount getAmount() {
        return m_Amount;
    }

    /**
     * Amount, currency and DCC information.
     *
     * @param value Amount information
     */
    public void setAmount(final Amount value) {
        m_Amount = value;
    }

    /**
     * Transaction specific details.
     *
     * @return Transaction Data
     */
    public TransactionData getTransactionData() {
        return m_TransactionData;
    }

    /**
     * Transaction specific details.
     *
     * @param value Transaction Data
     */
    public void setTransactionData(final TransactionData value) {
        m_TransactionData = value;
    }

    /**
     * Merchant options.
     *
     * @return Merchant options
     */
    public MerchantOptionList getMerchantOptionList() {
        return m_MerchantOptionList;
    }

    /**
     * Merchant options.
     *
     * @param value Merchant options
     */
    public void setMerchantOptionList(final MerchantOptionList value) {
        m_MerchantOptionList = value;
    }

    /**
     * Accessibility options.
     *
     * @return Accessibility options
     */
    public AccessibilityOptionList getAccessibilityOptionList() {
        return m_AccessibilityOptionList;
    }

    /**
     * Accessibility options.
     *
     * @param value Accessibility options
     */
    public void setAccessibilityOptionList(final AccessibilityOptionList value) {
        m_AccessibilityOptionList = value;
    }

    /**
     * Customer data.
     *
     * @return Customer data
     */
    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    /**
     * Customer data.
     *
     * @param value Customer data
     */
    public void setCustomerData(final CustomerData value) {
        m_CustomerData = value;
    }

    /**
     * Language.
     *
     * @return Language
     */
    public String getLanguage() {
        return m_Language;
    }

    /**
     * Language.
     *
     * @param value Language
     */
    public void setLanguage(final String value) {
        m_Language = value;
    }

    /**
     * Basket.
     *
     * @return Basket
     */
    public Basket getBasket() {
        return m_Basket;
    }

    /**
     * Basket.
     *
     * @param value Basket
     */
    public void setBasket(final Basket value) {
        m_Basket = value;
    }

    /**
     * Create a XML document for this request.
     *
     * @return Request XML node
     */
    @Override
    public XmlNode toXmlNode() {
        final XmlNode xmlRequest = new XmlNode("sixml:Request");
        // The namespace declaration goes on every request so that the "sixml:" prefix on the
        // element and child names resolves.
        xmlSetAttribute(xmlRequest, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) {
            xmlSetAttribute(xmlRequest, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null) {
            xmlSetAttribute(xmlRequest, "Function", m_Function);
        }
        if (m_SequenceNumber != null) {
            xmlSetAttribute(xmlRequest, "SequenceNumber", m_SequenceNumber.toString());
        }
        // Children are added in this fixed order, which is the same order the XML constructor
        // reads them. Keep the two in step when adding fields.
        if (m_UsrId != null) {
            xmlAddChild(xmlRequest, "sixml:UsrId", m_UsrId.toString());
        }
        if (m_Amount != null) {
            xmlAddChild(xmlRequest, "sixml:Amount", m_Amount);
        }
        if (m_TransactionData != null) {
            xmlAddChild(xmlRequest, "sixml:TransactionData", m_TransactionData);
        }
        if (m_MerchantOptionList != null) {
            xmlAddChild(xmlRequest, "sixml:MerchantOptionList", m_MerchantOptionList);
        }
        if (m_AccessibilityOptionList != null) {
            xmlAddChild(xmlRequest, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
        }
        if (m_CustomerData != null) {
            xmlAddChild(xmlRequest, "sixml:CustomerData", m_CustomerData);
        }
        if (m_Language != null) {
            xmlAddChild(xmlRequest, "sixml:Language", m_Language);
        }
        if (m_Basket != null) {
            xmlAddChild(xmlRequest, "sixml:Basket", m_Basket);
        }
        return xmlRequest;
    }

    /**
     * Factory capable of creating Request_Credit instances.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        /**
         * Create a sub-class of SixmlMessage.
         *
         * @param xmlNode Node from which to create the message
         * @return Created SixmlMessage instance
         */
        @Override
        public SixmlMessage createMessage(final XmlNode xmlNode) {
            // The factory builds the message only through the XML constructor, so parsed messages
            // follow the null and empty rules of that constructor.
            return new Request_Credit(xmlNode);
        }
    }
}
