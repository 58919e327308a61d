package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

/**
 * SIX Terminal Request.
 */
public class Request_InitTransaction extends SixmlMessage
{
	private String									m_FunctionGroup;									///< Attribute 'FunctionGroup'
	private String									m_Function;											///< Attribute 'Function'
	/**
	 * Null means the attribute is left out of the XML. It is not written as zero.
	 */
	private Long									m_SequenceNumber;									///< Attribute 'SequenceNumber'

	/* start group 'Request' */
	private Amount									m_Amount;											///< Element 'Amount' (optional)
	private AmountOther								m_AmountOther;										///< Element 'AmountOther' (optional)
	private TransactionData							m_TransactionData;									///< Element 'TransactionData' (optional)
	/**
	 * Sent as "1" for true and "0" for false. When read back, only the exact text "1" yields true.
	 */
	private Boolean									m_DisplayAmountFlag;								///< Element 'DisplayAmountFlag' (optional)
	private String									m_Language;											///< Element 'Language' (optional)
	/**
	 * Kept as the raw text content of the element, with no check on its value.
	 */
	private String									m_FunctionHint;										///< Element 'FunctionHint' (optional)
	private AccessibilityOptionList					m_AccessibilityOptionList;							///< Element 'AccessibilityOptionList' (optional)
	private ResourceParameterList					m_ResourceParameterList;							///< Element 'ResourceParameterList' (optional)
	private ResourceData							m_ResourceData;										///< Element 'ResourceData' (optional)
	/* end group */

	/**
	* Constructor.
	*/
	public Request_InitTransaction()
	{
		// All fields start as null. Only the two routing attributes below get values, so no
		// optional element is sent until it is set.
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;

		m_Amount = null;
		m_AmountOther = null;
		m_TransactionData = null;
		m_DisplayAmountFlag = null;
		m_Language = null;
		m_FunctionHint = null;
		m_AccessibilityOptionList = null;
		m_ResourceParameterList = null;
		m_ResourceData = null;

		// These two values identify this message type. toXmlNode writes them only while they are
		// non-null.
		setFunctionGroup("NonFinTransaction");
		setFunction("InitTransaction");
	}

	/**
	* Copy constructor.
	* @param other The object to copy from.
	*/
	public Request_InitTransaction(Request_InitTransaction other)
	{
		// The base class copies its own state first. The fields below are then filled from the
		// other message.
		super(other);

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;

		m_Amount = null;
		m_AmountOther = null;
		m_TransactionData = null;
		m_DisplayAmountFlag = null;
		m_Language = null;
		m_FunctionHint = null;
		m_AccessibilityOptionList = null;
		m_ResourceParameterList = null;
		m_ResourceData = null;

		// Strings, Long and Boolean are immutable, so sharing these references is enough.
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;

		// Each complex element is rebuilt through its own copy constructor instead of sharing the
		// reference. A null element stays null instead of causing an exception.
		m_Amount = (other.m_Amount != null) ? new Amount(other.m_Amount) : null;
		m_AmountOther = (other.m_AmountOther != null) ? new AmountOther(other.m_AmountOther) : null;
		m_TransactionData = (other.m_TransactionData != null) ? new TransactionData(other.m_TransactionData) : null;
		m_DisplayAmountFlag = other.m_DisplayAmountFlag;
		m_Language = other.m_Language;
		m_FunctionHint = other.m_FunctionHint;
		m_AccessibilityOptionList = (other.m_AccessibilityOptionList != null) ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
		m_ResourceParameterList = (other.m_ResourceParameterList != null) ? new ResourceParameterList(other.m_ResourceParameterList) : null;
		m_ResourceData = (other.m_ResourceData != null) ? new ResourceData(other.m_ResourceData) : null;
	}

	/**
	* Create out of XmlNode.
	* @param msg The XmlNode.
	*/
	public Request_InitTransaction(XmlNode msg)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;

		m_Amount = null;
		m_AmountOther = null;
		m_TransactionData = null;
		m_DisplayAmountFlag = null;
		m_Language = null;
		m_FunctionHint = null;
		m_AccessibilityOptionList = null;
		m_ResourceParameterList = null;
		m_ResourceData = null;

		if(this.xmlHasAttribute(msg, "FunctionGroup"))
			m_FunctionGroup = this.xmlGetAttribute(msg, "FunctionGroup");
		if(this.xmlHasAttribute(msg, "Function"))
			m_Function = this.xmlGetAttribute(msg, "Function");
		// An empty SequenceNumber becomes 0, while a missing one stays null. Any other text must
		// parse as a long, otherwise this constructor throws NumberFormatException.
		if(this.xmlHasAttribute(msg, "SequenceNumber"))
			m_SequenceNumber = this.xmlGetAttribute(msg, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(this.xmlGetAttribute(msg, "SequenceNumber"));

		// Each child is read only if present under its "sixml:" name. An absent child leaves its
		// field null, so it is omitted on output.
		if(this.xmlHasChild(msg, "sixml:Amount")){XmlNode node = this.xmlGetChild(msg, "sixml:Amount");
			m_Amount = new Amount(node);}
		if(this.xmlHasChild(msg, "sixml:AmountOther")){XmlNode node = this.xmlGetChild(msg, "sixml:AmountOther");
			m_AmountOther = new AmountOther(node);}
		if(this.xmlHasChild(msg, "sixml:TransactionData")){XmlNode node = this.xmlGetChild(msg, "sixml:TransactionData");
			m_TransactionData = new TransactionData(node);}
		// Any text other than exactly "1", such as "true", "0" or an empty string, gives false. It
		// does not give null.
		if(this.xmlHasChild(msg, "sixml:DisplayAmountFlag")){XmlNode node = this.xmlGetChild(msg, "sixml:DisplayAmountFlag");
			m_DisplayAmountFlag = node.getTextContent().equals("1");}
		if(this.xmlHasChild(msg, "sixml:Language")){XmlNode node = this.xmlGetChild(msg, "sixml:Language");
			m_Language = node.getTextContent();}
		if(this.xmlHasChild(msg, "sixml:FunctionHint")){XmlNode node = this.xmlGetChild(msg, "sixml:FunctionHint");
			m_FunctionHint = node.getTextContent();}
		if(this.xmlHasChild(msg, "sixml:AccessibilityOptionList")){XmlNode node = this.xmlGetChild(msg, "sixml:AccessibilityOptionList");
			m_AccessibilityOptionList = new AccessibilityOptionList(node);}
		if(this.xmlHasChild(msg, "sixml:ResourceParameterList")){XmlNode node = this.xmlGetChild(msg, "sixml:ResourceParameterList");
			m_ResourceParameterList = new ResourceParameterList(node);}
		if(this.xmlHasChild(msg, "sixml:ResourceData")){XmlNode node = this.xmlGetChild(msg, "sixml:ResourceData");
			m_ResourceData = new ResourceData(node);}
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
	* Get optional input field 'Amount'.
	* @return The Amount or null if unused.
	*/
	public Amount getAmount()
	{
		return m_Amount;
	}

	/**
	* Set optional input field 'Amount'.
	* @param content The Amount. Supply 'null' to make it an unused element.
	*/
	public void setAmount(Amount content)
	{
		// The given object is stored by reference and is not copied. Later changes to it by the
		// caller show up in this message.
		m_Amount = content;
	}

	/**
	* Get optional input field 'AmountOther'.
	* @return The AmountOther or null if unused.
	*/
	public AmountOther getAmountOther()
	{
		return m_AmountOther;
	}

	/**
	* Set optional input field 'AmountOther'.
	* @param content The AmountOther. Supply 'null' to make it an unused element.
	*/
	public void setAmountOther(AmountOther content)
	{
		m_AmountOther = content;
	}

	/**
	* Get optional input field 'TransactionData'.
	* @return The TransactionData or null if unused.
	*/
	public TransactionData getTransactionData()
	{
		return m_TransactionData;
	}

	/**
	* Set optional input field 'TransactionData'.
	* @param content The TransactionData. Supply 'null' to make it an unused element.
	*/
	public void setTransactionData(TransactionData content)
	{
		m_TransactionData = content;
	}

	/**
	* Get optional input field 'DisplayAmountFlag'.
	* @return The DisplayAmountFlag or null if unused.
	*/
	public Boolean getDisplayAmountFlag()
	{
		return m_DisplayAmountFlag;
	}

	/**
	* Set optional input field 'DisplayAmountFlag'.
	* @param content The DisplayAmountFlag. Supply 'null' to make it an unused element.
	*/
	public void setDisplayAmountFlag(Boolean content)
	{
		m_DisplayAmountFlag = content;
	}

	/**
	* Get optional input field 'Language'.
	* @return The Language or null if unused.
	*/
	public String getLanguage()
	{
		return m_Language;
	}

	/**
	* Set optional input field 'Language'.
	* @param content The Language. Supply 'null' to make it an unused element.
	*/
	public void setLanguage(String content)
	{
		m_Language = content;
	}

	/**
	* Get optional input field 'FunctionHint'.
	* @return The FunctionHint or null if unused.
	*/
	public String getFunctionHint()
	{
		return m_FunctionHint;
	}

	/**
	* Set optional input field 'FunctionHint'.
	* @param content The FunctionHint. Supply 'null' to make it an unused element.
	*/
	public void setFunctionHint(String content)
	{
		m_FunctionHint = content;
	}

	/**
	* Get optional input field 'AccessibilityOptionList'.
	* @return The AccessibilityOptionList or null if unused.
	*/
	public AccessibilityOptionList getAccessibilityOptionList()
	{
		return m_AccessibilityOptionList;
	}

	/**
	* Set optional input field 'AccessibilityOptionList'.
	* @param content The AccessibilityOptionList. Supply 'null' to make it an unused element.
	*/
	public void setAccessibilityOptionList(AccessibilityOptionList content)
	{
		m_AccessibilityOptionList = content;
	}

	/**
	* Get optional input field 'ResourceParameterList'.
	* @return The ResourceParameterList or null if unused.
	*/
	public ResourceParameterList getResourceParameterList()
	{
		return m_ResourceParameterList;
	}

	/**
	* Set optional input field 'ResourceParameterList'.
	* @param content The ResourceParameterList. Supply 'null' to make it an unused element.
	*/
	public void setResourceParameterList(ResourceParameterList content)
	{
		m_ResourceParameterList = content;
	}

	/**
	* Get optional input field 'ResourceData'.
	* @return The ResourceData or null if unused.
	*/
	public ResourceData getResourceData()
	{
		return m_ResourceData;
	}

	/**
	* Set optional input field 'ResourceData'.
	* @param content The ResourceData. Supply 'null' to make it an unused element.
	*/
	public void setResourceData(ResourceData content)
	{
		m_ResourceData = content;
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
		// The sixml prefix is declared on the root node. The prefixed element names that follow
		// depend on this declaration.
		this.xmlSetAttribute(msg, "xmlns:sixml", "http://www.worldline.com/");

		// Null fields are skipped, so only set values appear in the output. Attributes are written
		// before child elements.
		if(m_FunctionGroup != null)
			this.xmlSetAttribute(msg, "FunctionGroup", m_FunctionGroup);
		if(m_Function != null)
			this.xmlSetAttribute(msg, "Function", m_Function);
		if(m_SequenceNumber != null)
			this.xmlSetAttribute(msg, "SequenceNumber", m_SequenceNumber.toString());

		// Children are appended in this fixed order. Reordering these blocks changes the element
		// order in the produced XML.
		if(m_Amount != null)
			this.xmlAddChild(msg, "sixml:Amount", m_Amount);
		if(m_AmountOther != null)
			this.xmlAddChild(msg, "sixml:AmountOther", m_AmountOther);
		if(m_TransactionData != null)
			this.xmlAddChild(msg, "sixml:TransactionData", m_TransactionData);
		// The Boolean is turned into "1" or "0", matching the "1" test used when reading.
		if(m_DisplayAmountFlag != null)
			this.xmlAddChild(msg, "sixml:DisplayAmountFlag", m_DisplayAmountFlag?"1":"0");
		if(m_Language != null)
			this.xmlAddChild(msg, "sixml:Language", m_Language);
		if(m_FunctionHint != null)
			this.xmlAddChild(msg, "sixml:FunctionHint", m_FunctionHint);
		if(m_AccessibilityOptionList != null)
			this.xmlAddChild(msg, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		if(m_ResourceParameterList != null)
			this.xmlAddChild(msg, "sixml:ResourceParameterList", m_ResourceParameterList);
		if(m_ResourceData != null)
			this.xmlAddChild(msg, "sixml:ResourceData", m_ResourceData);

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
			// Builds the message through the XmlNode constructor, so the same null, empty and flag
			// rules apply.
			return new Request_InitTransaction(msg);
		}
	}
}
