/*
 * Models a debt recovery request that can be built three ways: empty with its function group and
 * function preset, copied from another instance, or read from a parsed XML element. toXmlNode
 * turns it back into a "sixml:Request" element. Every field is optional and stays null until
 * something sets it. Serialization writes only non-null fields, so an attribute or child missing
 * on input is also missing on output. The nested Factory lets a table of message factories build
 * an instance from an incoming node without naming this class.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_DebtRecovery extends SixmlMessage
{
	/* 
	 * Elementen:
	 */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	/**
	 * Null means the attribute is left out of the output; the XML constructor stores 0 when the
	 * attribute is present but empty.
	 */
	private Long m_SequenceNumber = null;

	/**
	 * Taken from the text of the UsrId child; an empty element becomes 0 rather than null, so
	 * writing it back emits "0".
	 */
	private Long m_UsrId = null;

	private Amount m_Amount = null;
	private TransactionData m_TransactionData = null;
	private MerchantOptionList m_MerchantOptionList = null;
	private AccessibilityOptionList m_AccessibilityOptionList = null;
	private CustomerData m_CustomerData = null;
	private String m_Language = null;

	/* 
	 * Metoden:
	 */
	public Request_DebtRecovery()
	{
		// Only this constructor presets these two attributes; the copy and XML constructors take
		// them from their source alone.
		setFunctionGroup("FinTransaction");
		setFunction("DebtRecovery");
	}
  
	public Request_DebtRecovery(Request_DebtRecovery other)
	{
		super(other);

		// String and Long values are immutable, so sharing these references with the other
		// instance cannot let a change to one show up in the other.
		this.m_FunctionGroup = other.m_FunctionGroup == null ? null : other.m_FunctionGroup;
		this.m_Function = other.m_Function == null ? null : other.m_Function;
		this.m_SequenceNumber = other.m_SequenceNumber == null ? null : other.m_SequenceNumber;
    
		this.m_UsrId = other.m_UsrId == null ? null : other.m_UsrId;
		// Each nested object gets a new instance from its own copy constructor, so calling a
		// setter on this copy's Amount object does not touch the other's Amount object.
		this.m_Amount = other.m_Amount == null ? null : new Amount(other.m_Amount);
		this.m_TransactionData = other.m_TransactionData == null ? null : new TransactionData(other.m_TransactionData);
		this.m_MerchantOptionList = other.m_MerchantOptionList == null ? null : new MerchantOptionList(other.m_MerchantOptionList);
		this.m_AccessibilityOptionList = other.m_AccessibilityOptionList == null ? null : new AccessibilityOptionList(other.m_AccessibilityOptionList);
		this.m_CustomerData = other.m_CustomerData == null ? null : new CustomerData(other.m_CustomerData);
		this.m_Language = other.m_Language == null ? null : other.m_Language;
	}
  
	/**
	 * Any attribute or child that is absent leaves its field null, FunctionGroup and Function
	 * included, because the presets in the no-argument constructor are not applied here.
	 */
	public Request_DebtRecovery(XmlNode node)
	{
		if (xmlHasAttribute(node,"FunctionGroup"))
		{
			this.m_FunctionGroup = xmlGetAttribute(node,"FunctionGroup");
		}
		if (xmlHasAttribute(node,"Function"))
		{
			this.m_Function = xmlGetAttribute(node,"Function");
		}
		if (xmlHasAttribute(node,"SequenceNumber"))
		{
			// An empty attribute maps to 0; any other text goes to Long.parseLong, so "42" gives
			// 42, while non-numeric text throws NumberFormatException and construction fails.
			this.m_SequenceNumber = !xmlGetAttribute(node,"SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node,"SequenceNumber")) : 0L;
		}
		if (xmlHasChild(node,"sixml:UsrId"))
		{
			this.m_UsrId = !xmlGetChild(node,"sixml:UsrId").getTextContent().isEmpty() ? Long.parseLong(xmlGetChild(node,"sixml:UsrId").getTextContent()) : 0L;
		}
		if (xmlHasChild(node,"sixml:Amount"))
		{
			// Each nested element is passed whole to the matching type's XmlNode constructor,
			// which reads its own sub-tree.
			this.m_Amount = new Amount(xmlGetChild(node,"sixml:Amount"));
		}
		if (xmlHasChild(node,"sixml:TransactionData"))
		{
			this.m_TransactionData = new TransactionData(xmlGetChild(node,"sixml:TransactionData"));
		}
		if (xmlHasChild(node,"sixml:MerchantOptionList"))
		{
			this.m_MerchantOptionList = new MerchantOptionList(xmlGetChild(node,"sixml:MerchantOptionList"));
		}
		if (xmlHasChild(node,"sixml:AccessibilityOptionList"))
		{
			this.m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node,"sixml:AccessibilityOptionList"));
		}
		if (xmlHasChild(node,"sixml:CustomerData"))
		{
			this.m_CustomerData = new CustomerData(xmlGetChild(node,"sixml:CustomerData"));
		}
		if (xmlHasChild(node,"sixml:Language"))
		{
			// Stored as raw text, so an empty element gives "" rather than null and is written
			// back as an empty Language child.
			this.m_Language = xmlGetChild(node,"sixml:Language").getTextContent();
		}
	}
  
	public String getFunctionGroup(){
		return m_FunctionGroup; }
	public void setFunctionGroup(String value){
		this.m_FunctionGroup = value; }
	public String getFunction(){
		return m_Function; }
	public void setFunction(String value){
		this.m_Function = value; }
	public Long getSequenceNumber(){
		return m_SequenceNumber; }
	public void setSequenceNumber(Long value){
		this.m_SequenceNumber = value; }

	public Long getUsrId()
	{
		return m_UsrId;
	}
	public void setUsrId(Long value)
	{
		this.m_UsrId = value;
	}
	public Amount getAmount()
	{
		return m_Amount;
	}
	public void setAmount(Amount value)
	{
		this.m_Amount = value;
	}
	public TransactionData getTransactionData()
	{
		return m_TransactionData;
	}
	public void setTransactionData(TransactionData value)
	{
		this.m_TransactionData = value;
	}
	public MerchantOptionList getMerchantOptionList()
	{
		return m_MerchantOptionList;
	}
	public void setMerchantOptionList(MerchantOptionList value)
	{
		this.m_MerchantOptionList = value;
	}
	public AccessibilityOptionList getAccessibilityOptionList()
	{
		return m_AccessibilityOptionList;
	}
	public void setAccessibilityOptionList(AccessibilityOptionList value)
	{
		this.m_AccessibilityOptionList = value;
	}
	public CustomerData getCustomerData()
	{
		return m_CustomerData;
	}
	public void setCustomerData(CustomerData value)
	{
		this.m_CustomerData = value;
	}
	public String getLanguage()
	{
		return m_Language;
	}
	public void setLanguage(String value)
	{
		this.m_Language = value;
	}
  
	/**
	 * Writes the namespace declaration first, then the three header attributes, then the children,
	 * skipping each null field. For example, a default-constructed request with only Amount set
	 * yields FunctionGroup and Function attributes and one Amount child, with no SequenceNumber.
	 */
	public XmlNode toXmlNode()
	{
		XmlNode node = new XmlNode("sixml:Request");
		xmlSetAttribute(node,"xmlns:sixml","http://www.worldline.com/");
		if (this.m_FunctionGroup != null)
		{
			xmlSetAttribute(node,"FunctionGroup",this.m_FunctionGroup);
		}
		if (this.m_Function != null)
		{
			xmlSetAttribute(node,"Function",this.m_Function);
		}
		if (this.m_SequenceNumber != null)
		{
			xmlSetAttribute(node,"SequenceNumber",this.m_SequenceNumber.toString());
		}
		
		// Children are added in this fixed order whatever order the setters were called in.
		if (this.m_UsrId != null)
		{
			xmlAddChild(node,"sixml:UsrId",this.m_UsrId.toString());
		}
		if (this.m_Amount != null)
		{
			xmlAddChild(node,"sixml:Amount",this.m_Amount);
		}
		if (this.m_TransactionData != null)
		{
			xmlAddChild(node,"sixml:TransactionData",this.m_TransactionData);
		}
		if (this.m_MerchantOptionList != null)
		{
			xmlAddChild(node,"sixml:MerchantOptionList",this.m_MerchantOptionList);
		}
		if (this.m_AccessibilityOptionList != null)
		{
			xmlAddChild(node,"sixml:AccessibilityOptionList",this.m_AccessibilityOptionList);
		}
		if (this.m_CustomerData != null)
		{
			xmlAddChild(node,"sixml:CustomerData",this.m_CustomerData);
		}
		if (this.m_Language != null)
		{
			xmlAddChild(node,"sixml:Language",this.m_Language);
		}
		return node;
	}
	
	/*********************************************************************************************
	 * Klasse: Factory
	 * <p>
	 * Zweck: F&uuml;r das erzeugen des korrekten Elements
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		/* 
		 * Metoden:
		 */
		public Factory()
		{
		}
    
		/**
		 * Goes through the XmlNode constructor, so the message holds only what the node contains,
		 * with no preset function values.
		 */
		public SixmlMessage createMessage(XmlNode node)
		{
			return new Request_DebtRecovery(node);
		}
	}
}
