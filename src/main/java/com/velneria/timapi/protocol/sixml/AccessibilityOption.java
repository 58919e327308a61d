/*
 * Represents one SIXML AccessibilityOption element, which is its text content plus an optional
 * AccessibilityOptionType attribute, built from and converted back to an XmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class AccessibilityOption extends SixmlContainer
{
	private String m_value;
	private String m_AccessibilityOptionType;

	public AccessibilityOption()
	{
		// The default is an empty string rather than null, so toXmlNode sets text content even on
		// a freshly constructed object.
		m_value = "";
		m_AccessibilityOptionType = null;
	}

	public AccessibilityOption(final AccessibilityOption i_value)
	{
		super(i_value);
		m_value = i_value.m_value;
		m_AccessibilityOptionType = i_value.m_AccessibilityOptionType;
	}

	public AccessibilityOption(final XmlNode i_node)
	{
		// The text is taken as it is, and the attribute field stays null when the attribute is
		// missing.
		m_value = i_node.getTextContent();
		if (xmlHasAttribute(i_node, "AccessibilityOptionType"))
			m_AccessibilityOptionType = xmlGetAttribute(i_node, "AccessibilityOptionType");
	}

	public String getValue()
	{
		return m_value;
	}

	public void setValue(final String i_value)
	{
		m_value = i_value;
	}

	public String getAccessibilityOptionType()
	{
		return m_AccessibilityOptionType;
	}

	public void setAccessibilityOptionType(final String i_value)
	{
		m_AccessibilityOptionType = i_value;
	}

	@Override
	public XmlNode toXmlNode()
	{
		XmlNode children = new XmlNode("sixml:AccessibilityOption");
		children.setTextContent(m_value);
		// The attribute is written only when it is set, matching the presence check on parsing.
		if (m_AccessibilityOptionType != null)
			xmlSetAttribute(children, "AccessibilityOptionType", m_AccessibilityOptionType);
		return children;
	}
}
