/*
 * Represents a status WakeUp notification with no payload, only the FunctionGroup and Function
 * attributes. It can be built from defaults, copied, or read from an XmlNode, and toXmlNode writes
 * both attributes back, omitting any that are null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class  Notification_WakeUp extends SixmlMessage
{
	private String m_FunctionGroup = null;
	private String m_Function = null;

	public Notification_WakeUp()
	{
		setFunctionGroup("Status");
		setFunction("WakeUp");
	}

	public Notification_WakeUp(Notification_WakeUp o)
	{
		super(o);
		m_FunctionGroup = o.m_FunctionGroup;
		m_Function = o.m_Function;
	}

	public Notification_WakeUp(XmlNode node)
	{
		// Attributes are read only if present, so a node lacking them gives null fields rather
		// than the defaults "Status" and "WakeUp".
		if (xmlHasAttribute(node, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");

		if (xmlHasAttribute(node, "Function"))
			m_Function = xmlGetAttribute(node, "Function");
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

	@Override
	public XmlNode toXmlNode()
	{
		XmlNode node = new XmlNode("sixml:Notification");

		// This attribute is written unconditionally, so an instance with both fields null still
		// serializes to an element carrying the namespace declaration.
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);

		if (m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);

		return node;
	}

	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode node)
		{
			return new Notification_WakeUp(node);
		}
	}
}
