/*
 * Represents a notification that carries app payload data and accessibility options, and converts
 * it to and from an XmlNode. The XmlNode constructor reads optional attributes and child elements
 * into the fields. toXmlNode writes the non-null fields back out under a sixml:Notification
 * element. The nested Factory wraps the node constructor so code that holds only the
 * SixmlMessageFactories.Factory interface can obtain this type.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class  Notification_ThirdPartyAppData extends SixmlMessage
{
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private ThirdPartyAppPayload m_ThirdPartyAppPayload = null;
	private AccessibilityOptionList m_AccessibilityOptionList = null;

	public Notification_ThirdPartyAppData()
	{
		// Only the no-argument constructor sets these defaults. A message built from XML keeps
		// whatever the node held.
		setFunctionGroup("NonFinTransaction");
		setFunction("ThirdPartyAppData");
	}

	public Notification_ThirdPartyAppData(Notification_ThirdPartyAppData o)
	{
		super(o);
		m_FunctionGroup = o.m_FunctionGroup;
		m_Function = o.m_Function;
		// A non-null child is rebuilt through its own constructor from the source's child rather
		// than shared by reference; a null child stays null.
		m_ThirdPartyAppPayload = o.m_ThirdPartyAppPayload != null ? new ThirdPartyAppPayload(o.m_ThirdPartyAppPayload) : null;
		m_AccessibilityOptionList = o.m_AccessibilityOptionList != null ? new AccessibilityOptionList(o.m_AccessibilityOptionList) : null;
	}

	public Notification_ThirdPartyAppData(XmlNode node)
	{
		// Every attribute and child is optional here. An absent one leaves its field null, so a
		// node without a FunctionGroup attribute yields null from getFunctionGroup, not
		// "NonFinTransaction".
		if (xmlHasAttribute(node, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");

		if (xmlHasAttribute(node, "Function"))
			m_Function = xmlGetAttribute(node, "Function");

		if (xmlHasChild(node, "sixml:ThirdPartyAppPayload"))
			m_ThirdPartyAppPayload = new ThirdPartyAppPayload(xmlGetChild(node, "sixml:ThirdPartyAppPayload"));

		if (xmlHasChild(node, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
	}

	@Override
	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}

	public void setFunctionGroup(String str)
	{
		m_FunctionGroup = str;
	}

	@Override
	public String getFunction()
	{
		return m_Function;
	}

	public void setFunction(String str)
	{
		m_Function = str;
	}

	public ThirdPartyAppPayload getThirdPartyAppPayload()
	{
		return m_ThirdPartyAppPayload;
	}

	public void setThirdPartyAppPayload(ThirdPartyAppPayload obj)
	{
		m_ThirdPartyAppPayload = obj;
	}

	public AccessibilityOptionList getAccessibilityOptionList()
	{
		return m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(AccessibilityOptionList obj)
	{
		m_AccessibilityOptionList = obj;
	}

	@Override
	public XmlNode toXmlNode()
	{
		XmlNode node = new XmlNode("sixml:Notification");

		// The namespace declaration is written on every call, even when all fields are null, so
		// the output always binds the sixml prefix.
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);

		if (m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);

		// Children are appended in a fixed order, payload before the accessibility list, and a
		// null field emits no element at all.
		if (m_ThirdPartyAppPayload != null)
			xmlAddChild(node, "sixml:ThirdPartyAppPayload", m_ThirdPartyAppPayload);

		if (m_AccessibilityOptionList != null)
			xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);

		return node;
	}

	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode node)
		{
			// No defaults are applied on this path, so the returned message reflects only what the
			// node contained.
			return new Notification_ThirdPartyAppData(node);
		}
	}
}
