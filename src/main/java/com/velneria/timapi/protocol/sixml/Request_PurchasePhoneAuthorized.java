/*
 * Models one SIXML financial-transaction request for a purchase that was authorized by phone, and
 * converts it to and from an XmlNode tree. A new instance comes pre-set with its function group
 * and function names; callers then fill the payload through the setters and call toXmlNode to
 * serialize it. The XmlNode constructor does the reverse, reading attributes and child elements
 * into the same fields. The copy constructor deep-copies the nested objects. The nested Factory
 * lets generic message-parsing code build this type from XML without knowing its constructor.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_PurchasePhoneAuthorized extends SixmlMessage {
	/**
	 * These three values are written as attributes of the request element, not as child elements;
	 * a null value means the attribute is omitted.
	 */
	private String         m_FunctionGroup;
	private String         m_Function;
	private Long           m_SequenceNumber;

	/**
	 * Each field from here down maps to one sixml child element; null means the element was absent
	 * when parsing and is skipped when writing.
	 */
	private Long               m_UsrId;
	private Amount             m_Amount;
	private AmountTip          m_AmountTip;
	private TransactionData    m_TransactionData;
	private MerchantOptionList m_MerchantOptionList;
	private AccessibilityOptionList m_AccessibilityOptionList;
	private CustomerData       m_CustomerData;
	private String             m_Language;
	private Basket             m_Basket;

	/**
	 * Leaves every payload field null but fills in the two routing attributes, so a fresh request
	 * already names its function group and function; the sequence number stays null until set.
	 */
	public Request_PurchasePhoneAuthorized()
	{
		m_FunctionGroup          = null;
		m_Function               = null;
		m_SequenceNumber         = null;
		m_UsrId                  = null;
		m_Amount                 = null;
		m_AmountTip              = null;
		m_TransactionData        = null;
		m_MerchantOptionList     = null;
		m_AccessibilityOptionList = null;
		m_CustomerData           = null;
		m_Language               = null;
		m_Basket                 = null;

		setFunctionGroup("FinTransaction");
		setFunction("PurchasePhoneAuthorized");
	}

	/**
	 * Unlike the no-argument constructor, this sets no defaults: any attribute or child missing
	 * from xmlData leaves its field null, including FunctionGroup and Function.
	 */
	public Request_PurchasePhoneAuthorized(XmlNode xmlData)
	{
		this.m_FunctionGroup          = null;
		this.m_Function               = null;
		this.m_SequenceNumber         = null;
		this.m_UsrId                  = null;
		this.m_Amount                 = null;
		this.m_AmountTip              = null;
		this.m_TransactionData        = null;
		this.m_MerchantOptionList     = null;
		this.m_AccessibilityOptionList = null;
		this.m_CustomerData           = null;
		this.m_Language               = null;
		this.m_Basket                 = null;


		if (xmlHasAttribute(xmlData, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(xmlData, "FunctionGroup");

		if (xmlHasAttribute(xmlData, "Function"))
			m_Function = xmlGetAttribute(xmlData, "Function");

		// An empty attribute becomes 0L rather than null, while text that is not a decimal long
		// makes Long.parseLong throw NumberFormatException out of the constructor; for example
		// SequenceNumber="17" gives 17 and SequenceNumber="" gives 0.
		if (xmlHasAttribute(xmlData, "SequenceNumber"))
			m_SequenceNumber = xmlGetAttribute(xmlData, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(xmlData, "SequenceNumber"));


		// Same rule as the sequence number: empty text gives 0L, non-numeric text throws.
		if (xmlHasChild(xmlData, "sixml:UsrId"))
			m_UsrId = xmlGetChild(xmlData, "sixml:UsrId").getTextContent().isEmpty() ? 0L : Long.parseLong(xmlGetChild(xmlData, "sixml:UsrId").getTextContent());

		// Each nested element is passed to its type's own XmlNode constructor, which parses that
		// element's contents.
		if (xmlHasChild(xmlData, "sixml:Amount"))
			m_Amount = new Amount(xmlGetChild(xmlData, "sixml:Amount"));

		if (xmlHasChild(xmlData, "sixml:AmountTip"))
			m_AmountTip = new AmountTip(xmlGetChild(xmlData, "sixml:AmountTip"));

		if (xmlHasChild(xmlData, "sixml:TransactionData"))
			m_TransactionData = new TransactionData(xmlGetChild(xmlData, "sixml:TransactionData"));

		if (xmlHasChild(xmlData, "sixml:MerchantOptionList"))
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(xmlData, "sixml:MerchantOptionList"));

		if (xmlHasChild(xmlData, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(xmlData, "sixml:AccessibilityOptionList"));

		if (xmlHasChild(xmlData, "sixml:CustomerData"))
			m_CustomerData = new CustomerData(xmlGetChild(xmlData, "sixml:CustomerData"));

		// The raw text content is kept as is, so an empty Language element yields an empty string,
		// not null.
		if (xmlHasChild(xmlData, "sixml:Language"))
			m_Language = xmlGetChild(xmlData, "sixml:Language").getTextContent();

		if (xmlHasChild(xmlData, "sixml:Basket"))
			m_Basket = new Basket(xmlGetChild(xmlData, "sixml:Basket"));
	}

	/**
	 * Nested objects are rebuilt through their own copy constructors, so later edits to the copy's
	 * Amount, Basket and the rest do not reach other; Strings and Longs are shared because they
	 * are immutable.
	 */
	public Request_PurchasePhoneAuthorized(Request_PurchasePhoneAuthorized other)
	{
		super(other);

		this.m_FunctionGroup          = null;
		this.m_Function               = null;
		this.m_SequenceNumber         = null;
		this.m_UsrId                  = null;
		this.m_Amount                 = null;
		this.m_AmountTip              = null;
		this.m_TransactionData        = null;
		this.m_MerchantOptionList     = null;
		this.m_AccessibilityOptionList = null;
		this.m_CustomerData           = null;
		this.m_Language               = null;
		this.m_Basket                 = null;

		this.m_FunctionGroup = other.m_FunctionGroup;
		this.m_Function = other.m_Function;
		this.m_SequenceNumber = other.m_SequenceNumber;

		this.m_UsrId = other.m_UsrId;
		this.m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
		this.m_AmountTip = other.m_AmountTip != null ? new AmountTip(other.m_AmountTip) : null;
		this.m_TransactionData = other.m_TransactionData != null ? new TransactionData(other.m_TransactionData) : null;
		this.m_MerchantOptionList = other.m_MerchantOptionList != null ? new MerchantOptionList(other.m_MerchantOptionList) : null;
		this.m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
		this.m_CustomerData = other.m_CustomerData != null ? new CustomerData(other.m_CustomerData) : null;
		this.m_Language = other.m_Language;
		this.m_Basket = other.m_Basket != null ? new Basket(other.m_Basket) : null;
	}

	@Override
	public String getFunctionGroup()
	{
		return this.m_FunctionGroup;
	}

	public void setFunctionGroup(String value)
	{
		this.m_FunctionGroup = value;
	}

	@Override
	public String getFunction()
	{
		return this.m_Function;
	}

	public void setFunction(String value)
	{
		this.m_Function = value;
	}

	@Override
	public Long getSequenceNumber()
	{
		return this.m_SequenceNumber;
	}

	public void setSequenceNumber(Long value)
	{
		this.m_SequenceNumber = value;
	}

	public Long getUsrId()
	{
		return this.m_UsrId;
	}

	public void setUsrId(Long value)
	{
		this.m_UsrId = value;
	}
	public Amount getAmount()
	{
		return this.m_Amount;
	}

	/**
	 * Setters store the given reference without copying, so a caller that mutates the object
	 * afterwards also changes this request; passing null drops the element from the XML output.
	 */
	public void setAmount(Amount value)
	{
		this.m_Amount = value;
	}
	public AmountTip getAmountTip()
	{
		return this.m_AmountTip;
	}

	public void setAmountTip(AmountTip value)
	{
		this.m_AmountTip = value;
	}
	public TransactionData getTransactionData()
	{
		return this.m_TransactionData;
	}

	public void setTransactionData(TransactionData value)
	{
		this.m_TransactionData = value;
	}
	public MerchantOptionList getMerchantOptionList()
	{
		return this.m_MerchantOptionList;
	}

	public void setMerchantOptionList(MerchantOptionList value)
	{
		this.m_MerchantOptionList = value;
	}
	public AccessibilityOptionList getAccessibilityOptionList()
	{
		return this.m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(AccessibilityOptionList value)
	{
		this.m_AccessibilityOptionList = value;
	}
	public CustomerData getCustomerData()
	{
		return this.m_CustomerData;
	}

	public void setCustomerData(CustomerData value)
	{
		this.m_CustomerData = value;
	}

	public String getLanguage()
	{
		return this.m_Language;
	}

	public void setLanguage(String value)
	{
		this.m_Language = value;
	}
	public Basket getBasket()
	{
		return this.m_Basket;
	}

	public void setBasket(Basket value)
	{
		this.m_Basket = value;
	}

	/**
	 * Builds a new sixml:Request node on every call: attributes first, then children in a fixed
	 * order, from UsrId through Basket, each only when non-null. Feeding the result back into the
	 * XmlNode constructor reproduces the same field values.
	 */
	@Override
	public XmlNode toXmlNode()
	{
		XmlNode xmlData;
		xmlData = new XmlNode("sixml:Request");
		// Declares the sixml prefix used by every element name written below.
		xmlSetAttribute(xmlData, "xmlns:sixml", "http://www.worldline.com/");

		if (m_FunctionGroup != null)
			xmlSetAttribute(xmlData, "FunctionGroup", m_FunctionGroup);

		if (m_Function != null)
			xmlSetAttribute(xmlData, "Function", m_Function);

		if (m_SequenceNumber != null)
			xmlSetAttribute(xmlData, "SequenceNumber", m_SequenceNumber.toString());


		// UsrId is written as decimal text, which the parsing constructor reads back with
		// Long.parseLong.
		if (m_UsrId != null)
			xmlAddChild(xmlData, "sixml:UsrId", m_UsrId.toString());

		if (m_Amount != null)
			xmlAddChild(xmlData, "sixml:Amount", m_Amount);

		if (m_AmountTip != null)
			xmlAddChild(xmlData, "sixml:AmountTip", m_AmountTip);

		if (m_TransactionData != null)
			xmlAddChild(xmlData, "sixml:TransactionData", m_TransactionData);

		if (m_MerchantOptionList != null)
			xmlAddChild(xmlData, "sixml:MerchantOptionList", m_MerchantOptionList);

		if (m_AccessibilityOptionList != null)
			xmlAddChild(xmlData, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);

		if (m_CustomerData != null)
			xmlAddChild(xmlData, "sixml:CustomerData", m_CustomerData);

		if (m_Language != null)
			xmlAddChild(xmlData, "sixml:Language", m_Language);

		if (m_Basket != null)
			xmlAddChild(xmlData, "sixml:Basket", m_Basket);

		return xmlData;
	}

	/**
	 * Lets code that holds only an XmlNode create this message type through the
	 * SixmlMessageFactories.Factory interface; it simply delegates to the parsing constructor, so
	 * that constructor's NumberFormatException cases apply here too.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode xmlData) {
			return new Request_PurchasePhoneAuthorized(xmlData);
		}
	}

}
