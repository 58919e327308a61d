/*
 * Models a balance-inquiry request and converts it to and from an XmlNode tree. A request is built
 * in code with the no-argument constructor and setters, read from a received node by the XmlNode
 * constructor, or duplicated with the copy constructor. toXmlNode then writes whichever fields are
 * non-null. FunctionGroup, Function and SequenceNumber travel as attributes of the root element,
 * and the other values travel as child elements. The nested Factory lets a caller that holds only
 * a node get the matching message object.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_BalanceInquiry extends SixmlMessage {

	// Instance Variables
	private String m_FunctionGroup;
	private String m_Function;
	/**
	 * Boxed so that null can mean the attribute was absent; toXmlNode writes it only when
	 * non-null.
	 */
	private Long m_SequenceNumber;
	private TransactionData m_TransactionData;
	private CustomerData m_CustomerData;
	private String m_Language;
	private AccessibilityOptionList m_AccessibilityOptionList;

	// Constructors
	public Request_BalanceInquiry() {
    // Initialize Instance Variables
    m_FunctionGroup = null;
    m_Function = null;
    m_SequenceNumber = null;
    m_TransactionData = null;
    m_CustomerData = null;
    m_Language = null;
    m_AccessibilityOptionList = null;

		// Only this constructor presets the two identifying attributes. An instance parsed from
		// XML keeps whatever the node carried, or null if the node carried none.
		setFunctionGroup("NonFinTransaction");
		setFunction("BalanceInquiry");
	}

	/**
	 * The strings and the Long are immutable, so they are shared with the source. Each nested
	 * object is rebuilt through its own copy constructor, so the new request never holds the same
	 * TransactionData, CustomerData or AccessibilityOptionList instance as the source.
	 */
	public Request_BalanceInquiry(Request_BalanceInquiry source) {
		super(source);
		// Initialize Instance Variables
    m_FunctionGroup = null;
    m_Function = null;
    m_SequenceNumber = null;
    m_TransactionData = null;
    m_CustomerData = null;
    m_Language = null;
    m_AccessibilityOptionList = null;

		m_FunctionGroup = (source.m_FunctionGroup);
		m_Function = (source.m_Function);
		m_SequenceNumber = (source.m_SequenceNumber);
		m_TransactionData = (source.m_TransactionData!=null) ? new TransactionData(source.m_TransactionData) : null;
		m_CustomerData = (source.m_CustomerData!=null) ? new CustomerData(source.m_CustomerData) : null;
		m_Language = (source.m_Language);
		m_AccessibilityOptionList = (source.m_AccessibilityOptionList!=null) ? new AccessibilityOptionList(source.m_AccessibilityOptionList) : null;
	}

	/**
	 * Does not run the no-argument constructor, so nothing is preset and every field missing from
	 * the node stays null. An empty SequenceNumber attribute is read as 0, so "" gives 0L and "17"
	 * gives 17L. A non-numeric value such as "abc" makes Long.parseLong throw
	 * NumberFormatException, and no object is created.
	 */
	public Request_BalanceInquiry(XmlNode xmlNode) {
    // Initialize Instance Variables
    m_FunctionGroup = null;
    m_Function = null;
    m_SequenceNumber = null;
    m_TransactionData = null;
    m_CustomerData = null;
    m_Language = null;
    m_AccessibilityOptionList = null;

		// FunctionGroup
		if (xmlHasAttribute(xmlNode, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
		
		// Function
		if (xmlHasAttribute(xmlNode, "Function"))
			m_Function = xmlGetAttribute(xmlNode, "Function");
		
		// SequenceNumber
		if (xmlHasAttribute(xmlNode, "SequenceNumber"))
			        m_SequenceNumber = xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber"));
		
		// TransactionData
		if (xmlHasChild(xmlNode, "sixml:TransactionData"))
			m_TransactionData = new TransactionData(xmlGetChild(xmlNode, "sixml:TransactionData"));
		
		// CustomerData
		if (xmlHasChild(xmlNode, "sixml:CustomerData"))
			m_CustomerData = new CustomerData(xmlGetChild(xmlNode, "sixml:CustomerData"));
		
		// Language
		if (xmlHasChild(xmlNode, "sixml:Language"))
			m_Language = xmlGetChild(xmlNode, "sixml:Language").getTextContent();
		
		// AccessibilityOptionList
		if (xmlHasChild(xmlNode, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(xmlNode, "sixml:AccessibilityOptionList"));
    }

	// Getter and Setter methods
	@Override
	public String getFunctionGroup() { return m_FunctionGroup; }
	public void setFunctionGroup(String value) { m_FunctionGroup = value; }
	@Override
	public String getFunction() { return m_Function; }
	public void setFunction(String value) { m_Function = value; }
	@Override
	public Long getSequenceNumber() { return m_SequenceNumber; }
	public void setSequenceNumber(Long value) { m_SequenceNumber = value; }
	public TransactionData getTransactionData() { return m_TransactionData; }
	public void setTransactionData(TransactionData value) { m_TransactionData = value; }
	public CustomerData getCustomerData() { return m_CustomerData; }
	public void setCustomerData(CustomerData value) { m_CustomerData = value; }
	public String getLanguage() { return m_Language; }
	public void setLanguage(String value) { m_Language = value; }
	public AccessibilityOptionList getAccessibilityOptionList() { return m_AccessibilityOptionList; }
	public void setAccessibilityOptionList(AccessibilityOptionList value) { m_AccessibilityOptionList = value; }

    /**
     * Builds a fresh node on each call and always writes the namespace declaration; every other
     * field is written only when non-null. A request parsed from an empty SequenceNumber writes it
     * back as "0", not as an empty attribute.
     */
    @Override
	public XmlNode toXmlNode() {
        XmlNode xmlNode = new XmlNode("sixml:Request");
        
        // NAMESPACE
        xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");

		// FunctionGroup
		if (m_FunctionGroup != null)
			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);

		// Function
		if (m_Function != null)
			xmlSetAttribute(xmlNode, "Function", m_Function);

		// SequenceNumber
		if (m_SequenceNumber != null)
			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());

		// TransactionData
		if (m_TransactionData != null)
			xmlAddChild(xmlNode, "sixml:TransactionData", m_TransactionData);

		// CustomerData
		if (m_CustomerData != null)
			xmlAddChild(xmlNode, "sixml:CustomerData", m_CustomerData);

		// Language
		if (m_Language != null)
			xmlAddChild(xmlNode, "sixml:Language", m_Language);

		// AccessibilityOptionList
		if (m_AccessibilityOptionList != null)
			xmlAddChild(xmlNode, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);

		return xmlNode;
	}

	/**
	 * Stateless adapter that delegates to the XmlNode constructor, so that constructor's parsing
	 * rules and exceptions apply unchanged.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode xmlNode) {
			return new Request_BalanceInquiry(xmlNode);
		}
	}
}
