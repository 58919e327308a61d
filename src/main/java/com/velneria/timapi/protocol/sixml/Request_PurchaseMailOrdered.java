/*
 * Represents one request message and converts it to and from an XmlNode. The default constructor
 * sets FunctionGroup to "FinTransaction" and Function to "PurchaseMailOrdered". Unlike the
 * forced-acceptance request, it has no tip amount field. Data enters through the setters, the copy
 * constructor or the XML constructor, and leaves through the getters or toXmlNode, which writes
 * only the fields that are not null. The nested Factory creates the message from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_PurchaseMailOrdered extends SixmlMessage
{
	/**
	 * A null field means the value is absent: it is skipped when writing and stays null when the
	 * input lacks it.
	 */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_UsrId = null;
	private Amount m_Amount = null;
	private TransactionData m_TransactionData = null;
	private MerchantOptionList m_MerchantOptionList = null;
	private AccessibilityOptionList m_AccessibilityOptionList = null;
	private CustomerData m_CustomerData = null;
	private String m_Language = null;
	private Basket m_Basket = null;

	/**
	 * Gives a new request its function group and function; all other values remain null until set.
	 */
	public Request_PurchaseMailOrdered()
	{
		super();
		setFunctionGroup("FinTransaction");
		setFunction("PurchaseMailOrdered");
	}


	/**
	 * Nested values are duplicated through their copy constructors, so the two messages can be
	 * changed independently; String and Long values are shared because they cannot change.
	 */
	public Request_PurchaseMailOrdered(Request_PurchaseMailOrdered other)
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
	}

	/**
	 * No defaults are applied here, so a node without FunctionGroup or Function attributes leaves
	 * those fields null.
	 */
	public Request_PurchaseMailOrdered(XmlNode xml)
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
			// An empty attribute becomes 0, not null, so SequenceNumber="" is later written back
			// as "0"; non-numeric text makes Long.parseLong throw NumberFormatException.
			m_SequenceNumber = (!xmlGetAttribute(xml, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(xml, "SequenceNumber")) : 0);
		}

		if (xmlHasChild(xml, "sixml:UsrId"))
		{
			// An empty UsrId element gives 0, and the text "7" gives 7.
			m_UsrId = (!xmlGetChild(xml, "sixml:UsrId").getTextContent().isEmpty() ? Long.parseLong(xmlGetChild(xml, "sixml:UsrId").getTextContent()) : 0);
		}

		if (xmlHasChild(xml, "sixml:Amount"))
		{
			m_Amount = new Amount(xmlGetChild(xml, "sixml:Amount"));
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
			// The Language text is kept unchanged, and an empty element yields "" rather than
			// null.
			m_Language = xmlGetChild(xml, "sixml:Language").getTextContent();
		}

		if (xmlHasChild(xml, "sixml:Basket"))
		{
			m_Basket = new Basket(xmlGetChild(xml, "sixml:Basket"));
		}
	}


	/**
	 * Accessors hold plain references with no copying or checks, so a value changed through a
	 * returned object is reflected in this message.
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
		// A new node is built on every call, so the node returned earlier is not affected by later
		// setter calls.
		XmlNode xml = new XmlNode("sixml:Request");

		// The sixml prefix used by every child element is declared here on the root.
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

		// The blocks run in a fixed sequence, from UsrId to Basket, and that sequence sets the
		// element order of the output.
		if(m_UsrId != null)
		{
			xmlAddChild(xml, "sixml:UsrId", m_UsrId.toString());
		}

		if(m_Amount != null)
		{
			xmlAddChild(xml, "sixml:Amount", m_Amount);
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
	 * Each call parses the node through the XML constructor, so malformed numbers surface here as
	 * NumberFormatException.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode xml)
		{
			return new Request_PurchaseMailOrdered(xml);
		}
	}
}
