/*
 * Models a financial-transaction Commit request carrying an optional sequence number,
 * accessibility options, a Repeat value and an amount. The no-argument constructor presets
 * FunctionGroup and Function, the copy constructor duplicates an instance, and the XmlNode
 * constructor, also used by the nested Factory, parses a received element; toXmlNode writes the
 * fields back as a sixml:Request element. A null field is left out of the XML, and a missing
 * attribute or child leaves its field null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Commit extends SixmlMessage
{
	public Request_Commit()
	{
		super();

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_AccessibilityOptionList = null;
		m_Repeat = null;
		m_Amount = null;

		setFunctionGroup("FinTransaction");
		setFunction("Commit");
	}

	/**
	 * String and Long fields are shared with org since they are immutable; a non-null
	 * AccessibilityOptionList or Amount is passed to its own copy constructor, giving the copy new
	 * instances.
	 */
	public Request_Commit(Request_Commit org)
	{
		super(org);

		this.m_FunctionGroup = null;
		this.m_Function = null;
		this.m_SequenceNumber = null;
		this.m_AccessibilityOptionList = null;
		this.m_Repeat = null;
		this.m_Amount = null;

		this.m_FunctionGroup = org.m_FunctionGroup;
		this.m_Function = org.m_Function;
		this.m_SequenceNumber = org.m_SequenceNumber;
		this.m_AccessibilityOptionList = ((org.m_AccessibilityOptionList != null) ? new AccessibilityOptionList(org.m_AccessibilityOptionList) : null);
		this.m_Repeat = org.m_Repeat;
		this.m_Amount = ((org.m_Amount != null) ? new Amount(org.m_Amount) : null);
	}

	/**
	 * Presets nothing, so a node lacking FunctionGroup or Function leaves those fields null rather
	 * than FinTransaction and Commit.
	 */
	public Request_Commit(XmlNode xmlnode)
	{
		super();

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_AccessibilityOptionList = null;
		m_Repeat = null;
		m_Amount = null;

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
			m_SequenceNumber = xmlGetAttribute(xmlnode, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xmlnode, "SequenceNumber")); 
		}
		if (xmlHasChild(xmlnode, "sixml:AccessibilityOptionList"))
		{
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(xmlnode, "sixml:AccessibilityOptionList"));
		}
		if (xmlHasAttribute(xmlnode, "Repeat"))
		{
			// Repeat is an attribute, not a child element, and is parsed like SequenceNumber:
			// empty text gives 0, "3" gives 3, and non-numeric text makes Long.parseLong throw
			// NumberFormatException.
			m_Repeat = xmlGetAttribute(xmlnode, "Repeat").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xmlnode, "Repeat")); 
		}
		if (xmlHasChild(xmlnode, "sixml:Amount"))
		{
			m_Amount = new Amount(xmlGetChild(xmlnode, "sixml:Amount"));
		}

	}	

	public static class Factory implements SixmlMessageFactories.Factory
	{
		public SixmlMessage createMessage (XmlNode xmlnode)
		{
			return new Request_Commit(xmlnode);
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

	public AccessibilityOptionList getAccessibilityOptionList() { return m_AccessibilityOptionList; }
	public void setAccessibilityOptionList(AccessibilityOptionList in) { m_AccessibilityOptionList = in; }

	public Long getRepeat() { return m_Repeat; }
	public void setRepeat(Long in) { m_Repeat = in; }

	public Amount getAmount() { return m_Amount; }
	public void setAmount(Amount in) { m_Amount = in; }

	@Override
	public XmlNode toXmlNode()
	{
		XmlNode xmlnode = new XmlNode("sixml:Request");

		xmlSetAttribute(xmlnode, "xmlns:sixml", "http://www.worldline.com/");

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
		if (m_AccessibilityOptionList != null)
		{
			xmlAddChild(xmlnode, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		}
		// Repeat is written as an attribute even though it is checked after a child element; a
		// null value omits it, so parsing the output restores null.
		if (m_Repeat != null)
		{
			xmlSetAttribute(xmlnode, "Repeat", m_Repeat.toString());
		}
		if (m_Amount != null)
		{
			xmlAddChild(xmlnode, "sixml:Amount", m_Amount);
		}

		return xmlnode;
	}

	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private AccessibilityOptionList m_AccessibilityOptionList; 
	/**
	 * Boxed so it can be null, meaning no Repeat attribute.
	 */
	private Long m_Repeat; 
	private Amount m_Amount; 

}
