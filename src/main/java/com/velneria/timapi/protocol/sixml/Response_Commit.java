/*
 * Holds a reply to a FinTransaction/Commit exchange as nullable fields and converts it to and from
 * an XmlNode. The no-argument constructor presets the function group and function. The XmlNode
 * constructor fills only what the node actually carries. toXmlNode writes back only the fields
 * that are non-null, so values absent on input stay absent on output. The nested Factory exposes
 * the XmlNode constructor through the SixmlMessageFactories.Factory interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Commit extends SixmlMessage
{
	// Constructors
	public Response_Commit()
	{
		super();

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Repeat = null;
		m_PrintData = null;

		// All fields start null and only these two identifying names are set, so a fresh reply
		// serializes to FunctionGroup and Function alone until setters add more.
		setFunctionGroup("FinTransaction");
		setFunction("Commit");
	}

	public Response_Commit(Response_Commit initialContent)
	{
		super(initialContent);

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Repeat = null;
		m_PrintData = null;

		// Strings, Longs and the TimeDate are assigned by reference. PrintData is rebuilt through
		// its copy constructor, so the copy holds its own PrintData object.
		m_FunctionGroup = initialContent.m_FunctionGroup;
		m_Function = initialContent.m_Function;
		m_SequenceNumber = initialContent.m_SequenceNumber;
		m_ResultCode = initialContent.m_ResultCode;
		m_TimeStamp = initialContent.m_TimeStamp;
		m_Repeat = initialContent.m_Repeat;
		m_PrintData = initialContent.m_PrintData != null ? new PrintData(initialContent.m_PrintData) : null;
	}

	public Response_Commit(XmlNode initialContent)
	{
		// No defaults are applied on this path: a node without FunctionGroup or Function leaves
		// those fields null.
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Repeat = null;
		m_PrintData = null;

		if (xmlHasAttribute(initialContent, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(initialContent, "FunctionGroup");

		if (xmlHasAttribute(initialContent, "Function"))
			m_Function = xmlGetAttribute(initialContent, "Function");

		// An empty attribute becomes 0 and any other text goes through Long.parseLong. For
		// example, SequenceNumber="" gives 0 and "17" gives 17. Non-numeric text throws
		// NumberFormatException out of the constructor.
		if (xmlHasAttribute(initialContent, "SequenceNumber"))
			m_SequenceNumber = xmlGetAttribute(initialContent, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(initialContent, "SequenceNumber"));

		if (xmlHasAttribute(initialContent, "ResultCode"))
			m_ResultCode = xmlGetAttribute(initialContent, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(initialContent, "ResultCode"));

		// The pattern (date, literal T, time, zone offset) is the same one toXmlNode formats with,
		// so a parsed stamp is written back in the same shape.
		if (xmlHasAttribute(initialContent, "TimeStamp"))
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(initialContent, "TimeStamp"));

		if (xmlHasAttribute(initialContent, "Repeat"))
			m_Repeat = xmlGetAttribute(initialContent, "Repeat").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(initialContent, "Repeat"));

		// Only the child element's presence is checked; without it the field stays null rather
		// than holding an empty PrintData.
		if (xmlHasChild(initialContent, "sixml:PrintData"))
			m_PrintData = new PrintData(xmlGetChild(initialContent, "sixml:PrintData"));
	}

	// Operations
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

	@Override
	public Long getResultCode()
	{
		return m_ResultCode;
	}

	public void setResultCode(Long value)
	{
		m_ResultCode = value;
	}

	public TimeDate getTimeStamp()
	{
		return m_TimeStamp;
	}

	public void setTimeStamp(TimeDate value)
	{
		m_TimeStamp = value;
	}

	public Long getRepeat()
	{
		return m_Repeat;
	}

	public void setRepeat(Long value)
	{
		m_Repeat = value;
	}

	public PrintData getPrintData()
	{
		return m_PrintData;
	}

	public void setPrintData(PrintData value)
	{
		m_PrintData = value;
	}

	// Implementations of public virtual SixmlMessage functions
	@Override
	public XmlNode toXmlNode()
	{
		// The element name and namespace declaration are always written. Each other attribute
		// appears only when its field is non-null. A numeric field parsed from an empty attribute
		// is written back as "0".
		XmlNode xmlNode = new XmlNode("sixml:Response");

		xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");

		if (m_FunctionGroup != null)
			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);

		if (m_Function != null)
			xmlSetAttribute(xmlNode, "Function", m_Function);

		if (m_SequenceNumber != null)
			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());

		if (m_ResultCode != null)
			xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());

		if (m_TimeStamp != null)
			xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));

		if (m_Repeat != null)
			xmlSetAttribute(xmlNode, "Repeat", m_Repeat.toString());

		// PrintData is the only nested element and is added after all attributes.
		if (m_PrintData != null)
			xmlAddChild(xmlNode, "sixml:PrintData", m_PrintData);

		return xmlNode;
	}

	// Private members
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private Long m_ResultCode;
	private TimeDate m_TimeStamp;
	private Long m_Repeat;
	private PrintData m_PrintData;

	// Factory class for use with the SixmlMessageFactories object
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode xmlNode)
		{
			// Delegates to the XmlNode constructor, so the same parsing rules and
			// NumberFormatException cases apply to factory-built messages.
			return new Response_Commit(xmlNode);
		}
	}
}
