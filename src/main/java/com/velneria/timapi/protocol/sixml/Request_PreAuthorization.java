/*
 * Represents a FinTransaction pre-authorization request. Besides the usual header attributes, it
 * holds a user id, an amount, a basket, merchant and accessibility option lists, customer and
 * transaction data, a language and a retain-card flag, each stored as a child element. It can be
 * built with defaults, copied, or parsed from an XmlNode, in which case each nested type builds
 * itself from its own child element. toXmlNode reverses this, adding attributes and children only
 * for non-null fields and in a fixed order. Factory hands the XML constructor to generic parsing
 * code.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_PreAuthorization extends SixmlMessage {
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    /**
     * Each field from here on is optional. Null means the value is absent from both the parsed
     * input and the written output.
     */
    private Long m_UsrId = null;
    private Amount m_Amount = null;
    private Basket m_Basket = null;
    private MerchantOptionList m_MerchantOptionList = null;
    private AccessibilityOptionList m_AccessibilityOptionList = null;
    private CustomerData m_CustomerData = null;
    private TransactionData m_TransactionData = null;
    private String m_Language = null;
    private Boolean m_RetainCardFlag = null;

    /**
     * Only the function group and function are preset. The amount and every other payload field
     * must be set before the request carries them.
     */
    public Request_PreAuthorization()
    {
        setFunctionGroup("FinTransaction");
        setFunction("PreAuthorization");
    }

    /**
     * String, Long and Boolean fields are shared because they are immutable. Each non-null nested
     * object is rebuilt through its own copy constructor, so the copy holds new nested instances
     * rather than the source's. Null nested fields stay null.
     */
    public Request_PreAuthorization(Request_PreAuthorization _PreAuthorization)
    {
        super(_PreAuthorization);
        m_FunctionGroup = _PreAuthorization.m_FunctionGroup;
        m_Function = _PreAuthorization.m_Function;
        m_SequenceNumber = _PreAuthorization.m_SequenceNumber;
        m_UsrId = _PreAuthorization.m_UsrId;
        m_Amount = (_PreAuthorization.m_Amount != null ? new Amount(_PreAuthorization.m_Amount) : null);
        m_Basket = (_PreAuthorization.m_Basket != null ? new Basket(_PreAuthorization.m_Basket) : null);
        m_MerchantOptionList = (_PreAuthorization.m_MerchantOptionList != null ? new MerchantOptionList(_PreAuthorization.m_MerchantOptionList) : null);
        m_AccessibilityOptionList = (_PreAuthorization.m_AccessibilityOptionList != null ? new AccessibilityOptionList(_PreAuthorization.m_AccessibilityOptionList) : null);
        m_CustomerData = (_PreAuthorization.m_CustomerData != null ? new CustomerData(_PreAuthorization.m_CustomerData) : null);
        m_TransactionData = (_PreAuthorization.m_TransactionData != null ? new TransactionData(_PreAuthorization.m_TransactionData) : null);
        m_Language = _PreAuthorization.m_Language;
        m_RetainCardFlag = _PreAuthorization.m_RetainCardFlag;
    }

    /**
     * Each child is fetched by its element name. A missing child leaves its field null, and no
     * defaults are applied.
     */
    public Request_PreAuthorization(XmlNode _node)
    {
        if (xmlHasAttribute(_node, "FunctionGroup"))
        {
            m_FunctionGroup = xmlGetAttribute(_node, "FunctionGroup");
        }

        if (xmlHasAttribute(_node, "Function"))
        {
            m_Function = xmlGetAttribute(_node, "Function");
        }

        if (xmlHasAttribute(_node, "SequenceNumber"))
        {
            m_SequenceNumber = (xmlGetAttribute(_node, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(_node, "SequenceNumber")));
        }

        if (xmlHasChild(_node, "sixml:UsrId"))
        {
            // Follows the same rule as the sequence number: empty text becomes user id 0, and
            // non-numeric text throws NumberFormatException.
            m_UsrId = xmlGetChild(_node, "sixml:UsrId").getTextContent().isEmpty() ? 0 : Long.parseLong(xmlGetChild(_node, "sixml:UsrId").getTextContent());
        }

        if (xmlHasChild(_node, "sixml:Amount"))
        {
            // Amount is built directly from its child element, so the rules for reading that
            // element sit in Amount rather than here.
            m_Amount = new Amount(xmlGetChild(_node, "sixml:Amount"));
        }

        if (xmlHasChild(_node, "sixml:Basket"))
        {
            m_Basket = new Basket(xmlGetChild(_node, "sixml:Basket"));
        }

        if (xmlHasChild(_node, "sixml:MerchantOptionList"))
        {
            m_MerchantOptionList = new MerchantOptionList(xmlGetChild(_node, "sixml:MerchantOptionList"));
        }

        if (xmlHasChild(_node, "sixml:AccessibilityOptionList"))
        {
            m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(_node, "sixml:AccessibilityOptionList"));
        }

        if (xmlHasChild(_node, "sixml:CustomerData"))
        {
            m_CustomerData = new CustomerData(xmlGetChild(_node, "sixml:CustomerData"));
        }

        if (xmlHasChild(_node, "sixml:TransactionData"))
        {
            m_TransactionData = new TransactionData(xmlGetChild(_node, "sixml:TransactionData"));
        }

        if (xmlHasChild(_node, "sixml:Language"))
        {
            // The language is taken as the child's text, with no checks here.
            m_Language = xmlGetChild(_node, "sixml:Language").getTextContent();
        }

        if (xmlHasChild(_node, "sixml:RetainCardFlag"))
        {
            // Only "1" gives true; any other text, including "true", gives false.
            m_RetainCardFlag = (xmlGetChild(_node, "sixml:RetainCardFlag").getTextContent().equals("1"));
        }
    }

    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String m_FunctionGroup) {
        this.m_FunctionGroup = m_FunctionGroup;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String m_Function) {
        this.m_Function = m_Function;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long m_SequenceNumber) {
        this.m_SequenceNumber = m_SequenceNumber;
    }

    public Long getUsrId() {
        return m_UsrId;
    }

    public void setUsrId(Long m_UsrId) {
        this.m_UsrId = m_UsrId;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    /**
     * Stores the given reference as it is. Unlike the copy constructor, this makes no copy, so the
     * caller and this request hold the same object.
     */
    public void setAmount(Amount m_Amount) {
        this.m_Amount = m_Amount;
    }

    public Basket getBasket() {
        return m_Basket;
    }

    public void setBasket(Basket m_Basket) {
        this.m_Basket = m_Basket;
    }

    public MerchantOptionList getMerchantOptionList() {
        return m_MerchantOptionList;
    }

    public void setMerchantOptionList(MerchantOptionList m_MerchantOptionList) {
        this.m_MerchantOptionList = m_MerchantOptionList;
    }

    public AccessibilityOptionList getAccessibilityOptionList() {
        return m_AccessibilityOptionList;
    }

    public void setAccessibilityOptionList(AccessibilityOptionList m_AccessibilityOptionList) {
        this.m_AccessibilityOptionList = m_AccessibilityOptionList;
    }

    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    public void setCustomerData(CustomerData m_CustomerData) {
        this.m_CustomerData = m_CustomerData;
    }

    public TransactionData getTransactionData() {
        return m_TransactionData;
    }

    public void setTransactionData(TransactionData m_TransactionData) {
        this.m_TransactionData = m_TransactionData;
    }

    public String getLanguage() {
        return m_Language;
    }

    public void setLanguage(String m_Language) {
        this.m_Language = m_Language;
    }

    public Boolean getRetainCardFlag() {
        return m_RetainCardFlag;
    }

    public void setRetainCardFlag(Boolean m_RetainCardFlag) {
        this.m_RetainCardFlag = m_RetainCardFlag;
    }

    @Override
    public XmlNode toXmlNode()
    {
        XmlNode node;
        node = new XmlNode("sixml:Request");

        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null)
        {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }

        if (m_Function != null)
        {
            xmlSetAttribute(node, "Function", m_Function);
        }

        if (m_SequenceNumber != null)
        {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }

        // Children are appended in the order of these checks, from UsrId through RetainCardFlag,
        // whatever order they were parsed in.
        if (m_UsrId != null)
        {
            xmlAddChild(node, "sixml:UsrId", m_UsrId.toString());
        }

        if (m_Amount != null)
        {
            // Passes the nested object itself and leaves its conversion to XML to the xmlAddChild
            // overload that accepts it.
            xmlAddChild(node, "sixml:Amount", m_Amount);
        }

        if (m_Basket != null)
        {
            xmlAddChild(node, "sixml:Basket", m_Basket);
        }

        if (m_MerchantOptionList != null)
        {
            xmlAddChild(node, "sixml:MerchantOptionList", m_MerchantOptionList);
        }

        if (m_AccessibilityOptionList != null)
        {
            xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
        }

        if (m_CustomerData != null)
        {
            xmlAddChild(node, "sixml:CustomerData", m_CustomerData);
        }

        if (m_TransactionData != null)
        {
            xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
        }

        if (m_Language != null)
        {
            xmlAddChild(node, "sixml:Language", m_Language);
        }

        if (m_RetainCardFlag != null)
        {
            // Emits "1" or "0", matching what the XML constructor treats as true or false.
            xmlAddChild(node, "sixml:RetainCardFlag", m_RetainCardFlag ? "1" : "0");
        }

        return node;
    }

    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode _source)
        {
            return new Request_PreAuthorization(_source);
        }
    }
}
