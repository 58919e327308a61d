/*
 * Holds a reply to an Admin/CounterRequest exchange, with optional Counters and PrintData
 * elements, and converts it to and from an XmlNode. Construction presets the identifying names,
 * copies another instance, or reads whichever attributes and children a parsed node contains.
 * toXmlNode reverses that mapping and skips every null field. The nested Factory lets
 * SixmlMessageFactories create instances straight from parsed XML.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_CounterRequest extends SixmlMessage
{
	// Constructors
	public Response_CounterRequest()
	{
		super();

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Counters = null;
		m_PrintData = null;

		// These are the only non-null values after default construction; sequence number, result
		// code, timestamp and both child objects must be set explicitly.
		setFunctionGroup("Admin");
		setFunction("CounterRequest");
	}

	public Response_CounterRequest(Response_CounterRequest initialContent)
	{
		super(initialContent);

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Counters = null;
		m_PrintData = null;

		// Value fields and the TimeDate are shared with the source. Counters and PrintData are
		// each rebuilt through their copy constructors when present, and a null child stays null.
		m_FunctionGroup = initialContent.m_FunctionGroup;
		m_Function = initialContent.m_Function;
		m_SequenceNumber = initialContent.m_SequenceNumber;
		m_ResultCode = initialContent.m_ResultCode;
		m_TimeStamp = initialContent.m_TimeStamp;
		m_Counters = initialContent.m_Counters != null ? new Counters(initialContent.m_Counters) : null;
		m_PrintData = initialContent.m_PrintData != null ? new PrintData(initialContent.m_PrintData) : null;
	}

	public Response_CounterRequest(XmlNode initialContent)
	{
		// Unlike the default constructor, this path sets no names, so missing FunctionGroup or
		// Function attributes remain null.
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Counters = null;
		m_PrintData = null;

		if (xmlHasAttribute(initialContent, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(initialContent, "FunctionGroup");

		if (xmlHasAttribute(initialContent, "Function"))
			m_Function = xmlGetAttribute(initialContent, "Function");

		// Empty text maps to 0, otherwise the attribute is parsed as a long. For example,
		// ResultCode="" yields 0 and "5" yields 5. Text such as "abc" throws
		// NumberFormatException.
		if (xmlHasAttribute(initialContent, "SequenceNumber"))
			m_SequenceNumber = xmlGetAttribute(initialContent, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(initialContent, "SequenceNumber"));

		if (xmlHasAttribute(initialContent, "ResultCode"))
			m_ResultCode = xmlGetAttribute(initialContent, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(initialContent, "ResultCode"));

		// Parsed with the pattern toXmlNode later formats with, keeping timestamps in one layout
		// across a round trip.
		if (xmlHasAttribute(initialContent, "TimeStamp"))
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(initialContent, "TimeStamp"));

		// Counters is read only if its child element exists; a reply without it keeps m_Counters
		// null and serializes without the element.
		if (xmlHasChild(initialContent, "sixml:Counters"))
			m_Counters = new Counters(xmlGetChild(initialContent, "sixml:Counters"));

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

	public Counters getCounters()
	{
		return m_Counters;
	}

	public void setCounters(Counters value)
	{
		m_Counters = value;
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
		// Namespace declaration and element name are written unconditionally. Every other
		// attribute and child is optional and mirrors exactly the non-null fields.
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

		// Counters is added before PrintData, fixing the child order in the output element.
		if (m_Counters != null)
			xmlAddChild(xmlNode, "sixml:Counters", m_Counters);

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
	private Counters m_Counters;
	private PrintData m_PrintData;

	// Factory class for use with the SixmlMessageFactories object
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode xmlNode)
		{
			// Same parsing behaviour as the XmlNode constructor, including NumberFormatException
			// for non-numeric numeric attributes.
			return new Response_CounterRequest(xmlNode);
		}
	}
}
