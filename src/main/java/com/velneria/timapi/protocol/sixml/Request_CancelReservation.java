/*
 * Holds a cancel-reservation request and moves it between Java fields and an XmlNode. The
 * no-argument constructor presets the identifying FunctionGroup and Function values. The XmlNode
 * constructor fills only what the received node contains, and the copy constructor duplicates
 * another request. toXmlNode emits the non-null fields: the identifiers and the sequence number as
 * root attributes, and the transaction data, merchant options, language and accessibility options
 * as child elements. Factory exposes the XmlNode constructor to code that selects a message type
 * from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_CancelReservation extends SixmlMessage {

	// Instance Variables
	private String m_FunctionGroup;
	private String m_Function;
	/**
	 * Null stands for "not set" in both directions: it stays null when the attribute is missing on
	 * input, and it is skipped on output.
	 */
	private Long m_SequenceNumber;
	private TransactionData m_TransactionData;
	private MerchantOptionList m_MerchantOptionList;
	/**
	 * Read from and written to the text content of a child element, not an attribute.
	 */
	private String m_Language;
	private AccessibilityOptionList m_AccessibilityOptionList;

	// Constructors
	public Request_CancelReservation() {
    // Initialize Instance Variables
    m_FunctionGroup = null;
    m_Function = null;
    m_SequenceNumber = null;
    m_TransactionData = null;
    m_MerchantOptionList = null;
    m_Language = null;
    m_AccessibilityOptionList = null;

		// These presets make a freshly created request identify itself without further setup.
		// Callers may still overwrite them through the setters.
		setFunctionGroup("NonFinTransaction");
		setFunction("CancelReservation");
	}

	/**
	 * Immutable values are shared, and each nested list or data object is copied through its own
	 * copy constructor. Later changes to the source's nested objects therefore do not reach this
	 * instance.
	 */
	public Request_CancelReservation(Request_CancelReservation source) {
		super(source);
		// Initialize Instance Variables
    m_FunctionGroup = null;
    m_Function = null;
    m_SequenceNumber = null;
    m_TransactionData = null;
    m_MerchantOptionList = null;
    m_Language = null;
    m_AccessibilityOptionList = null;

		m_FunctionGroup = (source.m_FunctionGroup);
		m_Function = (source.m_Function);
		m_SequenceNumber = (source.m_SequenceNumber);
		m_TransactionData = (source.m_TransactionData!=null) ? new TransactionData(source.m_TransactionData) : null;
		m_MerchantOptionList = (source.m_MerchantOptionList!=null) ? new MerchantOptionList(source.m_MerchantOptionList) : null;
		m_Language = (source.m_Language);
		m_AccessibilityOptionList = (source.m_AccessibilityOptionList!=null) ? new AccessibilityOptionList(source.m_AccessibilityOptionList) : null;
	}

	/**
	 * Each field is taken only when its attribute or child is present. A node with no
	 * FunctionGroup attribute yields a null FunctionGroup, because the defaults of the no-argument
	 * constructor are not applied here. SequenceNumber maps "" to 0L and "5" to 5L, while text
	 * that Long.parseLong rejects throws NumberFormatException.
	 */
	public Request_CancelReservation(XmlNode xmlNode) {
    // Initialize Instance Variables
    m_FunctionGroup = null;
    m_Function = null;
    m_SequenceNumber = null;
    m_TransactionData = null;
    m_MerchantOptionList = null;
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
		
		// MerchantOptionList
		if (xmlHasChild(xmlNode, "sixml:MerchantOptionList"))
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(xmlNode, "sixml:MerchantOptionList"));
		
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
	public MerchantOptionList getMerchantOptionList() { return m_MerchantOptionList; }
	public void setMerchantOptionList(MerchantOptionList value) { m_MerchantOptionList = value; }
	public String getLanguage() { return m_Language; }
	public void setLanguage(String value) { m_Language = value; }
	public AccessibilityOptionList getAccessibilityOptionList() { return m_AccessibilityOptionList; }
	public void setAccessibilityOptionList(AccessibilityOptionList value) { m_AccessibilityOptionList = value; }

    /**
     * The namespace attribute is added on every call, even when all fields are null. In that case
     * the output is a bare root element that carries only the namespace.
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

		// MerchantOptionList
		if (m_MerchantOptionList != null)
			xmlAddChild(xmlNode, "sixml:MerchantOptionList", m_MerchantOptionList);

		// Language
		if (m_Language != null)
			xmlAddChild(xmlNode, "sixml:Language", m_Language);

		// AccessibilityOptionList
		if (m_AccessibilityOptionList != null)
			xmlAddChild(xmlNode, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);

		return xmlNode;
	}

	/**
	 * Creates a request from a node by delegating to the XmlNode constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode xmlNode) {
			return new Request_CancelReservation(xmlNode);
		}
	}
}
