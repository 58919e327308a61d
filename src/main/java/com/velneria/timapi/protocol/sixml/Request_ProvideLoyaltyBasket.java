/*
 * Models a request carrying a function group, a function name, an optional sequence number and two
 * optional nested parts: a loyalty basket and an accessibility option list. An instance is built
 * empty with defaults, copied from another, or parsed from an XmlNode through the nested Factory.
 * Setters change fields in any order, and toXmlNode writes the current state as a sixml:Request
 * element, leaving out every null field.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_ProvideLoyaltyBasket extends SixmlMessage
{
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private LoyaltyBasket m_LoyaltyBasket = null;
	private AccessibilityOptionList m_AccessibilityOptionList = null;

	/**
	 * Presets the identifiers to "NonFinTransaction" and "ProvideLoyaltyBasket"; the sequence
	 * number stays null, so it is left out of the XML until set.
	 */
	public Request_ProvideLoyaltyBasket()
	{
		setFunctionGroup("NonFinTransaction");
		setFunction("ProvideLoyaltyBasket");
	}

	/**
	 * The immutable String and Long values are shared, while each nested part is rebuilt through
	 * its own copy constructor; a null part stays null.
	 */
	public Request_ProvideLoyaltyBasket(Request_ProvideLoyaltyBasket other)
	{
		super(other);
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_LoyaltyBasket = other.m_LoyaltyBasket != null ? new LoyaltyBasket(other.m_LoyaltyBasket) : null;
		m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
	}

	/**
	 * Applies no defaults, so a missing attribute or child leaves its field null.
	 */
	public Request_ProvideLoyaltyBasket(XmlNode node)
	{
		if (xmlHasAttribute(node, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		if (xmlHasAttribute(node, "Function"))
			m_Function = xmlGetAttribute(node, "Function");
		if (xmlHasAttribute(node, "SequenceNumber"))
			m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
		if (xmlHasChild(node, "sixml:LoyaltyBasket"))
			m_LoyaltyBasket = new LoyaltyBasket(xmlGetChild(node, "sixml:LoyaltyBasket"));
		if (xmlHasChild(node, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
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

	public LoyaltyBasket getLoyaltyBasket()
	{
		return m_LoyaltyBasket;
	}

	public void setLoyaltyBasket(LoyaltyBasket value)
	{
		m_LoyaltyBasket = value;
	}

	public AccessibilityOptionList getAccessibilityOptionList()
	{
		return m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(AccessibilityOptionList value)
	{
		m_AccessibilityOptionList = value;
	}

	@Override
	public XmlNode toXmlNode()
	{
		// The prefix is declared on the root so the prefixed child names resolve. Children follow
		// a fixed order, with the basket before the accessibility options.
		XmlNode node = new XmlNode("sixml:Request");
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		if (m_SequenceNumber != null)
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		if (m_LoyaltyBasket != null)
		{
			xmlAddChild(node, "sixml:LoyaltyBasket", m_LoyaltyBasket);
		}
		if (m_AccessibilityOptionList != null)
		{
			xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		}
		return node;
	}

	/**
	 * Delegates to the XmlNode constructor, so all parsing rules live there.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode node)
		{
			return new Request_ProvideLoyaltyBasket(node);
		}
	}
}
