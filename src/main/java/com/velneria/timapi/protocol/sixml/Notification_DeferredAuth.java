/*
 * Models the financial-transaction notification for a deferred authorisation. It carries
 * transaction information, three kinds of amount, a plain-text disclaimer, card, print and
 * customer data, and every one of these is optional. Instances come from the preset no-argument
 * constructor, a deep copy, or the Factory, which parses an XmlNode. toXmlNode writes the fields
 * back as a sixml:Notification element and skips the null ones. Nested blocks are converted by
 * their own node constructors, and the node itself is produced by their own serialisation through
 * xmlAddChild, so this class only maps element names to fields.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_DeferredAuth extends SixmlMessage {

    private String m_FunctionGroup = null;
    /**
     * Overrides the base getter, so the value read from the node or set here is what generic
     * message handling sees.
     */
    @Override public String getFunctionGroup() { return m_FunctionGroup; }
    public void setFunctionGroup(String param) { m_FunctionGroup = param; }

    private String m_Function = null;
    @Override public String getFunction() { return m_Function; }
    public void setFunction(String param) { m_Function = param; }


    private TransactionInformation m_TransactionInformation = null;
    public TransactionInformation getTransactionInformation() { return m_TransactionInformation; }
    public void setTransactionInformation(TransactionInformation param) { m_TransactionInformation = param; }

    private Amount m_Amount = null;
    public Amount getAmount() { return m_Amount; }
    public void setAmount(Amount param) { m_Amount = param; }

    private AmountDue m_AmountDue = null;
    public AmountDue getAmountDue() { return m_AmountDue; }
    public void setAmountDue(AmountDue param) { m_AmountDue = param; }

    private AmountSaldo m_AmountSaldo = null;
    public AmountSaldo getAmountSaldo() { return m_AmountSaldo; }
    public void setAmountSaldo(AmountSaldo param) { m_AmountSaldo = param; }

    /**
     * The only payload field held as a plain string rather than a typed block.
     */
    private String m_Disclaimer = null;
    public String getDisclaimer() { return m_Disclaimer; }
    public void setDisclaimer(String param) { m_Disclaimer = param; }

    private CardData m_CardData = null;
    public CardData getCardData() { return m_CardData; }
    public void setCardData(CardData param) { m_CardData = param; }

    private PrintData m_PrintData = null;
    public PrintData getPrintData() { return m_PrintData; }
    public void setPrintData(PrintData param) { m_PrintData = param; }

    private CustomerData m_CustomerData = null;
    public CustomerData getCustomerData() { return m_CustomerData; }
    public void setCustomerData(CustomerData param) { m_CustomerData = param; }


    /**
     * Lets code that works with factories build this message from a node without naming the class.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        public SixmlMessage createMessage(XmlNode node) {
            return new Notification_DeferredAuth(node);
        }
    }

    /**
     * Presets the identifiers, so a freshly built instance serialises as a DeferredAuth
     * notification in the FinTransaction group without further setup.
     */
    public Notification_DeferredAuth()
    {
        setFunctionGroup("FinTransaction");
        setFunction("DeferredAuth");
    }

    /**
     * Each typed block is copied through its own copy constructor, so changing the copy's nested
     * objects leaves the source untouched. A null source field stays null instead of failing, and
     * the disclaimer string is shared because strings are immutable.
     */
    public Notification_DeferredAuth(Notification_DeferredAuth other)
    {
        super(other);
        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_TransactionInformation = other.m_TransactionInformation != null ? new TransactionInformation(other.m_TransactionInformation) : null;
        m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
        m_AmountDue = other.m_AmountDue != null ? new AmountDue(other.m_AmountDue) : null;
        m_AmountSaldo = other.m_AmountSaldo != null ? new AmountSaldo(other.m_AmountSaldo) : null;
        m_Disclaimer = other.m_Disclaimer;
        m_CardData = other.m_CardData != null ? new CardData(other.m_CardData) : null;
        m_PrintData = other.m_PrintData != null ? new PrintData(other.m_PrintData) : null;
        m_CustomerData = other.m_CustomerData != null ? new CustomerData(other.m_CustomerData) : null;
    }

    /**
     * Each child is looked up by its sixml-prefixed name and passed to the matching type's node
     * constructor, and missing ones stay null. No defaults are applied, so a node without the
     * FunctionGroup or Function attribute leaves that field null. Unrecognised children are
     * dropped.
     */
    public Notification_DeferredAuth(XmlNode node)
    {
        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        
            if (xmlHasChild(node, "sixml:TransactionInformation"))
                m_TransactionInformation = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
            if (xmlHasChild(node, "sixml:Amount"))
                m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
            if (xmlHasChild(node, "sixml:AmountDue"))
                m_AmountDue = new AmountDue(xmlGetChild(node, "sixml:AmountDue"));
            if (xmlHasChild(node, "sixml:AmountSaldo"))
                m_AmountSaldo = new AmountSaldo(xmlGetChild(node, "sixml:AmountSaldo"));
        // Taken as the child's text content instead of being parsed into a typed block.
        if (xmlHasChild(node, "sixml:Disclaimer"))
                m_Disclaimer = xmlGetChild(node, "sixml:Disclaimer").getTextContent();
            if (xmlHasChild(node, "sixml:CardData"))
                m_CardData = new CardData(xmlGetChild(node, "sixml:CardData"));
            if (xmlHasChild(node, "sixml:PrintData"))
                m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
            if (xmlHasChild(node, "sixml:CustomerData"))
                m_CustomerData = new CustomerData(xmlGetChild(node, "sixml:CustomerData"));

    }

    /**
     * Always produces a sixml:Notification element that declares the sixml prefix. Children follow
     * this fixed order, so parsing a node and writing it again can reorder its children.
     */
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:Notification");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null)
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(node, "Function", m_Function);

        if (m_TransactionInformation != null)
            xmlAddChild(node, "sixml:TransactionInformation", m_TransactionInformation);
        if (m_Amount != null)
            xmlAddChild(node, "sixml:Amount", m_Amount);
        if (m_AmountDue != null)
            xmlAddChild(node, "sixml:AmountDue", m_AmountDue);
        if (m_AmountSaldo != null)
            xmlAddChild(node, "sixml:AmountSaldo", m_AmountSaldo);
        // Passed as a string, which matches how the constructor reads it back as text.
        if (m_Disclaimer != null)
            xmlAddChild(node, "sixml:Disclaimer", m_Disclaimer);
        if (m_CardData != null)
            xmlAddChild(node, "sixml:CardData", m_CardData);
        if (m_PrintData != null)
            xmlAddChild(node, "sixml:PrintData", m_PrintData);
        if (m_CustomerData != null)
            xmlAddChild(node, "sixml:CustomerData", m_CustomerData);


        return node;
    }

}
