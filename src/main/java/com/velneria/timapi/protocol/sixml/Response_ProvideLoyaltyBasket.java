/*
 * Holds the response to a loyalty-basket request, with header attributes and one optional loyalty
 * basket, and converts it to and from an XML node. The Factory turns a parsed node into an
 * instance through the XML constructor, and toXmlNode turns an instance back into a node. The
 * no-argument constructor presets the function group and function names, so a response built in
 * code already carries its identity. Each field stays null until it is parsed or set, and a null
 * field is left out of the XML.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_ProvideLoyaltyBasket extends SixmlMessage
{
	/**
	 * Registered with SixmlMessageFactories so that an incoming node can be turned into this
	 * message type without the caller knowing the concrete class.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode xmlNode)
		{
			return new Response_ProvideLoyaltyBasket(xmlNode);
		}
	}
	
	/**
	 * The two names are preset here so that toXmlNode writes them even if the caller sets nothing
	 * else.
	 */
	public Response_ProvideLoyaltyBasket()
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_LoyaltyBasket = null;
		
		setFunctionGroup("NonFinTransaction");
		setFunction("ProvideLoyaltyBasket");
	}
	
	/**
	 * The loyalty basket is deep-copied, so editing the copy's basket leaves the source untouched.
	 * The time stamp reference is shared with the source.
	 */
	public Response_ProvideLoyaltyBasket(Response_ProvideLoyaltyBasket value)
	{
		super(value);
		
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_LoyaltyBasket = null;
		
		m_FunctionGroup = value.m_FunctionGroup;
		m_Function = value.m_Function;
		m_SequenceNumber = value.m_SequenceNumber;
		m_ResultCode = value.m_ResultCode;
		m_TimeStamp = value.m_TimeStamp;
		m_LoyaltyBasket = ((value.m_LoyaltyBasket != null) ? new LoyaltyBasket(value.m_LoyaltyBasket) : null);
	}
	
	/**
	 * An absent attribute leaves its field null. An empty numeric attribute becomes 0, for example
	 * SequenceNumber="" gives 0, "42" gives 42, and a missing attribute gives null. Non-numeric
	 * text makes Long.parseLong throw NumberFormatException.
	 */
	public Response_ProvideLoyaltyBasket(XmlNode xmlNode)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_LoyaltyBasket = null;
		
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
			// Uses the same pattern as toXmlNode, so a written time stamp parses back.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
		}
		
		// Only a single LoyaltyBasket child is read into the one field.
		if (xmlHasChild(xmlNode, "sixml:LoyaltyBasket"))
		{
			XmlNode xmlNodeLoyaltyBasket = xmlGetChild(xmlNode, "sixml:LoyaltyBasket");
			m_LoyaltyBasket = new LoyaltyBasket(xmlNodeLoyaltyBasket);
		}
	}
	
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private Long m_ResultCode;
	private TimeDate m_TimeStamp;
	private LoyaltyBasket m_LoyaltyBasket;
	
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
	
	public LoyaltyBasket getLoyaltyBasket()
	{
		return m_LoyaltyBasket;
	}
	
	public void setLoyaltyBasket(LoyaltyBasket value)
	{
		m_LoyaltyBasket = value;
	}
	
	/**
	 * Null fields are skipped, so a message parsed from a node with missing attributes writes them
	 * back as missing. A value that was parsed from an empty attribute is written as "0".
	 */
	@Override public XmlNode toXmlNode()
	{
		XmlNode xmlNode = new XmlNode("sixml:Response");
		// Declares the namespace that the sixml: prefix on the element and its child names relies
		// on.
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
		
		if (m_LoyaltyBasket != null)
		{
			xmlAddChild(xmlNode, "sixml:LoyaltyBasket", m_LoyaltyBasket);
		}
		
		return xmlNode;
	}
}
