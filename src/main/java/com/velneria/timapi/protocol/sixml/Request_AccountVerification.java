/*
 * Models the account-verification request, a sixml:Request element whose FunctionGroup and
 * Function attributes name the command. It also has an optional sequence number and three optional
 * nested containers for transaction data, customer data and accessibility options. An instance
 * from the default constructor is already labelled NonFinTransaction/AccountVerification, while
 * one built from XML takes those labels only from the node's attributes. The copy constructor
 * clones the nested containers, and toXmlNode writes the attributes first, then the present
 * children in a fixed order. The nested Factory builds an instance from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_AccountVerification extends SixmlMessage
{
    private String m_FunctionGroup;         /*identification of the command group.  */
    private String m_Function;              /*identification of the command.  */
    private Long m_SequenceNumber;
    private TransactionData m_TransactionData;
    private CustomerData m_CustomerData;    /*optional.  */
    private AccessibilityOptionList m_AccessibilityOptionList;   /*optional.  */

    /* Default constructor */
    public Request_AccountVerification()
    {
        super();
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_TransactionData = null;
        m_CustomerData = null;
        m_AccessibilityOptionList = null;
        // Presets the command identity, so a new request serializes with
        // FunctionGroup="NonFinTransaction" and Function="AccountVerification" without further
        // setup. The setters can still overwrite both values.
        setFunctionGroup("NonFinTransaction");
        setFunction("AccountVerification");
    }

    /* Copy constructor - performs a deep copy */
    public Request_AccountVerification(Request_AccountVerification that) {
        super(that);
        // All fields are cleared and then assigned from the source. The strings and the Long are
        // immutable and shared, while each non-null nested container is rebuilt through its own
        // copy constructor, so the copy holds its own container objects.
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_TransactionData = null;
        m_CustomerData = null;
        m_AccessibilityOptionList = null;
        m_FunctionGroup = that.m_FunctionGroup;
        m_Function = that.m_Function;
        m_SequenceNumber = that.m_SequenceNumber;
        m_TransactionData = that.m_TransactionData != null ? new TransactionData(that.m_TransactionData) : null;
        m_CustomerData = that.m_CustomerData != null ? new CustomerData(that.m_CustomerData) : null;
        m_AccessibilityOptionList = that.m_AccessibilityOptionList != null ? new AccessibilityOptionList(that.m_AccessibilityOptionList) : null;
    }

    /* Constructor for reading from its XML node */
    public Request_AccountVerification(XmlNode xmlDocSubNode)
    {
        super();
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_TransactionData = null;
        m_CustomerData = null;
        m_AccessibilityOptionList = null;
        // No defaults apply here: if the node lacks FunctionGroup or Function, the field stays
        // null and is also left out on output.
        if (xmlHasAttribute(xmlDocSubNode, "FunctionGroup")) m_FunctionGroup = xmlGetAttribute(xmlDocSubNode, "FunctionGroup");
        if (xmlHasAttribute(xmlDocSubNode, "Function")) m_Function = xmlGetAttribute(xmlDocSubNode, "Function");
        // Empty text reads as 0, "12" gives 12, and non-numeric text throws NumberFormatException.
        if (xmlHasAttribute(xmlDocSubNode, "SequenceNumber")) m_SequenceNumber = (xmlGetAttribute(xmlDocSubNode, "SequenceNumber").isEmpty()) ? (long)0 : Long.parseLong(xmlGetAttribute(xmlDocSubNode, "SequenceNumber"));
        // Each optional child is parsed only when present, so an absent child leaves its field
        // null instead of an empty container.
        if (xmlHasChild(xmlDocSubNode, "sixml:TransactionData")) m_TransactionData = new TransactionData(xmlGetChild(xmlDocSubNode, "sixml:TransactionData"));
        if (xmlHasChild(xmlDocSubNode, "sixml:CustomerData")) m_CustomerData = new CustomerData(xmlGetChild(xmlDocSubNode, "sixml:CustomerData"));
        if (xmlHasChild(xmlDocSubNode, "sixml:AccessibilityOptionList")) m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(xmlDocSubNode, "sixml:AccessibilityOptionList"));
    }

    @Override
    public String getFunctionGroup()
    {
        return m_FunctionGroup;
    }
    public void setFunctionGroup(String value)
    {
        m_FunctionGroup = value;
    }

    @Override
    public String getFunction()
    {
        return m_Function;
    }
    public void setFunction(String value)
    {
        m_Function = value;
    }

    @Override
    public Long getSequenceNumber()
    {
        return m_SequenceNumber;
    }
    public void setSequenceNumber(Long value)
    {
        m_SequenceNumber = value;
    }

    public TransactionData getTransactionData()
    {
        return m_TransactionData;
    }
    public void setTransactionData(TransactionData value)
    {
        m_TransactionData = value;
    }

    public CustomerData getCustomerData()
    {
        return m_CustomerData;
    }
    public void setCustomerData(CustomerData value)
    {
        m_CustomerData = value;
    }

    public AccessibilityOptionList getAccessibilityOptionList()
    {
        return m_AccessibilityOptionList;
    }
    public void setAccessibilityOptionList(AccessibilityOptionList value)
    {
        m_AccessibilityOptionList = value;
    }

    @Override
    public XmlNode toXmlNode()
    {
        XmlNode xmlNode = new XmlNode("sixml:Request");
        xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null) xmlSetAttribute(xmlNode, "Function", m_Function);
        if (m_SequenceNumber != null) xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
        // Children follow the attributes in the order transaction data, customer data, then
        // accessibility options, and null ones are skipped.
        if (m_TransactionData != null) xmlAddChild(xmlNode, "sixml:TransactionData", m_TransactionData);
        if (m_CustomerData != null) xmlAddChild(xmlNode, "sixml:CustomerData", m_CustomerData);
        if (m_AccessibilityOptionList != null) xmlAddChild(xmlNode, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
        return xmlNode;
    }

    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode node)
        {
            // Delegates to the XML constructor, so the message's labels come from the node and not
            // from the defaults.
            return new Request_AccountVerification(node);
        }
    }
}
