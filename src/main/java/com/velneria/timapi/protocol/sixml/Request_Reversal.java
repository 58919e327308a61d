/*
 * Represents a reversal request. It can be built in code, copied from another instance, or read
 * from a parsed XML node, and it is turned back into a "sixml:Request" node. The no-argument
 * constructor presets the function group and function. The XML constructor fills only the fields
 * the node holds and leaves the rest null. toXmlNode writes the namespace declaration, then each
 * non-null field: scalars as attributes or child text, nested objects as child elements. Null
 * fields are left out of the output. The nested Factory adapts the XML constructor to the
 * SixmlMessageFactories.Factory interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Reversal extends SixmlMessage
{
	/**
	 * FunctionGroup, Function and SequenceNumber travel as attributes of the request element, and
	 * UsrId as the text of a child element. A null value in any of them means the item is not
	 * written at all.
	 */
	private String					m_FunctionGroup			= null;
	private String					m_Function				= null;
	private Long					m_SequenceNumber		= null;
	private Long					m_UsrId					= null;
	/**
	 * The four optional parts are read from, and written to, child elements with matching names.
	 * Null leaves that child out.
	 */
	private TransactionData			m_TransactionData		= null;		// optional
	private MerchantOptionList		m_MerchantOptionList	= null;		// optional
	private AccessibilityOptionList	m_AccessibilityOptionList = null;	// optional
	private CustomerData			m_CustomerData			= null;		// optional

	/**
	 * Sets FunctionGroup "FinTransaction" and Function "Reversal" so a message built this way
	 * carries them unless a setter replaces them. SequenceNumber, UsrId and all nested parts stay
	 * null until set.
	 */
	public Request_Reversal()
	{
		this.setFunctionGroup("FinTransaction");
		this.setFunction("Reversal");
	}

	/**
	 * Strings and Longs are shared with the source, which is harmless because both are immutable.
	 * Each non-null nested part gets a new instance through its own copy constructor, so the copy
	 * does not hold the source's references.
	 */
	public Request_Reversal(Request_Reversal other) 
	{
		super(other);
		
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_UsrId = other.m_UsrId;
		m_TransactionData=(other.m_TransactionData != null ? new TransactionData(other.m_TransactionData) : null);
		m_MerchantOptionList=(other.m_MerchantOptionList != null ? new MerchantOptionList(other.m_MerchantOptionList) : null);
		m_AccessibilityOptionList=(other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null);
		m_CustomerData=(other.m_CustomerData != null ? new CustomerData(other.m_CustomerData) : null);
	}

	
	// ------------------ Interface code ----------------------------

	public Request_Reversal(final XmlNode node)
	{
		// The no-argument constructor does not run here. If the node lacks the FunctionGroup or
		// Function attribute, that field stays null rather than taking the preset value.
		if (xmlHasAttribute(node, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		if (xmlHasAttribute(node, "Function"))
			m_Function = xmlGetAttribute(node, "Function");
		// An empty attribute becomes 0, while a missing one leaves null. For example,
		// SequenceNumber="" gives 0, "17" gives 17, and absent gives null. Non-numeric text makes
		// Long.parseLong throw NumberFormatException out of the constructor.
		if (xmlHasAttribute(node, "SequenceNumber"))
			m_SequenceNumber = (xmlGetAttribute(node, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "SequenceNumber")));
		
		// UsrId comes from child element text, not an attribute, under the same rule: empty text
		// gives 0 and a missing child gives null.
		if(xmlHasChild(node, "sixml:UsrId"))
			m_UsrId = (xmlGetChild(node, "sixml:UsrId").getTextContent().isEmpty() ? (long) 0 : Long.parseLong(xmlGetChild(node, "sixml:UsrId").getTextContent()));
		
		// Each nested part is parsed by its own type from the matching child. These names are the
		// same ones toXmlNode writes, so its output reads back into the same fields.
		if (xmlHasChild(node, "sixml:TransactionData"))
			m_TransactionData = new TransactionData(xmlGetChild(node, "sixml:TransactionData")); 
		
		if (xmlHasChild(node, "sixml:MerchantOptionList"))
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(node, "sixml:MerchantOptionList"));

		if (xmlHasChild(node, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
		
		if (xmlHasChild(node, "sixml:CustomerData"))
			m_CustomerData = new CustomerData(xmlGetChild(node, "sixml:CustomerData"));
	}
	
	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}

	public void setFunctionGroup(String FunctionGroup)
	{
		m_FunctionGroup = FunctionGroup;
	}

	public String getFunction()
	{
		return m_Function;
	}

	public void setFunction(String Function)
	{
		m_Function = Function;
	}

	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}

	public void setSequenceNumber(Long SequenceNumber)
	{
		m_SequenceNumber = SequenceNumber;
	}
	
	public Long getUsrId()
	{
		return m_UsrId;
	}

	public void setUsrId(Long UsrId)
	{
		m_UsrId = UsrId;
	}

	@Override
	public XmlNode toXmlNode()
	{
		final XmlNode node = new XmlNode("sixml:Request");
		// The namespace declaration is written unconditionally, so the sixml prefix on the element
		// and its children is bound even when every field is null.
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		
		if (m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		if (m_SequenceNumber != null)
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		
		// Children are appended in the order UsrId, TransactionData, MerchantOptionList,
		// AccessibilityOptionList, CustomerData. Reordering these blocks changes the element order
		// in the output.
		if (m_UsrId != null)
			xmlAddChild(node, "sixml:UsrId", m_UsrId.toString());
		
		if (m_TransactionData != null)
			xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
		
		if (m_MerchantOptionList != null)
			xmlAddChild(node, "sixml:MerchantOptionList", m_MerchantOptionList);
		
		if (m_AccessibilityOptionList != null)
			xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		
		if (m_CustomerData != null)
			xmlAddChild(node, "sixml:CustomerData", m_CustomerData);
		
		return node;
	}

	/**
	 * Builds this message type from a node by delegating to the XML constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(final XmlNode node)
		{
			return new Request_Reversal(node);
		}
	}

	public TransactionData getTransactionData() {
		return m_TransactionData;
	}

	/**
	 * Setters store the given reference without copying it. Later changes to the passed object
	 * show up in this message.
	 */
	public void setTransactionData(TransactionData transactiondata) {
		this.m_TransactionData = transactiondata;
	}

	public MerchantOptionList getMerchantOptionList() {
		return m_MerchantOptionList;
	}

	public void setMerchantOptionList(MerchantOptionList merchantoptionlist) {
		this.m_MerchantOptionList = merchantoptionlist;
	}

	public AccessibilityOptionList getAccessibilityOptionList() {
		return m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(AccessibilityOptionList accessibilityoptionlist) {
		this.m_AccessibilityOptionList = accessibilityoptionlist;
	}

	public CustomerData getCustomerData() {
		return m_CustomerData;
	}

	public void setCustomerData(CustomerData customerdata) {
		this.m_CustomerData = customerdata;
	}
	
}
