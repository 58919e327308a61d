/*
 * Represents a ProvideVasResult request: function identifiers, an optional sequence number, an
 * optional accessibility option list and a repeated list of information entries. It is built empty
 * with defaults, copied, or parsed from an XmlNode via the nested Factory, and toXmlNode
 * serializes it into a sixml:Request element. The entry list is the only field without a setter.
 * It is final and always present, so callers fill it through its getter.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class Request_ProvideVasResult extends SixmlMessage
{
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private AccessibilityOptionList m_AccessibilityOptionList = null;
	/**
	 * Never null. It starts empty and is filled by the XML constructor, the copy constructor, or
	 * callers through getVasInformationList.
	 */
	private final List<VasInformationList> m_VasInformationList = new ArrayList<>();

	public Request_ProvideVasResult()
	{
		setFunctionGroup("NonFinTransaction");
		setFunction("ProvideVasResult");
	}

	public Request_ProvideVasResult(Request_ProvideVasResult other)
	{
		super(other);
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
		// Each entry is rebuilt through its copy constructor. Null entries stay null, so the
		// positions match the original list.
		for (VasInformationList item : other.m_VasInformationList)
			m_VasInformationList.add(item != null ? new VasInformationList(item) : null);
	}

	public Request_ProvideVasResult(XmlNode node)
	{
		if (xmlHasAttribute(node, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		if (xmlHasAttribute(node, "Function"))
			m_Function = xmlGetAttribute(node, "Function");
		if (xmlHasAttribute(node, "SequenceNumber"))
			m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
		if (xmlHasChild(node, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
		// Appends every matching child in document order; with no such children the list stays
		// empty.
		for (XmlNode item : xmlGetChildren(node, "sixml:VasInformationList"))
			m_VasInformationList.add(new VasInformationList(item));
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

	public AccessibilityOptionList getAccessibilityOptionList()
	{
		return m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(AccessibilityOptionList value)
	{
		m_AccessibilityOptionList = value;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it appear in later toXmlNode
	 * output.
	 */
	public List<VasInformationList> getVasInformationList()
	{
		return m_VasInformationList;
	}

	@Override
	public XmlNode toXmlNode()
	{
		XmlNode node = new XmlNode("sixml:Request");
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		if (m_SequenceNumber != null)
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		if (m_AccessibilityOptionList != null)
		{
			xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		}
		// Writes one child per entry in list order, after the accessibility options; an empty list
		// adds no children.
		for (VasInformationList item : m_VasInformationList)
		{
			xmlAddChild(node, "sixml:VasInformationList", item);
		}
		return node;
	}

	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode node)
		{
			return new Request_ProvideVasResult(node);
		}
	}
}
