/*
 * Models an administrative CounterRequest carrying an optional sequence number and a CounterType
 * string. The no-argument constructor presets FunctionGroup Admin and Function CounterRequest, the
 * copy constructor copies all four fields, and the XmlNode constructor, also used by the nested
 * Factory, parses a received element. toXmlNode writes the fields back as a sixml:Request element,
 * leaving out any that are null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_CounterRequest extends SixmlMessage
{
	public Request_CounterRequest()
	{
		super();

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_CounterType = null;

		setFunctionGroup("Admin");
		setFunction("CounterRequest");
	}

	/**
	 * All four fields hold immutable String or Long values, so sharing org's references yields an
	 * independent copy.
	 */
	public Request_CounterRequest(Request_CounterRequest org)
	{
		super(org);

		this.m_FunctionGroup = null;
		this.m_Function = null;
		this.m_SequenceNumber = null;
		this.m_CounterType = null;

		this.m_FunctionGroup = org.m_FunctionGroup;
		this.m_Function = org.m_Function;
		this.m_SequenceNumber = org.m_SequenceNumber;
		this.m_CounterType = org.m_CounterType;
	}

	/**
	 * Presets nothing, so a node without FunctionGroup or Function attributes leaves those fields
	 * null instead of Admin and CounterRequest.
	 */
	public Request_CounterRequest(XmlNode xmlnode)
	{
		super();

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_CounterType = null;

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
			// Empty SequenceNumber text becomes 0 and "7" becomes 7; non-numeric text makes
			// Long.parseLong throw NumberFormatException.
			m_SequenceNumber = xmlGetAttribute(xmlnode, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xmlnode, "SequenceNumber")); 
		}
		if (xmlHasChild(xmlnode, "sixml:CounterType"))
		{
			// CounterType is read as the child's text content and, like every field here, stays
			// null when the child is absent.
			m_CounterType = xmlGetChild(xmlnode, "sixml:CounterType").getTextContent();
		}

	}	

	public static class Factory implements SixmlMessageFactories.Factory
	{
		public SixmlMessage createMessage (XmlNode xmlnode)
		{
			return new Request_CounterRequest(xmlnode);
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

	public String getCounterType() { return m_CounterType; }
	public void setCounterType(String in) { m_CounterType = in; }

	@Override
	public XmlNode toXmlNode()
	{
		// The root element name is fixed; only the attributes distinguish this Admin request in
		// the output, and the namespace declaration binds the sixml: prefix used below.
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
		if (m_CounterType != null)
		{
			xmlAddChild(xmlnode, "sixml:CounterType", m_CounterType);
		}

		return xmlnode;
	}

	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private String m_CounterType; 

}
