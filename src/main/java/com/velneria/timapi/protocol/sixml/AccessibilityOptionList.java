/*
 * Represents a SIXML AccessibilityOptionList element: an optional numeric AccessibilityMode child
 * and any number of AccessibilityOption children, mapped to and from an XmlNode. The option list
 * is created once and never replaced, and there is no setter for it, so callers change it through
 * the live list that getAccessibilityOption returns.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityOptionList extends SixmlContainer
{
	private Long m_AccessibilityMode;
	/**
	 * The list is final and never null, and an element with no option children leaves it empty.
	 */
	private final List<AccessibilityOption> m_AccessibilityOption = new ArrayList<>();

	public AccessibilityOptionList()
	{
		m_AccessibilityMode = null;
	}

	public AccessibilityOptionList(final AccessibilityOptionList i_value)
	{
		super(i_value);
		m_AccessibilityMode = i_value.m_AccessibilityMode;
		// Each option is deep-copied, and a null entry stays null at the same position.
		for (final AccessibilityOption option : i_value.m_AccessibilityOption)
			m_AccessibilityOption.add(option != null ? new AccessibilityOption(option) : null);
	}

	public AccessibilityOptionList(final XmlNode i_node)
	{
		if (xmlHasChild(i_node, "sixml:AccessibilityMode"))
			m_AccessibilityMode = (!xmlGetChild(i_node, "sixml:AccessibilityMode").getTextContent().isEmpty()) ? Long.parseLong(xmlGetChild(i_node, "sixml:AccessibilityMode").getTextContent()) : 0L;
		for (final XmlNode child : xmlGetChildren(i_node, "sixml:AccessibilityOption"))
		{
			final AccessibilityOption option = new AccessibilityOption(child);
			m_AccessibilityOption.add(option);
		}
	}

	public Long getAccessibilityMode()
	{
		return m_AccessibilityMode;
	}

	public void setAccessibilityMode(final Long i_value)
	{
		m_AccessibilityMode = i_value;
	}

	public List<AccessibilityOption> getAccessibilityOption()
	{
		return m_AccessibilityOption;
	}

	@Override
	public XmlNode toXmlNode()
	{
		XmlNode children = new XmlNode("sixml:AccessibilityOptionList");
		if (m_AccessibilityMode != null)
			xmlAddChild(children, "sixml:AccessibilityMode", m_AccessibilityMode.toString());
		// Options are written in list order after the mode child.
		for (final AccessibilityOption option : m_AccessibilityOption)
			xmlAddChild(children, "sixml:AccessibilityOption", option);
		return children;
	}
}
