/*
 * Models a status request as a small mutable bean whose three header values map one-to-one onto
 * attributes of a sixml:Request element. An instance comes from the no-argument constructor, which
 * presets the group and function names, from a copy of another instance, or from parsing an
 * XmlNode. toXmlNode writes the values back, and the nested Factory turns a received node into
 * this type.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_ApplicationInformation extends com.velneria.timapi.protocol.SixmlMessage
{
	public Request_ApplicationInformation()
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		setFunctionGroup("Status");
		setFunction("ApplicationInformation");
	}
	
	public Request_ApplicationInformation(Request_ApplicationInformation src)
	{
		super(src);
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_FunctionGroup = src.m_FunctionGroup;
		m_Function = src.m_Function;
		m_SequenceNumber = src.m_SequenceNumber;
	}
	
	public Request_ApplicationInformation(XmlNode src)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		// Only attributes present on the node are read and absent ones stay null. The group and
		// function names that the no-argument constructor presets are not applied here.
		if (this.xmlHasAttribute(src, "FunctionGroup"))
			m_FunctionGroup = this.xmlGetAttribute(src, "FunctionGroup");
		if (this.xmlHasAttribute(src, "Function"))
			m_Function = this.xmlGetAttribute(src, "Function");
		if (this.xmlHasAttribute(src, "SequenceNumber"))
			m_SequenceNumber = (!(this.xmlGetAttribute(src, "SequenceNumber").isEmpty()) ? Long.parseLong(this.xmlGetAttribute(src, "SequenceNumber")) : 0L);
	}
	
	private String m_FunctionGroup;
	
	@Override
	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}
	
	public void setFunctionGroup(String src)
	{
		m_FunctionGroup = src;
	}
	
	private String m_Function;
	
	@Override
	public String getFunction()
	{
		return m_Function;
	}
	
	public void setFunction(String src)
	{
		m_Function = src;
	}
	
	private Long m_SequenceNumber;
	
	@Override
	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}
	
	public void setSequenceNumber(Long src)
	{
		m_SequenceNumber = src;
	}

	@Override
	public XmlNode toXmlNode()
	{
		XmlNode dest = new XmlNode("sixml:Request");
		this.xmlSetAttribute(dest, "xmlns:sixml", "http://www.worldline.com/");
		// A null field is left off the element entirely rather than written as an empty attribute.
		if (m_FunctionGroup != null)
			this.xmlSetAttribute(dest, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			this.xmlSetAttribute(dest, "Function", m_Function);
		if (m_SequenceNumber != null)
			this.xmlSetAttribute(dest, "SequenceNumber", m_SequenceNumber.toString());
		return dest;
	}
	
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode msg)
		{
			return new Request_ApplicationInformation(msg);
		}
	}
}
