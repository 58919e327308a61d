/*
 * Holds a purchase request: function identifiers, an optional sequence number and user id, and
 * optional parts for amount, transaction data, merchant and accessibility options, customer data,
 * language, basket, tip, loyalty coupons and discount. The no-argument constructor prepares an
 * outgoing "FinTransaction"/"Purchase" request, the copy constructor duplicates one, and the
 * XmlNode constructor, reached through the nested Factory, parses one. toXmlNode writes the three
 * identifiers as attributes and every other non-null field as a child of a sixml:Request element,
 * in the order the fields are declared.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Purchase extends SixmlMessage
{
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	/**
	 * Carried as the text of a sixml:UsrId child element, not as an attribute like the sequence
	 * number.
	 */
	private Long m_UsrId = null;
	private Amount m_Amount = null;
	private TransactionData m_TransactionData = null;
	private MerchantOptionList m_MerchantOptionList = null;
	private AccessibilityOptionList m_AccessibilityOptionList = null;
	private CustomerData m_CustomerData = null;
	/**
	 * A plain text child, with no nested structure unlike the other optional parts.
	 */
	private String m_Language = null;
	private Basket m_Basket = null;
	private AmountTip m_AmountTip = null;
	private LoyaltyCouponList m_LoyaltyCouponList = null;
	private AmountDiscount m_AmountDiscount = null;

	/**
	 * The sequence number, user id and every part stay null until set, so a fresh request
	 * serializes only the two identifiers and the namespace declaration.
	 */
	public Request_Purchase()
	{
		setFunctionGroup("FinTransaction");
		setFunction("Purchase");
	}

	/**
	 * The Long and String fields are shared because they are immutable. Each structured part is
	 * rebuilt by its own copy constructor, so the copy holds its own instances of those parts, and
	 * null parts stay null.
	 */
	public Request_Purchase(Request_Purchase other)
	{
		super(other);
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_UsrId = other.m_UsrId;
		m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
		m_TransactionData = other.m_TransactionData != null ? new TransactionData(other.m_TransactionData) : null;
		m_MerchantOptionList = other.m_MerchantOptionList != null ? new MerchantOptionList(other.m_MerchantOptionList) : null;
		m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
		m_CustomerData = other.m_CustomerData != null ? new CustomerData(other.m_CustomerData) : null;
		m_Language = other.m_Language;
		m_Basket = other.m_Basket != null ? new Basket(other.m_Basket) : null;
		m_AmountTip = other.m_AmountTip != null ? new AmountTip(other.m_AmountTip) : null;
		m_LoyaltyCouponList = other.m_LoyaltyCouponList != null ? new LoyaltyCouponList(other.m_LoyaltyCouponList) : null;
		m_AmountDiscount = other.m_AmountDiscount != null ? new AmountDiscount(other.m_AmountDiscount) : null;
	}

	/**
	 * Applies no defaults. Each field is set only when its attribute or child exists, and
	 * otherwise stays null.
	 */
	public Request_Purchase(XmlNode node)
	{
		if (xmlHasAttribute(node, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		if (xmlHasAttribute(node, "Function"))
			m_Function = xmlGetAttribute(node, "Function");
		if (xmlHasAttribute(node, "SequenceNumber"))
			m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
		if (xmlHasChild(node, "sixml:UsrId"))
			m_UsrId = !xmlGetChild(node, "sixml:UsrId").getTextContent().isEmpty() ? Long.parseLong(xmlGetChild(node, "sixml:UsrId").getTextContent()) : 0;
		if (xmlHasChild(node, "sixml:Amount"))
			m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
		if (xmlHasChild(node, "sixml:TransactionData"))
			m_TransactionData = new TransactionData(xmlGetChild(node, "sixml:TransactionData"));
		if (xmlHasChild(node, "sixml:MerchantOptionList"))
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(node, "sixml:MerchantOptionList"));
		if (xmlHasChild(node, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
		if (xmlHasChild(node, "sixml:CustomerData"))
			m_CustomerData = new CustomerData(xmlGetChild(node, "sixml:CustomerData"));
		if (xmlHasChild(node, "sixml:Language"))
			m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
		if (xmlHasChild(node, "sixml:Basket"))
			m_Basket = new Basket(xmlGetChild(node, "sixml:Basket"));
		if (xmlHasChild(node, "sixml:AmountTip"))
			m_AmountTip = new AmountTip(xmlGetChild(node, "sixml:AmountTip"));
		if (xmlHasChild(node, "sixml:LoyaltyCouponList"))
			m_LoyaltyCouponList = new LoyaltyCouponList(xmlGetChild(node, "sixml:LoyaltyCouponList"));
		if (xmlHasChild(node, "sixml:AmountDiscount"))
			m_AmountDiscount = new AmountDiscount(xmlGetChild(node, "sixml:AmountDiscount"));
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

	public Long getUsrId()
	{
		return m_UsrId;
	}

	public void setUsrId(Long value)
	{
		m_UsrId = value;
	}

	public Amount getAmount()
	{
		return m_Amount;
	}

	public void setAmount(Amount value)
	{
		m_Amount = value;
	}

	public TransactionData getTransactionData()
	{
		return m_TransactionData;
	}

	public void setTransactionData(TransactionData value)
	{
		m_TransactionData = value;
	}

	public MerchantOptionList getMerchantOptionList()
	{
		return m_MerchantOptionList;
	}

	public void setMerchantOptionList(MerchantOptionList value)
	{
		m_MerchantOptionList = value;
	}

	public AccessibilityOptionList getAccessibilityOptionList()
	{
		return m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(AccessibilityOptionList value)
	{
		m_AccessibilityOptionList = value;
	}

	public CustomerData getCustomerData()
	{
		return m_CustomerData;
	}

	public void setCustomerData(CustomerData value)
	{
		m_CustomerData = value;
	}

	public String getLanguage()
	{
		return m_Language;
	}

	public void setLanguage(String value)
	{
		m_Language = value;
	}

	public Basket getBasket()
	{
		return m_Basket;
	}

	public void setBasket(Basket value)
	{
		m_Basket = value;
	}

	public AmountTip getAmountTip()
	{
		return m_AmountTip;
	}

	public void setAmountTip(AmountTip value)
	{
		m_AmountTip = value;
	}

	public LoyaltyCouponList getLoyaltyCouponList()
	{
		return m_LoyaltyCouponList;
	}

	public void setLoyaltyCouponList(LoyaltyCouponList value)
	{
		m_LoyaltyCouponList = value;
	}

	public AmountDiscount getAmountDiscount()
	{
		return m_AmountDiscount;
	}

	public void setAmountDiscount(AmountDiscount value)
	{
		m_AmountDiscount = value;
	}

	@Override
	public XmlNode toXmlNode()
	{
		// Only FunctionGroup, Function and SequenceNumber become attributes. Everything else is
		// written as a child element.
		XmlNode node = new XmlNode("sixml:Request");
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		if (m_SequenceNumber != null)
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		if (m_UsrId != null)
			xmlAddChild(node, "sixml:UsrId", m_UsrId.toString());
		if (m_Amount != null)
		{
			xmlAddChild(node, "sixml:Amount", m_Amount);
		}
		if (m_TransactionData != null)
		{
			xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
		}
		if (m_MerchantOptionList != null)
		{
			xmlAddChild(node, "sixml:MerchantOptionList", m_MerchantOptionList);
		}
		if (m_AccessibilityOptionList != null)
		{
			xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		}
		if (m_CustomerData != null)
		{
			xmlAddChild(node, "sixml:CustomerData", m_CustomerData);
		}
		// Language is added as a text value like UsrId, while the structured parts are passed to
		// xmlAddChild as objects.
		if (m_Language != null)
		{
			xmlAddChild(node, "sixml:Language", m_Language);
		}
		if (m_Basket != null)
		{
			xmlAddChild(node, "sixml:Basket", m_Basket);
		}
		if (m_AmountTip != null)
		{
			xmlAddChild(node, "sixml:AmountTip", m_AmountTip);
		}
		if (m_LoyaltyCouponList != null)
		{
			xmlAddChild(node, "sixml:LoyaltyCouponList", m_LoyaltyCouponList);
		}
		if (m_AmountDiscount != null)
		{
			xmlAddChild(node, "sixml:AmountDiscount", m_AmountDiscount);
		}
		return node;
	}

	/**
	 * Lets a parser turn a node into this type without knowing its constructor. All parsing rules
	 * stay in the XmlNode constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode node)
		{
			return new Request_Purchase(node);
		}
	}
}
