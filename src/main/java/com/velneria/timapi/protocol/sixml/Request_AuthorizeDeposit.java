/*
 * Models a deposit authorization request: three header values stored as attributes of a
 * sixml:Request node and up to five optional child parts. An instance is built by the no-argument
 * constructor, which presets the group and function names, by copying another instance, or by
 * parsing an XmlNode. toXmlNode serializes it back, and the nested Factory builds an instance from
 * a received node. Every field may be null, and a null field is left out of the produced XML.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_AuthorizeDeposit extends com.velneria.timapi.protocol.SixmlMessage
{
	public Request_AuthorizeDeposit()
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_Amount = null;
		m_Language = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_AccessibilityOptionList = null;
		setFunctionGroup("FinTransaction");
		setFunction("AuthorizeDeposit");
	}
	
	/**
	 * Amount, TransactionData and both option lists are rebuilt through their own copy
	 * constructors instead of being shared. Strings and the Long are assigned directly because
	 * they are immutable.
	 */
	public Request_AuthorizeDeposit(Request_AuthorizeDeposit src)
	{
		super(src);
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_Amount = null;
		m_Language = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_AccessibilityOptionList = null;
		m_FunctionGroup = src.m_FunctionGroup;
		m_Function = src.m_Function;
		m_SequenceNumber = src.m_SequenceNumber;
		m_Amount = (src.m_Amount != null ? new Amount(src.m_Amount) : null);
		m_Language = src.m_Language;
		m_TransactionData = (src.m_TransactionData != null ? new TransactionData(src.m_TransactionData) : null);
		m_MerchantOptionList = (src.m_MerchantOptionList != null ? new MerchantOptionList(src.m_MerchantOptionList) : null);
		m_AccessibilityOptionList = (src.m_AccessibilityOptionList != null ? new AccessibilityOptionList(src.m_AccessibilityOptionList) : null);
	}
	
	/**
	 * FunctionGroup and Function are not preset here, so a node without those attributes leaves
	 * both null.
	 */
	public Request_AuthorizeDeposit(XmlNode src)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_Amount = null;
		m_Language = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_AccessibilityOptionList = null;
		if (this.xmlHasAttribute(src, "FunctionGroup"))
			m_FunctionGroup = this.xmlGetAttribute(src, "FunctionGroup");
		if (this.xmlHasAttribute(src, "Function"))
			m_Function = this.xmlGetAttribute(src, "Function");
		// With a value of "5" the field becomes 5, an empty value becomes 0, and an absent
		// attribute keeps null. Non-numeric text makes Long.parseLong throw NumberFormatException.
		if (this.xmlHasAttribute(src, "SequenceNumber"))
			m_SequenceNumber = (!(this.xmlGetAttribute(src, "SequenceNumber").isEmpty()) ? Long.parseLong(this.xmlGetAttribute(src, "SequenceNumber")) : 0L);
		if (this.xmlHasChild(src, "sixml:Amount"))
			m_Amount = new Amount(this.xmlGetChild(src, "sixml:Amount"));
		// Language is taken as the plain text of its child element and is not wrapped in a parsed
		// object like the other children.
		if (this.xmlHasChild(src, "sixml:Language"))
			m_Language = this.xmlGetChild(src, "sixml:Language").getTextContent();
		if (this.xmlHasChild(src, "sixml:TransactionData"))
			m_TransactionData = new TransactionData(this.xmlGetChild(src, "sixml:TransactionData"));
		if (this.xmlHasChild(src, "sixml:MerchantOptionList"))
			m_MerchantOptionList = new MerchantOptionList(this.xmlGetChild(src, "sixml:MerchantOptionList"));
		if (this.xmlHasChild(src, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(this.xmlGetChild(src, "sixml:AccessibilityOptionList"));
	}
	
	private String m_FunctionGroup;
	
	/**
	 * Overrides the base-class accessor, so code working through SixmlMessage reads the group name
	 * held here.
	 */
	@Override
	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}
	
	public void setFunctionGroup(String src)
	{
		m_FunctionGroup = src;
	}
	
	private String m_Function;
	
	@Override
	public String getFunction()
	{
		return m_Function;
	}
	
	public void setFunction(String src)
	{
		m_Function = src;
	}
	
	private Long m_SequenceNumber;
	
	@Override
	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}
	
	public void setSequenceNumber(Long src)
	{
		m_SequenceNumber = src;
	}
	
	private com.velneria.timapi.protocol.sixml.Amount m_Amount;
	
	public com.velneria.timapi.protocol.sixml.Amount getAmount()
	{
		return m_Amount;
	}
	
	public void setAmount(com.velneria.timapi.protocol.sixml.Amount src)
	{
		m_Amount = src;
	}
	
	private String m_Language;
	
	public String getLanguage()
	{
		return m_Language;
	}
	
	public void setLanguage(String src)
	{
		m_Language = src;
	}
	
	private com.velneria.timapi.protocol.sixml.TransactionData m_TransactionData;
	
	public com.velneria.timapi.protocol.sixml.TransactionData getTransactionData()
	{
		return m_TransactionData;
	}
	
	public void setTransactionData(com.velneria.timapi.protocol.sixml.TransactionData src)
	{
		m_TransactionData = src;
	}
	
	private com.velneria.timapi.protocol.sixml.MerchantOptionList m_MerchantOptionList;
	
	public com.velneria.timapi.protocol.sixml.MerchantOptionList getMerchantOptionList()
	{
		return m_MerchantOptionList;
	}
	
	public void setMerchantOptionList(com.velneria.timapi.protocol.sixml.MerchantOptionList src)
	{
		m_MerchantOptionList = src;
	}
	
	private com.velneria.timapi.protocol.sixml.AccessibilityOptionList m_AccessibilityOptionList;
	
	public com.velneria.timapi.protocol.sixml.AccessibilityOptionList getAccessibilityOptionList()
	{
		return m_AccessibilityOptionList;
	}
	
	public void setAccessibilityOptionList(com.velneria.timapi.protocol.sixml.AccessibilityOptionList src)
	{
		m_AccessibilityOptionList = src;
	}

	/**
	 * Children are emitted with Language directly after Amount, the same position in which the
	 * constructor reads it. In the credit request, Language comes last instead, so the child order
	 * is specific to each message type.
	 */
	@Override
	public XmlNode toXmlNode()
	{
		XmlNode dest = new XmlNode("sixml:Request");
		// The namespace declaration is written on every call so that the sixml: prefixes on the
		// element and its children resolve.
		this.xmlSetAttribute(dest, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			this.xmlSetAttribute(dest, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			this.xmlSetAttribute(dest, "Function", m_Function);
		if (m_SequenceNumber != null)
			this.xmlSetAttribute(dest, "SequenceNumber", m_SequenceNumber.toString());
		if (m_Amount != null)
			this.xmlAddChild(dest, "sixml:Amount", m_Amount);
		if (m_Language != null)
			this.xmlAddChild(dest, "sixml:Language", m_Language);
		if (m_TransactionData != null)
			this.xmlAddChild(dest, "sixml:TransactionData", m_TransactionData);
		if (m_MerchantOptionList != null)
			this.xmlAddChild(dest, "sixml:MerchantOptionList", m_MerchantOptionList);
		if (m_AccessibilityOptionList != null)
			this.xmlAddChild(dest, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		return dest;
	}
	
	/**
	 * Lets a caller holding a received node obtain this type through the shared
	 * SixmlMessageFactories.Factory interface.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode msg)
		{
			return new Request_AuthorizeDeposit(msg);
		}
	}
}
