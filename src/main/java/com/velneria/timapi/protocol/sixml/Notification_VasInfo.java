/*
 * Represents a status notification that holds optional VAS checkout information. It can be built
 * from defaults, copied from another instance, or read from an XmlNode. toXmlNode emits the
 * namespace declaration plus each non-null field under a sixml:Notification element.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class  Notification_VasInfo extends SixmlMessage
{
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private VasCheckoutInformation m_VasCheckoutInformation = null;

	public Notification_VasInfo()
	{
		// The defaults apply only here. The XmlNode constructor sets none, so a parsed node
		// lacking the Function attribute leaves getFunction returning null.
		setFunctionGroup("Status");
		setFunction("VasInfo");
	}

	public Notification_VasInfo(Notification_VasInfo o)
	{
		super(o);
		m_FunctionGroup = o.m_FunctionGroup;
		m_Function = o.m_Function;
		// A null source child stays null; otherwise a new VasCheckoutInformation is built from the
		// source's one.
		m_VasCheckoutInformation = o.m_VasCheckoutInformation != null ? new VasCheckoutInformation(o.m_VasCheckoutInformation) : null;
	}

	public Notification_VasInfo(XmlNode node)
	{
		if (xmlHasAttribute(node, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");

		if (xmlHasAttribute(node, "Function"))
			m_Function = xmlGetAttribute(node, "Function");

		// The child is looked up by its prefixed name, so an element without the sixml prefix
		// leaves the field null.
		if (xmlHasChild(node, "sixml:VasCheckoutInformation"))
			m_VasCheckoutInformation = new VasCheckoutInformation(xmlGetChild(node, "sixml:VasCheckoutInformation"));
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

	public VasCheckoutInformation getVasCheckoutInformation()
	{
		return m_VasCheckoutInformation;
	}

	public void setVasCheckoutInformation(VasCheckoutInformation obj)
	{
		m_VasCheckoutInformation = obj;
	}

	@Override
	public XmlNode toXmlNode()
	{
		XmlNode node = new XmlNode("sixml:Notification");

		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);

		if (m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);

		// Skipping a null child means a message without checkout information serializes as an
		// element with attributes only.
		if (m_VasCheckoutInformation != null)
			xmlAddChild(node, "sixml:VasCheckoutInformation", m_VasCheckoutInformation);

		return node;
	}

	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode node)
		{
			// This gives factory-based callers a typed message from a parsed node.
			return new Notification_VasInfo(node);
		}
	}
}
