/*
 * Builds the FinTransaction/LoadVoucher request and converts it between object form and an XmlNode
 * tree. It holds an amount, transaction data, merchant and accessibility option lists, and a
 * language. Outgoing messages are built with the no-argument constructor and setters and then
 * serialized by toXmlNode. Incoming nodes arrive through the nested Factory, which delegates to
 * the deserialization constructor. Null fields mean "absent" throughout: parsing leaves missing
 * parts null, and serialization skips them.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_LoadVoucher extends SixmlMessage {

// Fields

	private String	m_FunctionGroup = null;
	private String m_Function = null;
	/**
	 * Stays null unless set or parsed. An empty SequenceNumber attribute in the XML becomes 0, not
	 * null.
	 */
	private Long m_SequenceNumber = null;

	private Amount	m_Amount = null;

	private TransactionData	m_TransactionData = null;

	private MerchantOptionList m_MerchantOptionList = null;
	
	private AccessibilityOptionList m_AccessibilityOptionList = null;
	
	private String m_Language = null;

// Factory
	static public class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode xmlMessage) {
			// The factory adds no logic of its own, so how a received node is read depends only on
			// the XmlNode constructor below.
			return new Request_LoadVoucher(xmlMessage);
		}
	}
	
// Constructor	
	
	public Request_LoadVoucher() {
		super();
		setFunctionGroup("FinTransaction");
		// Only a freshly built message gets these two values. A parsed message keeps whatever the
		// node's attributes say, or null if they are missing.
		setFunction("LoadVoucher");
	}
	
// Constructor (Cloning)
	
	public Request_LoadVoucher(Request_LoadVoucher msg) {
		super(msg);
		m_FunctionGroup = msg.m_FunctionGroup;
		m_Function = msg.m_Function;
		m_SequenceNumber = msg.m_SequenceNumber;
		// The nested objects are duplicated through their copy constructors, while the Strings and
		// the Long are shared because they are immutable.
		m_Amount = (msg.m_Amount == null) ? null : new Amount(msg.m_Amount); 
		m_TransactionData = (msg.m_TransactionData == null) ? null : new TransactionData(msg.m_TransactionData); 
		m_MerchantOptionList = (msg.m_MerchantOptionList == null) ? null : new MerchantOptionList(msg.m_MerchantOptionList);
		m_AccessibilityOptionList = (msg.m_AccessibilityOptionList == null) ? null : new AccessibilityOptionList(msg.m_AccessibilityOptionList); 
		m_Language = msg.m_Language;
	}

// Constructor (Deserialization)
	
	public Request_LoadVoucher(XmlNode xmlNode) {
		// The superclass is built with its no-argument constructor here too. All state read from
		// the node lives in this class's own fields.
		super();
		if (xmlHasAttribute(xmlNode, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
		if (xmlHasAttribute(xmlNode, "Function"))
			m_Function = xmlGetAttribute(xmlNode, "Function");
		// Long.parseLong handles non-empty text; for example "42" gives 42. An empty value gives
		// 0, and non-numeric text throws NumberFormatException.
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
		// The Language child contributes only its text content; any attributes on it are not read.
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
		// The reference is kept as given, so the caller and the message share the same Amount
		// object.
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
		// Attributes come first and children follow. Each one is written only when its field is
		// non-null, so an empty message still yields a sixml:Request element carrying only the
		// namespace declaration.
		XmlNode xmlNode = new XmlNode("sixml:Request");
		xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(xmlNode, "Function", m_Function);
		if (m_SequenceNumber != null)
			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
		// The fixed order Amount, TransactionData, MerchantOptionList, AccessibilityOptionList,
		// Language sets the element order in the output.
		if (m_Amount != null)
			xmlAddChild(xmlNode, "sixml:Amount", m_Amount);
		if (m_TransactionData != null)
			xmlAddChild(xmlNode, "sixml:TransactionData", m_TransactionData);
		if (m_MerchantOptionList != null)
			xmlAddChild(xmlNode, "sixml:MerchantOptionList", m_MerchantOptionList);			
		if (m_AccessibilityOptionList != null)
			xmlAddChild(xmlNode, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);	
		if (m_Language != null)
			xmlAddChild(xmlNode, "sixml:Language", m_Language);
		return xmlNode;
	}		
}
