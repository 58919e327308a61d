package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

/**
 * SIX Terminal Request.
 */
public class Request_Giro extends SixmlMessage
{
	/**
	 * FunctionGroup and Function are set to fixed values by the default constructor. When built
	 * from XML they hold whatever the incoming node carried, and may be null if the attribute was
	 * absent.
	 */
	private String									m_FunctionGroup;									///< Attribute 'FunctionGroup'
	private String									m_Function;											///< Attribute 'Function'
	/**
	 * Null means the attribute is left out of the XML. It is not written as zero.
	 */
	private Long									m_SequenceNumber;									///< Attribute 'SequenceNumber'

	/* start group 'Request' */
	private Amount									m_Amount;											///< Element 'Amount' (optional)
	/**
	 * Kept as the raw text content of the element, with no check on its format.
	 */
	private String									m_Language;											///< Element 'Language' (optional)
	private TransactionData							m_TransactionData;									///< Element 'TransactionData' (optional)
	private MerchantOptionList						m_MerchantOptionList;								///< Element 'MerchantOptionList' (optional)
	private AccessibilityOptionList					m_AccessibilityOptionList;							///< Element 'AccessibilityOptionList' (optional)
	/* end group */

	/**
	* Constructor.
	*/
	public Request_Giro()
	{
		// All fields start as null. Only the two routing attributes below get values, so a new
		// request carries no optional elements until its setters are called.
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;

		m_Amount = null;
		m_Language = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_AccessibilityOptionList = null;

		// These two values identify this message type. toXmlNode writes them only while they are
		// non-null, so clearing them with the setters drops the attributes.
		setFunctionGroup("FinTransaction");
		setFunction("Giro");
	}

	/**
	* Copy constructor.
	* @param other The object to copy from.
	*/
	public Request_Giro(Request_Giro other)
	{
		// The base class copies its own state first. The fields below are then filled from the
		// other message.
		super(other);

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;

		m_Amount = null;
		m_Language = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_AccessibilityOptionList = null;

		// Strings and Long are immutable, so sharing these references with the other message is
		// enough.
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;

		// Each complex element is rebuilt through its own copy constructor instead of sharing the
		// reference. A null element stays null instead of causing an exception.
		m_Amount = (other.m_Amount != null) ? new Amount(other.m_Amount) : null;
		m_Language = other.m_Language;
		m_TransactionData = (other.m_TransactionData != null) ? new TransactionData(other.m_TransactionData) : null;
		m_MerchantOptionList = (other.m_MerchantOptionList != null) ? new MerchantOptionList(other.m_MerchantOptionList) : null;
		m_AccessibilityOptionList = (other.m_AccessibilityOptionList != null) ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
	}

	/**
	* Create out of XmlNode.
	* @param msg The XmlNode.
	*/
	public Request_Giro(XmlNode msg)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;

		m_Amount = null;
		m_Language = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_AccessibilityOptionList = null;

		// Each attribute is read only if it is present. A missing attribute leaves its field null,
		// so it is omitted again by toXmlNode.
		if(this.xmlHasAttribute(msg, "FunctionGroup"))
			m_FunctionGroup = this.xmlGetAttribute(msg, "FunctionGroup");
		if(this.xmlHasAttribute(msg, "Function"))
			m_Function = this.xmlGetAttribute(msg, "Function");
		// An empty SequenceNumber becomes 0, while a missing one stays null. Any other text must
		// parse as a long; for example "42" gives 42, and "4x" throws NumberFormatException out of
		// this constructor.
		if(this.xmlHasAttribute(msg, "SequenceNumber"))
			m_SequenceNumber = this.xmlGetAttribute(msg, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(this.xmlGetAttribute(msg, "SequenceNumber"));

		// Child elements are looked up by their prefixed name "sixml:...". A child under another
		// prefix is not found and leaves its field null.
		if(this.xmlHasChild(msg, "sixml:Amount")){XmlNode node = this.xmlGetChild(msg, "sixml:Amount");
			m_Amount = new Amount(node);}
		if(this.xmlHasChild(msg, "sixml:Language")){XmlNode node = this.xmlGetChild(msg, "sixml:Language");
			m_Language = node.getTextContent();}
		if(this.xmlHasChild(msg, "sixml:TransactionData")){XmlNode node = this.xmlGetChild(msg, "sixml:TransactionData");
			m_TransactionData = new TransactionData(node);}
		if(this.xmlHasChild(msg, "sixml:MerchantOptionList")){XmlNode node = this.xmlGetChild(msg, "sixml:MerchantOptionList");
			m_MerchantOptionList = new MerchantOptionList(node);}
		if(this.xmlHasChild(msg, "sixml:AccessibilityOptionList")){XmlNode node = this.xmlGetChild(msg, "sixml:AccessibilityOptionList");
			m_AccessibilityOptionList = new AccessibilityOptionList(node);}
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
	* Get optional input field 'MerchantOptionList'.
	* @return The MerchantOptionList or null if unused.
	*/
	public MerchantOptionList getMerchantOptionList()
	{
		return m_MerchantOptionList;
	}

	/**
	* Set optional input field 'MerchantOptionList'.
	* @param content The MerchantOptionList. Supply 'null' to make it an unused element.
	*/
	public void setMerchantOptionList(MerchantOptionList content)
	{
		m_MerchantOptionList = content;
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
		if(m_Language != null)
			this.xmlAddChild(msg, "sixml:Language", m_Language);
		if(m_TransactionData != null)
			this.xmlAddChild(msg, "sixml:TransactionData", m_TransactionData);
		if(m_MerchantOptionList != null)
			this.xmlAddChild(msg, "sixml:MerchantOptionList", m_MerchantOptionList);
		if(m_AccessibilityOptionList != null)
			this.xmlAddChild(msg, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);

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
			// Builds the message through the XmlNode constructor, so the same null and empty rules
			// apply.
			return new Request_Giro(msg);
		}
	}
}
