/*
 * Models a rollback response as optional fields, where null means absent. An instance comes from
 * the preset constructor, a copy constructor, or the XmlNode constructor, which the nested Factory
 * also uses. toXmlNode writes only the non-null fields: header values and Repeat become attributes
 * of a sixml:Response element, and PrintData becomes an optional child. Parsing and then
 * serializing keeps the content, except that an empty numeric attribute becomes "0".
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Rollback extends SixmlMessage {
	
	private String m_FunctionGroup;
	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}
	public void setFunctionGroup(String value)
	{
		m_FunctionGroup = value;
	}
	
	private String m_Function;
	public String getFunction()
	{
		return m_Function;
	}
	public void setFunction(String value)
	{
		m_Function = value;
	}
	
	private Long m_SequenceNumber;
	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}
	public void setSequenceNumber(Long value)
	{
		m_SequenceNumber = value;
	}
	
	private Long m_ResultCode;
	public Long getResultCode()
	{
		return m_ResultCode;
	}
	public void setResultCode(Long value)
	{
		m_ResultCode = value;
	}
	
	private TimeDate m_TimeStamp;
	public TimeDate getTimeStamp()
	{
		return m_TimeStamp;
	}
	public void setTimeStamp(TimeDate value)
	{
		m_TimeStamp = value;
	}
	
	/**
	 * Repeat is read and written like the other numeric attributes: an absent attribute leaves it
	 * null, and an empty one gives 0.
	 */
	private Long m_Repeat;
	public Long getRepeat()
	{
		return m_Repeat;
	}
	public void setRepeat(Long value)
	{
		m_Repeat = value;
	}
	
	private PrintData m_PrintData;
	public PrintData getPrintData()
	{
		return m_PrintData;
	}
	public void setPrintData(PrintData value)
	{
		m_PrintData = value;
	}
	
	/**
	 * The reversal response shares the "FinTransaction" group and the root element name, so the
	 * Function value "Rollback" is what tells the two apart in the XML.
	 */
	public Response_Rollback()
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Repeat = null;
		m_PrintData = null;
		setFunctionGroup("FinTransaction");
		setFunction("Rollback");
	}
	
	/**
	 * Only PrintData is deep-copied; the boxed numbers, strings and TimeDate are shared by
	 * reference with other.
	 */
	public Response_Rollback(Response_Rollback other)
	{
		super(other);
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Repeat = null;
		m_PrintData = null;
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResultCode = other.m_ResultCode;
		m_TimeStamp = other.m_TimeStamp;
		m_Repeat = other.m_Repeat;
		m_PrintData = (other.m_PrintData != null) ? new PrintData(other.m_PrintData) : null;
	}
	
	/**
	 * No FunctionGroup or Function defaults apply here, so those fields stay null when the node
	 * lacks the attributes.
	 */
	public Response_Rollback(XmlNode node)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Repeat = null;
		m_PrintData = null;
		
		if (xmlHasAttribute(node, "FunctionGroup"))
		{
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		
		if (xmlHasAttribute(node, "Function"))
		{
			m_Function = xmlGetAttribute(node, "Function");
		}
		
		// An empty attribute gives 0 and "3" gives 3; non-numeric text makes Long.parseLong throw
		// NumberFormatException from the constructor.
		if (xmlHasAttribute(node, "SequenceNumber"))
		{
			m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() 
				? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : (long) 0;
		}
		
		if (xmlHasAttribute(node, "ResultCode"))
		{
			m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty()  
				? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : (long) 0;
		}
		
		if (xmlHasAttribute(node, "TimeStamp"))
		{
			// Uses the same pattern as toXmlNode, so a written stamp parses back in the same form.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
		}
		
		if (xmlHasAttribute(node, "Repeat"))
		{
			m_Repeat = !xmlGetAttribute(node, "Repeat").isEmpty()  
				? Long.parseLong(xmlGetAttribute(node, "Repeat")) : (long) 0;
		}
		
		if (xmlHasChild(node, "sixml:PrintData"))
		{
			m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
		}
	}
	
	@Override
	public XmlNode toXmlNode()
	{
		// The root name and namespace declaration are fixed, the attributes follow in field order
		// with Repeat last, and PrintData is the only possible child element.
		XmlNode ret = new XmlNode("sixml:Response");
		
		xmlSetAttribute(ret, "xmlns:sixml", "http://www.worldline.com/");
		
		if (m_FunctionGroup != null)
		{
			xmlSetAttribute(ret, "FunctionGroup", m_FunctionGroup);
		}
		if (m_Function != null)
		{
			xmlSetAttribute(ret, "Function", m_Function);
		}
		if (m_SequenceNumber != null)
		{
			xmlSetAttribute(ret, "SequenceNumber", m_SequenceNumber.toString());
		}
		if (m_ResultCode != null)
		{
			xmlSetAttribute(ret, "ResultCode", m_ResultCode.toString());
		}
		if (m_TimeStamp != null)
		{
			xmlSetAttribute(ret, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		if (m_Repeat != null)
		{
			xmlSetAttribute(ret, "Repeat", m_Repeat.toString());
		}
		if (m_PrintData != null)
		{
			xmlAddChild(ret, "sixml:PrintData", m_PrintData);
		}
		
		return ret;
	}
	
	/**
	 * Lets this type be built through the SixmlMessageFactories.Factory interface; createMessage
	 * only delegates to the XmlNode constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		public SixmlMessage createMessage(XmlNode nd)
		{
			return new Response_Rollback(nd);
		}
	}
}
