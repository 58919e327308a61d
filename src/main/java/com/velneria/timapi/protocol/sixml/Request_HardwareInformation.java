package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

/**
 * SIX Terminal Request.
 */
public class Request_HardwareInformation extends SixmlMessage
{
	/**
	 * Holds only the routing attributes. This request has no child elements.
	 */
	private String									m_FunctionGroup;									///< Attribute 'FunctionGroup'
	private String									m_Function;											///< Attribute 'Function'
	/**
	 * Null means the attribute is left out of the XML. It is not written as zero.
	 */
	private Long									m_SequenceNumber;									///< Attribute 'SequenceNumber'

	/**
	* Constructor.
	*/
	public Request_HardwareInformation()
	{
		m_FunctionGroup = null;
		m_Function = null;
		// All fields start as null. Only the two routing attributes below get values.
		m_SequenceNumber = null;

		// These two values identify this message type. Setting them to null removes the attributes
		// from the output.
		setFunctionGroup("Status");
		setFunction("HardwareInformation");
	}

	/**
	* Copy constructor.
	* @param other The object to copy from.
	*/
	public Request_HardwareInformation(Request_HardwareInformation other)
	{
		// The base class copies its own state first. All three fields are immutable values, so
		// they are shared with the other message.
		super(other);

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;

		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
	}

	/**
	* Create out of XmlNode.
	* @param msg The XmlNode.
	*/
	public Request_HardwareInformation(XmlNode msg)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;

		if(this.xmlHasAttribute(msg, "FunctionGroup"))
			m_FunctionGroup = this.xmlGetAttribute(msg, "FunctionGroup");
		if(this.xmlHasAttribute(msg, "Function"))
			m_Function = this.xmlGetAttribute(msg, "Function");
		// An empty SequenceNumber becomes 0, while a missing one stays null. Text that is not a
		// valid long throws NumberFormatException.
		if(this.xmlHasAttribute(msg, "SequenceNumber"))
			m_SequenceNumber = this.xmlGetAttribute(msg, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(this.xmlGetAttribute(msg, "SequenceNumber"));
	}

	/**
	* Get message group class.
	* @return The message group class.
	*/
	@Override
	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}

	/**
	* Set message group class.
	* @param content The content to be set.
	*/
	public void setFunctionGroup(String content)
	{
		m_FunctionGroup = content;
	}

	/**
	* Get message function class.
	* @return The message function class.
	*/
	@Override
	public String getFunction()
	{
		return m_Function;
	}

	/**
	* Set message function class.
	* @param content The content to be set.
	*/
	public void setFunction(String content)
	{
		m_Function = content;
	}

	/**
	* Get sequence number.
	* @return The sequence number.
	*/
	@Override
	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}

	/**
	* Set sequence number.
	* @param content The content. Supply 'null' to make it an unused attribute.
	*/
	public void setSequenceNumber(Long content)
	{
		m_SequenceNumber = content;
	}

	/**
	* Convert message to XmlNode.
	* @return The XmlNode.
	*/
	@Override
	public XmlNode toXmlNode()
	{
		// create and add root node
		XmlNode msg = new XmlNode("sixml:Request");
		// The sixml prefix is declared on the root node. The node carries attributes only and
		// never has children.
		this.xmlSetAttribute(msg, "xmlns:sixml", "http://www.worldline.com/");

		if(m_FunctionGroup != null)
			this.xmlSetAttribute(msg, "FunctionGroup", m_FunctionGroup);
		if(m_Function != null)
			this.xmlSetAttribute(msg, "Function", m_Function);
		// A null sequence number is omitted, not written as zero.
		if(m_SequenceNumber != null)
			this.xmlSetAttribute(msg, "SequenceNumber", m_SequenceNumber.toString());

		return msg;
	}

	/**
	* A factory creating SIX messages of this type out of XmlNode.
	*/
	public static class Factory implements SixmlMessageFactories.Factory
	{
		/**
		* Create a SIX message from the provided XmlNode.
		* @param msg The XmlNode to be used for message creation.
		* @return The created message.
		*/
		@Override
		public SixmlMessage createMessage(XmlNode msg)
		{
			// Builds the message through the XmlNode constructor, so the same attribute rules
			// apply.
			return new Request_HardwareInformation(msg);
		}
	}
}
