/*
 * Builds the FinTransaction/Load request message and converts it to and from an XmlNode tree. A
 * sender creates it with the no-argument constructor, fills it through the setters and calls
 * toXmlNode. On receipt, the nested Factory turns a node into an instance through the
 * deserialization constructor. The copy constructor rebuilds each nested data object, so the
 * copy's parts are separate objects from the original's. Setters do no checks, and toXmlNode
 * writes only the fields that are non-null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Load extends SixmlMessage {

// Fields

	private String	m_FunctionGroup = null;
	private String m_Function = null;
	/**
	 * The value is boxed so that null can mean "leave the attribute out" in toXmlNode. The
	 * deserializing constructor turns an empty attribute into 0 rather than null.
	 */
	private Long m_SequenceNumber = null;
	
	private Amount	m_Amount = null;

	private TransactionData	m_TransactionData = null;

	private MerchantOptionList m_MerchantOptionList = null;
	
	private AccessibilityOptionList m_AccessibilityOptionList = null;
	
	private CustomerData m_CustomerData = null;
	
	private String m_Language = null;

// Factory
	static public class Factory implements SixmlMessageFactories.Factory {
		/**
		 * Creates the message entirely through the deserialization constructor, so any field
		 * parsed there is also picked up when a node comes through this factory.
		 */
		@Override
		public SixmlMessage createMessage(XmlNode xmlMessage) {
			return new Request_Load(xmlMessage);
		}
	}
	
// Constructor	
	
	public Request_Load() {
		// These defaults are set only here. The XML and copy constructors leave FunctionGroup and
		// Function null unless their source carries them.
		super();
		setFunctionGroup("FinTransaction");
		setFunction("Load");
	}
	
// Constructor (Cloning)
	
	public Request_Load(Request_Load msg) {
		super(msg);
		m_FunctionGroup = msg.m_FunctionGroup;
		m_Function = msg.m_Function;
		m_SequenceNumber = msg.m_SequenceNumber;
		// Each nested object is rebuilt through its copy constructor, so replacing a part on the
		// copy does not change the original. The Strings and the Long are immutable and are shared
		// as they are.
		m_Amount = (msg.m_Amount == null) ? null : new Amount(msg.m_Amount); 
		m_TransactionData = (msg.m_TransactionData == null) ? null : new TransactionData(msg.m_TransactionData); 
		m_MerchantOptionList = (msg.m_MerchantOptionList == null) ? null : new MerchantOptionList(msg.m_MerchantOptionList);
		m_AccessibilityOptionList = (msg.m_AccessibilityOptionList == null) ? null : new AccessibilityOptionList(msg.m_AccessibilityOptionList); 
		m_CustomerData = (msg.m_CustomerData == null) ? null : new CustomerData(msg.m_CustomerData); 
		m_Language = msg.m_Language;
	}

// Constructor (Deserialization)
	
	public Request_Load(XmlNode xmlNode) {
		// Every field starts null and is set only when its attribute or child element exists. A
		// part missing from the XML therefore stays null, and toXmlNode leaves it out again.
		super();
		if (xmlHasAttribute(xmlNode, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
		if (xmlHasAttribute(xmlNode, "Function"))
			m_Function = xmlGetAttribute(xmlNode, "Function");
		// An empty attribute reads as 0: SequenceNumber="" gives 0, which is written back as "0".
		// Text that is not a number makes Long.parseLong throw NumberFormatException out of the
		// constructor.
		if (xmlHasAttribute(xmlNode, "SequenceNumber"))
			m_SequenceNumber = !xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() 
				? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) 
				: 0;
		if (xmlHasChild(xmlNode, "sixml:Amount"))
			m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));
		if (xmlHasChild(xmlNode, "sixml:TransactionData"))
			m_TransactionData = new TransactionData(xmlGetChild(xmlNode, "sixml:TransactionData"));
		if (xmlHasChild(xmlNode, "sixml:MerchantOptionList"))
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(xmlNode, "sixml:MerchantOptionList"));
		if (xmlHasChild(xmlNode, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(xmlNode, "sixml:AccessibilityOptionList"));
		if (xmlHasChild(xmlNode, "sixml:CustomerData"))
			m_CustomerData = new CustomerData(xmlGetChild(xmlNode, "sixml:CustomerData"));
		// Language is read as the child's plain text. The structured children above are parsed by
		// their own node constructors instead.
		if (xmlHasChild(xmlNode, "sixml:Language"))
			m_Language = xmlGetChild(xmlNode, "sixml:Language").getTextContent();
	}
	
// FunctionGroup
	
	@Override
	public String getFunctionGroup() {
		return m_FunctionGroup;
	}
	public void setFunctionGroup(String value) {
		m_FunctionGroup = value;
	}		
	
// Function
	
	@Override
	public String getFunction() {
		return m_Function;
	}	
	public void setFunction(String value) {
		m_Function = value;
	}
	
// SequenceNumber
	
	@Override
	public Long getSequenceNumber() {
		return m_SequenceNumber;
	}	
	public void setSequenceNumber(Long value) {
		m_SequenceNumber = value;
	}
	
// Amount
	
	public Amount getAmount() {
		return m_Amount;
	}	
	public void setAmount(Amount value) {
		// The given reference is stored without copying, so later changes to that Amount appear in
		// the next toXmlNode output.
		m_Amount  = value;
	}		
	
// TransactionData

	public TransactionData getTransactionData() {
		return m_TransactionData;
	}	
	public void setTransactionData(TransactionData value) {
		m_TransactionData  = value;
	}		
	
// MerchantOptionList
	
	public MerchantOptionList getMerchantOptionList() {
		return m_MerchantOptionList;
	}	
	public void setMerchantOptionList(MerchantOptionList value) {
		m_MerchantOptionList  = value;
	}		
		
// AccessibilityOptionList
	
	public AccessibilityOptionList getAccessibilityOptionList() {
		return m_AccessibilityOptionList;
	}	
	
	public void setAccessibilityOptionList(AccessibilityOptionList value) {
		m_AccessibilityOptionList  = value;
	}
	
// CustomerData
	
	public CustomerData getCustomerData() {
		return m_CustomerData;
	}	
	
	public void setCustomerData(CustomerData value) {
		m_CustomerData = value;
	}
	
// Language
	
	public String getLanguage() {
		return m_Language;
	}	

	public void setLanguage(String value) {
		m_Language = value;
	}
	
// Serialization
	
	@Override
	public XmlNode toXmlNode() {
		// The element is always named sixml:Request. Only the FunctionGroup and Function
		// attributes tell this request apart from other request types.
		XmlNode xmlNode = new XmlNode("sixml:Request");
		// The namespace declaration goes on every serialized node, so the sixml: prefix of the
		// element and of its children resolves.
		xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(xmlNode, "Function", m_Function);
		if (m_SequenceNumber != null)
			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
		// Children are appended in this fixed order: Amount, TransactionData, MerchantOptionList,
		// AccessibilityOptionList, CustomerData, then Language. Moving these blocks changes the
		// order of elements in the produced XML.
		if (m_Amount != null)
			xmlAddChild(xmlNode, "sixml:Amount", m_Amount);
		if (m_TransactionData != null)
			xmlAddChild(xmlNode, "sixml:TransactionData", m_TransactionData);
		if (m_MerchantOptionList != null)
			xmlAddChild(xmlNode, "sixml:MerchantOptionList", m_MerchantOptionList);			
		if (m_AccessibilityOptionList != null)
			xmlAddChild(xmlNode, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);	
		if (m_CustomerData != null)
			xmlAddChild(xmlNode, "sixml:CustomerData", m_CustomerData);	
		if (m_Language != null)
			xmlAddChild(xmlNode, "sixml:Language", m_Language);
		return xmlNode;
	}
}
