/*
 * Holds the response to a value-added-service result request and converts it to and from an XML
 * node, following the same header pattern as the loyalty-basket response. Instead of one child it
 * carries a list of VasInformationList entries. The list is created once, is never null, and is
 * filled in document order when parsing. Callers change it through the getter, because there is no
 * setter.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class Response_ProvideVasResult extends SixmlMessage
{
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode xmlNode)
		{
			return new Response_ProvideVasResult(xmlNode);
		}
	}
	
	/**
	 * The list needs no reset here because its field initializer has already made it empty.
	 */
	public Response_ProvideVasResult()
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		
		setFunctionGroup("NonFinTransaction");
		setFunction("ProvideVasResult");
	}
	
	/**
	 * Each list entry is copied one by one, and null entries stay null, so the copy has the same
	 * length and order as the source.
	 */
	public Response_ProvideVasResult(Response_ProvideVasResult value)
	{
		super(value);
		
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		
		m_FunctionGroup = value.m_FunctionGroup;
		m_Function = value.m_Function;
		m_SequenceNumber = value.m_SequenceNumber;
		m_ResultCode = value.m_ResultCode;
		m_TimeStamp = value.m_TimeStamp;
		
		for (VasInformationList it : value.m_VasInformationList)
		{
			m_VasInformationList.add(((it != null) ? new VasInformationList(it) : null));
		}
	}
	
	/**
	 * A node with no VasInformationList children yields an empty list, not null.
	 */
	public Response_ProvideVasResult(XmlNode xmlNode)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		
		if (xmlHasAttribute(xmlNode, "FunctionGroup"))
		{
			m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
		}
		
		if (xmlHasAttribute(xmlNode, "Function"))
		{
			m_Function = xmlGetAttribute(xmlNode, "Function");
		}
		
		if (xmlHasAttribute(xmlNode, "SequenceNumber"))
		{
			m_SequenceNumber = (!xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty()) ? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) : 0;
		}
		
		if (xmlHasAttribute(xmlNode, "ResultCode"))
		{
			m_ResultCode = (!xmlGetAttribute(xmlNode, "ResultCode").isEmpty()) ? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode")) : 0;
		}
		
		if (xmlHasAttribute(xmlNode, "TimeStamp"))
		{
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
		}
		
		// Entries are appended in the order they appear in the node, and toXmlNode writes them
		// back in that same order.
		for (XmlNode it : xmlGetChildren(xmlNode, "sixml:VasInformationList"))
		{
			m_VasInformationList.add(new VasInformationList(it));
		}
	}
	
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private Long m_ResultCode;
	private TimeDate m_TimeStamp;
	/**
	 * Being final and pre-created, the list is also what the copy and parse constructors fill.
	 */
	private final List<VasInformationList> m_VasInformationList = new ArrayList<VasInformationList>();
	
	@Override public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}
	
	public void setFunctionGroup(String value)
	{
		m_FunctionGroup = value;
	}
	
	@Override public String getFunction()
	{
		return m_Function;
	}
	
	public void setFunction(String value)
	{
		m_Function = value;
	}
	
	@Override public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}
	
	public void setSequenceNumber(Long value)
	{
		m_SequenceNumber = value;
	}
	
	@Override public Long getResultCode()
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
	
	/**
	 * Returns the live list, so adding to or removing from it changes what toXmlNode emits.
	 */
	public List<VasInformationList> getVasInformationList()
	{
		return m_VasInformationList;
	}
	
	@Override public XmlNode toXmlNode()
	{
		XmlNode xmlNode = new XmlNode("sixml:Response");
		xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");
		
		if (m_FunctionGroup != null)
		{
			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
		}
		
		if (m_Function != null)
		{
			xmlSetAttribute(xmlNode, "Function", m_Function);
		}
		
		if (m_SequenceNumber != null)
		{
			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
		}
		
		if (m_ResultCode != null)
		{
			xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());
		}
		
		if (m_TimeStamp != null)
		{
			xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		
		// Each entry becomes a separate repeated child element. An empty list adds no children.
		for (VasInformationList it : m_VasInformationList)
		{
			xmlAddChild(xmlNode, "sixml:VasInformationList", it);
		}
		
		return xmlNode;
	}
}
