/*
 * Models a financial-transaction request with function group FinTransaction and function Combined,
 * carrying optional amounts, a language, transaction data, option lists and sub-transactions.
 * Instances come from three paths: the no-argument constructor presets the two function
 * attributes, the copy constructor duplicates another instance, and the XmlNode constructor (also
 * reached through the nested Factory) parses a received element. Setters and getters then edit the
 * fields, and toXmlNode turns them back into a sixml:Request element. Every field may be null, and
 * null means the matching attribute or child element is absent, both when parsing and when
 * serialising.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Combined extends SixmlMessage
{
	/**
	 * Presets only FunctionGroup and Function; the other eight fields stay null until set, so
	 * toXmlNode on a fresh instance emits just those two attributes plus the namespace
	 * declaration.
	 */
	public Request_Combined()
	{
		super();

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_Amount = null;
		m_AmountOther = null;
		m_Language = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_AccessibilityOptionList = null;
		m_SubTransactionList = null;

		// These are the values getFunctionGroup and getFunction report for a freshly built
		// request, and toXmlNode writes them as attributes; a caller may still overwrite them.
		setFunctionGroup("FinTransaction");
		setFunction("Combined");
	}

	/**
	 * Strings and the Long are shared with org, which is harmless because those types are
	 * immutable; each non-null nested object is passed to its own copy constructor, so the copy
	 * holds new Amount, data and list instances rather than org's, and a null nested field stays
	 * null.
	 */
	public Request_Combined(Request_Combined org)
	{
		super(org);

		this.m_FunctionGroup = null;
		this.m_Function = null;
		this.m_SequenceNumber = null;
		this.m_Amount = null;
		this.m_AmountOther = null;
		this.m_Language = null;
		this.m_TransactionData = null;
		this.m_MerchantOptionList = null;
		this.m_AccessibilityOptionList = null;
		this.m_SubTransactionList = null;

		this.m_FunctionGroup = org.m_FunctionGroup;
		this.m_Function = org.m_Function;
		this.m_SequenceNumber = org.m_SequenceNumber;
		this.m_Amount = ((org.m_Amount != null) ? new Amount(org.m_Amount) : null);
		this.m_AmountOther = ((org.m_AmountOther != null) ? new AmountOther(org.m_AmountOther) : null);
		this.m_Language = org.m_Language;
		this.m_TransactionData = ((org.m_TransactionData != null) ? new TransactionData(org.m_TransactionData) : null);
		this.m_MerchantOptionList = ((org.m_MerchantOptionList != null) ? new MerchantOptionList(org.m_MerchantOptionList) : null);
		this.m_AccessibilityOptionList = ((org.m_AccessibilityOptionList != null) ? new AccessibilityOptionList(org.m_AccessibilityOptionList) : null);
		this.m_SubTransactionList = ((org.m_SubTransactionList != null) ? new SubTransactionList(org.m_SubTransactionList) : null);
	}

	/**
	 * Parses a received element and, unlike the no-argument constructor, presets nothing: any
	 * attribute or child absent from xmlnode leaves its field null, so a request without a
	 * Function attribute reports null from getFunction.
	 */
	public Request_Combined(XmlNode xmlnode)
	{
		super();

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_Amount = null;
		m_AmountOther = null;
		m_Language = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_AccessibilityOptionList = null;
		m_SubTransactionList = null;

		if (xmlHasAttribute(xmlnode, "FunctionGroup"))
		{
			m_FunctionGroup = xmlGetAttribute(xmlnode, "FunctionGroup");
		}
		if (xmlHasAttribute(xmlnode, "Function"))
		{
			m_Function = xmlGetAttribute(xmlnode, "Function");
		}
		if (xmlHasAttribute(xmlnode, "SequenceNumber"))
		{
			// An empty attribute yields 0, so SequenceNumber="" gives 0 and "42" gives 42; any
			// other non-numeric text makes Long.parseLong throw NumberFormatException, aborting
			// construction.
			m_SequenceNumber = xmlGetAttribute(xmlnode, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xmlnode, "SequenceNumber")); 
		}
		if (xmlHasChild(xmlnode, "sixml:Amount"))
		{
			m_Amount = new Amount(xmlGetChild(xmlnode, "sixml:Amount"));
		}
		if (xmlHasChild(xmlnode, "sixml:AmountOther"))
		{
			m_AmountOther = new AmountOther(xmlGetChild(xmlnode, "sixml:AmountOther"));
		}
		if (xmlHasChild(xmlnode, "sixml:Language"))
		{
			// Language is kept as the child element's plain text content rather than as a nested
			// object.
			m_Language = xmlGetChild(xmlnode, "sixml:Language").getTextContent();
		}
		if (xmlHasChild(xmlnode, "sixml:TransactionData"))
		{
			m_TransactionData = new TransactionData(xmlGetChild(xmlnode, "sixml:TransactionData"));
		}
		if (xmlHasChild(xmlnode, "sixml:MerchantOptionList"))
		{
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(xmlnode, "sixml:MerchantOptionList"));
		}
		if (xmlHasChild(xmlnode, "sixml:AccessibilityOptionList"))
		{
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(xmlnode, "sixml:AccessibilityOptionList"));
		}
		if (xmlHasChild(xmlnode, "sixml:SubTransactionList"))
		{
			m_SubTransactionList = new SubTransactionList(xmlGetChild(xmlnode, "sixml:SubTransactionList"));
		}

	}	

	/**
	 * Builds a message straight from an XML node through the parsing constructor, so it follows
	 * that constructor's null-for-absent rule and its NumberFormatException on a malformed
	 * SequenceNumber.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		public SixmlMessage createMessage (XmlNode xmlnode)
		{
			return new Request_Combined(xmlnode);
		}
	}

	@Override
	public String getFunctionGroup() { return m_FunctionGroup; }
	public void setFunctionGroup(String in) { m_FunctionGroup = in; }

	@Override
	public String getFunction() { return m_Function; }
	public void setFunction(String in) { m_Function = in; }

	@Override
	public Long getSequenceNumber() { return m_SequenceNumber; }
	public void setSequenceNumber(Long in) { m_SequenceNumber = in; }

	public Amount getAmount() { return m_Amount; }
	public void setAmount(Amount in) { m_Amount = in; }

	public AmountOther getAmountOther() { return m_AmountOther; }
	public void setAmountOther(AmountOther in) { m_AmountOther = in; }

	public String getLanguage() { return m_Language; }
	public void setLanguage(String in) { m_Language = in; }

	public TransactionData getTransactionData() { return m_TransactionData; }
	public void setTransactionData(TransactionData in) { m_TransactionData = in; }

	public MerchantOptionList getMerchantOptionList() { return m_MerchantOptionList; }
	public void setMerchantOptionList(MerchantOptionList in) { m_MerchantOptionList = in; }

	public AccessibilityOptionList getAccessibilityOptionList() { return m_AccessibilityOptionList; }
	public void setAccessibilityOptionList(AccessibilityOptionList in) { m_AccessibilityOptionList = in; }

	public SubTransactionList getSubTransactionList() { return m_SubTransactionList; }
	public void setSubTransactionList(SubTransactionList in) { m_SubTransactionList = in; }

	@Override
	public XmlNode toXmlNode()
	{
		// The root element is always sixml:Request whatever FunctionGroup and Function hold; in
		// this output the request kind is carried only by those two attributes.
		XmlNode xmlnode = new XmlNode("sixml:Request");

		// Written unconditionally so the sixml: prefix used on the root and on every child element
		// is bound.
		xmlSetAttribute(xmlnode, "xmlns:sixml", "http://www.worldline.com/");

		// Each null field is skipped, so parsing the result through the XmlNode constructor gives
		// null back for it; child elements appear in the order of these checks.
		if (m_FunctionGroup != null)
		{
			xmlSetAttribute(xmlnode, "FunctionGroup", m_FunctionGroup);
		}
		if (m_Function != null)
		{
			xmlSetAttribute(xmlnode, "Function", m_Function);
		}
		if (m_SequenceNumber != null)
		{
			xmlSetAttribute(xmlnode, "SequenceNumber", m_SequenceNumber.toString());
		}
		if (m_Amount != null)
		{
			xmlAddChild(xmlnode, "sixml:Amount", m_Amount);
		}
		if (m_AmountOther != null)
		{
			xmlAddChild(xmlnode, "sixml:AmountOther", m_AmountOther);
		}
		if (m_Language != null)
		{
			xmlAddChild(xmlnode, "sixml:Language", m_Language);
		}
		if (m_TransactionData != null)
		{
			xmlAddChild(xmlnode, "sixml:TransactionData", m_TransactionData);
		}
		if (m_MerchantOptionList != null)
		{
			xmlAddChild(xmlnode, "sixml:MerchantOptionList", m_MerchantOptionList);
		}
		if (m_AccessibilityOptionList != null)
		{
			xmlAddChild(xmlnode, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		}
		if (m_SubTransactionList != null)
		{
			xmlAddChild(xmlnode, "sixml:SubTransactionList", m_SubTransactionList);
		}

		return xmlnode;
	}

	/**
	 * All fields are nullable, with null meaning absent in the XML; SequenceNumber is a boxed Long
	 * so it can be null.
	 */
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private Amount m_Amount; 
	private AmountOther m_AmountOther; 
	private String m_Language; 
	private TransactionData m_TransactionData; 
	private MerchantOptionList m_MerchantOptionList; 
	private AccessibilityOptionList m_AccessibilityOptionList; 
	private SubTransactionList m_SubTransactionList; 

}
