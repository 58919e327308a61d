/*
 * Models the Dialog/PrintOnTerminal reply, which holds only header data: group, function, sequence
 * number, result code and timestamp. Instances can be made empty, copied from another reply, or
 * read from an XmlNode, and toXmlNode turns them back into a sixml:Response element. Each field
 * starts null, is filled only from an attribute that exists, and is exported only when non-null,
 * so absent attributes stay absent through a round trip.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_PrintOnTerminal extends SixmlMessage
{
	public Response_PrintOnTerminal()
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;

		// constant values
		setFunctionGroup("Dialog");
		setFunction("PrintOnTerminal");
	}

	/** copy constructor */
	public Response_PrintOnTerminal(Response_PrintOnTerminal that)
	{
		// After the base part, all five header values are copied as references, so the copy and
		// the source hold the same TimeDate object.
		super(that);
		m_FunctionGroup = that.m_FunctionGroup;
		m_Function = that.m_Function;
		m_SequenceNumber = that.m_SequenceNumber;
		m_ResultCode = that.m_ResultCode;
		m_TimeStamp = that.m_TimeStamp;
	}

	/** create message from xml node */
	public Response_PrintOnTerminal(XmlNode node)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;

		if (xmlHasAttribute(node, "FunctionGroup")) 
		{
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		if (xmlHasAttribute(node, "Function")) 
		{
			m_Function = xmlGetAttribute(node, "Function");
		}
		if (xmlHasAttribute(node, "SequenceNumber")) 
		{
			// Text "" yields 0L and text such as "305" yields 305L, while a non-numeric value
			// makes Long.parseLong throw NumberFormatException out of this constructor.
			m_SequenceNumber = (!xmlGetAttribute(node, "SequenceNumber").isEmpty()) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
		}
		if (xmlHasAttribute(node, "ResultCode")) 
		{
			m_ResultCode = (!xmlGetAttribute(node, "ResultCode").isEmpty()) ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
		}
		if (xmlHasAttribute(node, "TimeStamp")) 
		{
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
		}
	}

	// header members
	private String m_FunctionGroup;
	@Override
	public String getFunctionGroup() { return m_FunctionGroup; }
	public void setFunctionGroup(String value) { m_FunctionGroup = value; }
	private String m_Function;
	@Override
	public String getFunction() { return m_Function; }
	public void setFunction(String value) { m_Function = value; }
	private Long m_SequenceNumber;
	@Override
	public Long getSequenceNumber() { return m_SequenceNumber; }
	public void setSequenceNumber(Long value) { m_SequenceNumber = value; }
	private Long m_ResultCode;
	@Override
	public Long getResultCode() { return m_ResultCode; }
	public void setResultCode(Long value) { m_ResultCode = value; }
	private TimeDate m_TimeStamp;
	public TimeDate getTimeStamp() { return m_TimeStamp; }
	public void setTimeStamp(TimeDate value) { m_TimeStamp = value; }

	// export to xml
	@Override
	public XmlNode toXmlNode()
	{
		// The sixml namespace is declared on the root each time so that the sixml prefix in the
		// element name is bound in the emitted node.
		XmlNode node = new XmlNode("sixml:Response");
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

		if (m_FunctionGroup!=null) 
		{
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		}
		if (m_Function!=null) 
		{
			xmlSetAttribute(node, "Function", m_Function);
		}
		if (m_SequenceNumber!=null) 
		{
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		}
		if (m_ResultCode!=null) 
		{
			xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
		}
		if (m_TimeStamp!=null) 
		{
			xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}

		return node;
	}

	/** message factory */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode node)
		{
			// Delegates to the XML constructor, so the factory's result has null for every header
			// attribute the node lacks.
			return new Response_PrintOnTerminal(node);
		}
	}
}
