/*
 * Models the status response that carries system information, converting between an XmlNode tree
 * and typed fields. An instance can be built three ways: empty with its function group and
 * function preset, copied from another instance, or parsed from a node, which is the path the
 * nested Factory uses. toXmlNode writes the fields back out and omits every field that is null,
 * whether it was never set or was absent from the parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_SystemInformation extends com.velneria.timapi.protocol.SixmlMessage
{
	public Response_SystemInformation()
	{
		setFunctionGroup("Status");
		setFunction("SystemInformation");
	}

	/**
	 * Deep-copies the two nested elements through their own copy constructors, so edits to the
	 * copy's config or network data leave src untouched. The strings, Long values and TimeDate are
	 * assigned by reference.
	 */
	public Response_SystemInformation(Response_SystemInformation src)
	{
		super(src);
		m_FunctionGroup = src.m_FunctionGroup;
		m_Function = src.m_Function;
		m_SequenceNumber = src.m_SequenceNumber;
		m_ResultCode = src.m_ResultCode;
		m_TimeStamp = src.m_TimeStamp;
		m_ConfigData = (src.m_ConfigData != null ? new ConfigData(src.m_ConfigData) : null);
		m_NetworkInformation = (src.m_NetworkInformation != null ? new NetworkInformation(src.m_NetworkInformation) : null);
	}

	/**
	 * Unlike the no-argument constructor, this one presets nothing, so a node lacking
	 * FunctionGroup or Function leaves those fields null.
	 */
	public Response_SystemInformation(XmlNode node)
	{
		if (xmlHasAttribute(node, "FunctionGroup")) { m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup"); }
		if (xmlHasAttribute(node, "Function")) { m_Function = xmlGetAttribute(node, "Function"); }
		// An empty attribute becomes 0 rather than null, so parsing SequenceNumber="" and calling
		// toXmlNode writes SequenceNumber="0". Non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		if (xmlHasAttribute(node, "SequenceNumber")) { m_SequenceNumber = (!xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0); }
		if (xmlHasAttribute(node, "ResultCode")) { m_ResultCode = (!xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0); }
		// toXmlNode formats with the same pattern, so a parsed stamp is written back in the same
		// shape: eight date digits, a literal T, six time digits and a zone offset.
		if (xmlHasAttribute(node, "TimeStamp")) { m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp")); }
		if (xmlHasChild(node, "sixml:ConfigData")) { m_ConfigData = new ConfigData(xmlGetChild(node, "sixml:ConfigData")); }
		if (xmlHasChild(node, "sixml:NetworkInformation")) { m_NetworkInformation = new NetworkInformation(xmlGetChild(node, "sixml:NetworkInformation")); }
	}

	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}
	public void setFunctionGroup(String value)
	{
		m_FunctionGroup = value;
	}

	public String getFunction()
	{
		return m_Function;
	}
	public void setFunction(String value)
	{
		m_Function = value;
	}

	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}
	public void setSequenceNumber(Long value)
	{
		m_SequenceNumber = value;
	}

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

	public ConfigData getConfigData()
	{
		return m_ConfigData;
	}
	public void setConfigData(ConfigData value)
	{
		m_ConfigData = value;
	}

	public NetworkInformation getNetworkInformation()
	{
		return m_NetworkInformation;
	}
	public void setNetworkInformation(NetworkInformation value)
	{
		m_NetworkInformation = value;
	}


	@Override
	public XmlNode toXmlNode()
	{
		XmlNode result = new XmlNode("sixml:Response");
		// The namespace declaration is written unconditionally, unlike every field below it.
		xmlSetAttribute(result, "xmlns:sixml", "http://www.worldline.com/");

		if (m_FunctionGroup != null)
			xmlSetAttribute(result, "FunctionGroup", m_FunctionGroup);

		if (m_Function != null)
			xmlSetAttribute(result, "Function", m_Function);

		if (m_SequenceNumber != null)
			xmlSetAttribute(result, "SequenceNumber", m_SequenceNumber.toString());

		if (m_ResultCode != null)
			xmlSetAttribute(result, "ResultCode", m_ResultCode.toString());

		if (m_TimeStamp != null)
			xmlSetAttribute(result, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));

		if (m_ConfigData != null)
			xmlAddChild(result, "sixml:ConfigData", m_ConfigData);

		if (m_NetworkInformation != null)
			xmlAddChild(result, "sixml:NetworkInformation", m_NetworkInformation);

		return result;
	}


	/**
	 * Lets the message factory registry build this type from a received node by delegating to the
	 * XML constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		public SixmlMessage createMessage(XmlNode node)
		{
			return new Response_SystemInformation(node);
		}
	}
	/* Internal Variables */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	/**
	 * A null here means the attribute is left out by toXmlNode; parsing an empty attribute stores
	 * 0 instead.
	 */
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private TimeDate m_TimeStamp = null;
	private ConfigData m_ConfigData = null;
	private NetworkInformation m_NetworkInformation = null;
}
