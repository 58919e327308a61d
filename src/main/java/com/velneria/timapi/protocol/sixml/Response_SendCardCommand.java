/*
 * Models a response whose identity is Dialog/SendCardCommand, with the shared header attributes
 * and an optional CommandResponseList child. Fields are null when absent and are filled by the
 * preset constructor, the copy constructor, or the XmlNode constructor, which the nested Factory
 * also uses. toXmlNode writes each non-null field back into a sixml:Response element, so a parsed
 * node serializes to the same content, except that an empty numeric attribute becomes "0".
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_SendCardCommand extends SixmlMessage {
	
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
	 * This list is the only child element; while it is null, no sixml:CommandResponseList element
	 * is written.
	 */
	private CommandResponseList m_CommandResponseList;
	public CommandResponseList getCommandResponseList()
	{
		return m_CommandResponseList;
	}
	public void setCommandResponseList(CommandResponseList value)
	{
		m_CommandResponseList = value;
	}
	
	/**
	 * The group here is "Dialog" rather than "FinTransaction", so FunctionGroup and Function
	 * together identify this message, since it shares its root element name with the other
	 * responses.
	 */
	public Response_SendCardCommand()
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_CommandResponseList = null;
		setFunctionGroup("Dialog");
		setFunction("SendCardCommand");
	}
	
	/**
	 * The command response list is deep-copied through its copy constructor; the header values and
	 * the TimeDate are shared by reference with other.
	 */
	public Response_SendCardCommand(Response_SendCardCommand other)
	{
		super(other);
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_CommandResponseList = null;
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResultCode = other.m_ResultCode;
		m_TimeStamp = other.m_TimeStamp;
		m_CommandResponseList = (other.m_CommandResponseList != null) ? new CommandResponseList(other.m_CommandResponseList) : null;
	}
	
	/**
	 * No FunctionGroup or Function defaults apply here; a node missing those attributes leaves
	 * them null, and toXmlNode then omits them.
	 */
	public Response_SendCardCommand(XmlNode node)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_CommandResponseList = null;
		
		if (xmlHasAttribute(node, "FunctionGroup"))
		{
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		
		if (xmlHasAttribute(node, "Function"))
		{
			m_Function = xmlGetAttribute(node, "Function");
		}
		
		// An empty attribute gives 0 and "5" gives 5; non-numeric text makes Long.parseLong throw
		// NumberFormatException out of the constructor.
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
			// Uses the same pattern as toXmlNode, so a stamp written here parses back in the same
			// form.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
		}
		
		// The whole child node is passed to CommandResponseList, which reads its contents itself.
		if (xmlHasChild(node, "sixml:CommandResponseList"))
		{
			m_CommandResponseList = new CommandResponseList(xmlGetChild(node, "sixml:CommandResponseList"));
		}
	}
	
	@Override
	public XmlNode toXmlNode()
	{
		// The root is always sixml:Response with the sixml namespace declaration, and the
		// attributes and the optional list follow in field order.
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
		if (m_CommandResponseList != null)
		{
			xmlAddChild(ret, "sixml:CommandResponseList", m_CommandResponseList);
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
			return new Response_SendCardCommand(nd);
		}
	}
}
