/*
 * Represents one request message and converts it to and from an XmlNode. The default constructor
 * sets FunctionGroup to "FinTransaction" and Function to "PurchaseForcedAcceptance". Values come
 * in through the setters, the XML constructor or the copy constructor, and go out through the
 * getters or toXmlNode. toXmlNode writes FunctionGroup, Function and SequenceNumber as attributes
 * and every other value as a child element. Every field may be null, meaning the value is absent,
 * and the nested Factory builds this message from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_PurchaseForcedAcceptance extends SixmlMessage
{
	/**
	 * Every field starts null; a null field is left out by toXmlNode, and it stays null after
	 * parsing when its attribute or element is missing.
	 */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_UsrId = null;
	private Amount m_Amount = null;
	private AmountTip m_AmountTip = null;
	private TransactionData m_TransactionData = null;
	private MerchantOptionList m_MerchantOptionList = null;
	private AccessibilityOptionList m_AccessibilityOptionList = null;
	private CustomerData m_CustomerData = null;
	private String m_Language = null;
	private Basket m_Basket = null;

	/**
	 * Sets the two identifying values so that a new request names its function group and function;
	 * all other fields stay null until they are set.
	 */
	public Request_PurchaseForcedAcceptance()
	{
		super();
		setFunctionGroup("FinTransaction");
		setFunction("PurchaseForcedAcceptance");
	}


	/**
	 * Nested objects are copied through their own copy constructors, so edits to the copy's
	 * Amount, Basket and the rest do not reach the source; Strings and Longs are shared because
	 * they are immutable.
	 */
	public Request_PurchaseForcedAcceptance(Request_PurchaseForcedAcceptance other)
	{
		super(other);
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_UsrId = other.m_UsrId;
		m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
		m_AmountTip = other.m_AmountTip != null ? new AmountTip(other.m_AmountTip) : null;
		m_TransactionData = other.m_TransactionData != null ? new TransactionData(other.m_TransactionData) : null;
		m_MerchantOptionList = other.m_MerchantOptionList != null ? new MerchantOptionList(other.m_MerchantOptionList) : null;
		m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
		m_CustomerData = other.m_CustomerData != null ? new CustomerData(other.m_CustomerData) : null;
		m_Language = other.m_Language;
		m_Basket = other.m_Basket != null ? new Basket(other.m_Basket) : null;
	}

	/**
	 * Unlike the default constructor, this one sets no default FunctionGroup or Function; they
	 * come only from the node's attributes and stay null when those are absent.
	 */
	public Request_PurchaseForcedAcceptance(XmlNode xml)
	{
		super();

		if (xmlHasAttribute(xml, "FunctionGroup"))
		{
			m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
		}

		if (xmlHasAttribute(xml, "Function"))
		{
			m_Function = xmlGetAttribute(xml, "Function");
		}

		if (xmlHasAttribute(xml, "SequenceNumber"))
		{
			// A present but empty attribute gives 0 rather than null, so SequenceNumber="" parses
			// to 0 and is later written back as "0"; text that is not a whole number makes
			// Long.parseLong throw NumberFormatException.
			m_SequenceNumber = (!xmlGetAttribute(xml, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(xml, "SequenceNumber")) : 0);
		}

		if (xmlHasChild(xml, "sixml:UsrId"))
		{
			// The child text follows the same rule: an empty UsrId element yields 0, while the
			// text "42" yields 42.
			m_UsrId = (!xmlGetChild(xml, "sixml:UsrId").getTextContent().isEmpty() ? Long.parseLong(xmlGetChild(xml, "sixml:UsrId").getTextContent()) : 0);
		}

		if (xmlHasChild(xml, "sixml:Amount"))
		{
			m_Amount = new Amount(xmlGetChild(xml, "sixml:Amount"));
		}

		if (xmlHasChild(xml, "sixml:AmountTip"))
		{
			m_AmountTip = new AmountTip(xmlGetChild(xml, "sixml:AmountTip"));
		}

		if (xmlHasChild(xml, "sixml:TransactionData"))
		{
			m_TransactionData = new TransactionData(xmlGetChild(xml, "sixml:TransactionData"));
		}

		if (xmlHasChild(xml, "sixml:MerchantOptionList"))
		{
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(xml, "sixml:MerchantOptionList"));
		}

		if (xmlHasChild(xml, "sixml:AccessibilityOptionList"))
		{
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(xml, "sixml:AccessibilityOptionList"));
		}

		if (xmlHasChild(xml, "sixml:CustomerData"))
		{
			m_CustomerData = new CustomerData(xmlGetChild(xml, "sixml:CustomerData"));
		}

		if (xmlHasChild(xml, "sixml:Language"))
		{
			// The text is stored exactly as read, with no trimming, and an empty element gives an
			// empty string rather than null.
			m_Language = xmlGetChild(xml, "sixml:Language").getTextContent();
		}

		if (xmlHasChild(xml, "sixml:Basket"))
		{
			m_Basket = new Basket(xmlGetChild(xml, "sixml:Basket"));
		}
	}


	/**
	 * The getters and setters store and return references directly, with no copying or validation,
	 * so setting null drops that value from the next toXmlNode output.
	 */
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

	public AmountTip getAmountTip()
	{
		return m_AmountTip;
	}
	public void setAmountTip(AmountTip value)
	{
		m_AmountTip = value;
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


	@Override
	public XmlNode toXmlNode()
	{
		// Builds a new node on each call; the root name is shared by requests, and the Function
		// attribute is what distinguishes this one.
		XmlNode xml = new XmlNode("sixml:Request");

		// The namespace is declared on the root so that the sixml: prefix used on every child
		// element resolves.
		xmlSetAttribute(xml, "xmlns:sixml", "http://www.worldline.com/");

		if(m_FunctionGroup != null)
		{
			xmlSetAttribute(xml, "FunctionGroup", m_FunctionGroup);
		}

		if(m_Function != null)
		{
			xmlSetAttribute(xml, "Function", m_Function);
		}

		if(m_SequenceNumber != null)
		{
			xmlSetAttribute(xml, "SequenceNumber", m_SequenceNumber.toString());
		}

		// Children are appended in a fixed order, from UsrId through Basket, and moving a block
		// changes the element order in the output.
		if(m_UsrId != null)
		{
			xmlAddChild(xml, "sixml:UsrId", m_UsrId.toString());
		}

		if(m_Amount != null)
		{
			// Nested objects use the xmlAddChild overload that takes the object itself rather than
			// text.
			xmlAddChild(xml, "sixml:Amount", m_Amount);
		}

		if(m_AmountTip != null)
		{
			xmlAddChild(xml, "sixml:AmountTip", m_AmountTip);
		}

		if(m_TransactionData != null)
		{
			xmlAddChild(xml, "sixml:TransactionData", m_TransactionData);
		}

		if(m_MerchantOptionList != null)
		{
			xmlAddChild(xml, "sixml:MerchantOptionList", m_MerchantOptionList);
		}

		if(m_AccessibilityOptionList != null)
		{
			xmlAddChild(xml, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		}

		if(m_CustomerData != null)
		{
			xmlAddChild(xml, "sixml:CustomerData", m_CustomerData);
		}

		if(m_Language != null)
		{
			xmlAddChild(xml, "sixml:Language", m_Language);
		}

		if(m_Basket != null)
		{
			xmlAddChild(xml, "sixml:Basket", m_Basket);
		}

		return xml;
	}

	/**
	 * Each call returns a new message parsed by the XML constructor, so it follows the same null
	 * and zero rules and throws the same parse exceptions.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode xml)
		{
			return new Request_PurchaseForcedAcceptance(xml);
		}
	}
}
