/*
 * Models an administrative balance request that carries only the three header attributes of a
 * sixml:Request element and no payload. An instance is created with the group and function names
 * preset, copied from another instance, or parsed from an XmlNode. toXmlNode writes the non-null
 * values back, and the nested Factory parses received nodes into this type.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Balance extends com.velneria.timapi.protocol.SixmlMessage
{
	public Request_Balance()
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		setFunctionGroup("Admin");
		setFunction("Balance");
	}
	
	/**
	 * The base part is copied by super(src) first. The three values are immutable, so they are
	 * shared as they are.
	 */
	public Request_Balance(Request_Balance src)
	{
		super(src);
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_FunctionGroup = src.m_FunctionGroup;
		m_Function = src.m_Function;
		m_SequenceNumber = src.m_SequenceNumber;
	}
	
	public Request_Balance(XmlNode src)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		if (this.xmlHasAttribute(src, "FunctionGroup"))
			m_FunctionGroup = this.xmlGetAttribute(src, "FunctionGroup");
		if (this.xmlHasAttribute(src, "Function"))
			m_Function = this.xmlGetAttribute(src, "Function");
		// An empty attribute gives 0, non-numeric text throws NumberFormatException, and an absent
		// attribute leaves null, which toXmlNode then omits.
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
			return new Request_Balance(msg);
		}
	}
}
