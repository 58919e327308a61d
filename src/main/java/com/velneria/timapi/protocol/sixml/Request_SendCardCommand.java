/*
 * Represents a request that sends card commands in the Dialog function group. It can be built in
 * code, copied, or read from an XML node, and it is written back as a "sixml:Request" element.
 * Function group, function and sequence number are attributes. The language is a text child. The
 * command list is a nested child element. Null fields are not written. The nested Factory adapts
 * the XML constructor to the SixmlMessageFactories.Factory interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_SendCardCommand extends SixmlMessage
{
	private String				m_FunctionGroup			= null;
	private String				m_Function				= null;
	private Long				m_SequenceNumber		= null;
	/**
	 * Language is a plain text child element, not an attribute. CommandRequestList is a structured
	 * child parsed by its own type.
	 */
	private String				m_Language				= null;	// optional
	private CommandRequestList	m_CommandRequestList	= null;	// optional
	
	/**
	 * Presets FunctionGroup "Dialog" and Function "SendCardCommand". The other fields stay null
	 * until set.
	 */
	public Request_SendCardCommand()
	{
		this.setFunctionGroup("Dialog");
		this.setFunction("SendCardCommand");
	}

	/**
	 * Strings and the Long are shared, since they are immutable. A non-null CommandRequestList
	 * gets its own instance through its copy constructor.
	 */
	public Request_SendCardCommand(Request_SendCardCommand other)
	{
		super(other);

		m_FunctionGroup=other.m_FunctionGroup;
		m_Function=other.m_Function;
		m_SequenceNumber=other.m_SequenceNumber;
		m_Language=other.m_Language;

		m_CommandRequestList=(other.m_CommandRequestList != null ? new CommandRequestList(other.m_CommandRequestList) : null);
	}
	
	// ------------------ Interface code ----------------------------

	public Request_SendCardCommand(final XmlNode node)
	{
		// The preset defaults do not apply on this path. A missing FunctionGroup or Function
		// attribute leaves the field null.
		if (xmlHasAttribute(node, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		if (xmlHasAttribute(node, "Function"))
			m_Function = xmlGetAttribute(node, "Function");
		// An empty attribute gives 0 and a missing one gives null. Text that is not a number makes
		// Long.parseLong throw NumberFormatException.
		if (xmlHasAttribute(node, "SequenceNumber"))
			m_SequenceNumber = (xmlGetAttribute(node, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "SequenceNumber")));

		// The child's text is stored as is, with no trimming or conversion to null applied here.
		if (xmlHasChild(node, "sixml:Language"))
			m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
		if (xmlHasChild(node, "sixml:CommandRequestList"))
			m_CommandRequestList = new CommandRequestList(xmlGetChild(node, "sixml:CommandRequestList"));
	}

	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}

	public void setFunctionGroup(String FunctionGroup)
	{
		m_FunctionGroup = FunctionGroup;
	}

	public String getFunction()
	{
		return m_Function;
	}

	public void setFunction(String Function)
	{
		m_Function = Function;
	}

	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}

	public void setSequenceNumber(Long SequenceNumber)
	{
		m_SequenceNumber = SequenceNumber;
	}

	public String getLanguage() {
		return m_Language;
	}

	public void setLanguage(String mLanguage) {
		m_Language = mLanguage;
	}

	public CommandRequestList getCommandRequestList() {
		return m_CommandRequestList;
	}

	public void setCommandRequestList(CommandRequestList commandrequestlist) {
		this.m_CommandRequestList = commandrequestlist;
	}

	@Override
	public XmlNode toXmlNode()
	{
		final XmlNode node = new XmlNode("sixml:Request");
		
		// The namespace declaration is always written so the sixml prefix on the request and its
		// children stays bound.
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		
		if (m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		if (m_SequenceNumber != null)
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		
		// Language is emitted before CommandRequestList. Swapping these blocks swaps the children
		// in the output.
		if (m_Language != null)
			xmlAddChild(node, "sixml:Language", m_Language);
		if (m_CommandRequestList != null)
			xmlAddChild(node, "sixml:CommandRequestList", m_CommandRequestList);

		return node;
	}

	/**
	 * Creates this request from a node by calling the XML constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(final XmlNode node)
		{
			return new Request_SendCardCommand(node);
		}
	}
}
