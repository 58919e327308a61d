/*
 * Represents a cash-advance request and converts it to and from an XmlNode tree. Fields are set by
 * the no-argument constructor and setters, by parsing a received node, or by copying another
 * request. toXmlNode writes each non-null field back out. FunctionGroup, Function and
 * SequenceNumber become root attributes. UsrId, Amount, TransactionData, MerchantOptionList,
 * AccessibilityOptionList, CustomerData, Language and Basket become child elements in that fixed
 * order. Factory turns a parsed node into this type through the XmlNode constructor.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_CashAdvance extends SixmlMessage {

	// Instance Variables
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	/**
	 * Unlike SequenceNumber, this number is carried as the text of a child element rather than as
	 * an attribute, but it uses the same empty-means-zero parsing.
	 */
	private Long m_UsrId;
	private Amount m_Amount;
	private TransactionData m_TransactionData;
	private MerchantOptionList m_MerchantOptionList;
	private AccessibilityOptionList m_AccessibilityOptionList;
	private CustomerData m_CustomerData;
	private String m_Language;
	private Basket m_Basket;

	// Constructors
	public Request_CashAdvance() {
    // Initialize Instance Variables
    m_FunctionGroup = null;
    m_Function = null;
    m_SequenceNumber = null;
    m_UsrId = null;
    m_Amount = null;
    m_TransactionData = null;
    m_MerchantOptionList = null;
    m_AccessibilityOptionList = null;
    m_CustomerData = null;
    m_Language = null;
    m_Basket = null;

		// Unlike the non-financial requests, this one is preset to the FinTransaction group.
		// Instances parsed from XML do not receive this preset.
		setFunctionGroup("FinTransaction");
		setFunction("CashAdvance");
	}

	/**
	 * Immutable values (the strings, SequenceNumber and UsrId) are shared with the source. Amount,
	 * TransactionData, MerchantOptionList, AccessibilityOptionList, CustomerData and Basket are
	 * each rebuilt through their own copy constructors, so the copy can be changed without
	 * touching the source.
	 */
	public Request_CashAdvance(Request_CashAdvance source) {
		super(source);
		// Initialize Instance Variables
    m_FunctionGroup = null;
    m_Function = null;
    m_SequenceNumber = null;
    m_UsrId = null;
    m_Amount = null;
    m_TransactionData = null;
    m_MerchantOptionList = null;
    m_AccessibilityOptionList = null;
    m_CustomerData = null;
    m_Language = null;
    m_Basket = null;

		m_FunctionGroup = (source.m_FunctionGroup);
		m_Function = (source.m_Function);
		m_SequenceNumber = (source.m_SequenceNumber);
		m_UsrId = (source.m_UsrId);
		m_Amount = (source.m_Amount!=null) ? new Amount(source.m_Amount) : null;
		m_TransactionData = (source.m_TransactionData!=null) ? new TransactionData(source.m_TransactionData) : null;
		m_MerchantOptionList = (source.m_MerchantOptionList!=null) ? new MerchantOptionList(source.m_MerchantOptionList) : null;
		m_AccessibilityOptionList = (source.m_AccessibilityOptionList!=null) ? new AccessibilityOptionList(source.m_AccessibilityOptionList) : null;
		m_CustomerData = (source.m_CustomerData!=null) ? new CustomerData(source.m_CustomerData) : null;
		m_Language = (source.m_Language);
		m_Basket = (source.m_Basket!=null) ? new Basket(source.m_Basket) : null;
	}

	/**
	 * Fields missing from the node remain null, including FunctionGroup and Function. Both
	 * SequenceNumber and UsrId treat empty text as 0: an empty UsrId child gives 0L, and "1234"
	 * gives 1234L. Non-numeric text in either one makes Long.parseLong throw
	 * NumberFormatException, so construction fails before any later field is read.
	 */
	public Request_CashAdvance(XmlNode xmlNode) {
    // Initialize Instance Variables
    m_FunctionGroup = null;
    m_Function = null;
    m_SequenceNumber = null;
    m_UsrId = null;
    m_Amount = null;
    m_TransactionData = null;
    m_MerchantOptionList = null;
    m_AccessibilityOptionList = null;
    m_CustomerData = null;
    m_Language = null;
    m_Basket = null;

		// FunctionGroup
		if (xmlHasAttribute(xmlNode, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
		
		// Function
		if (xmlHasAttribute(xmlNode, "Function"))
			m_Function = xmlGetAttribute(xmlNode, "Function");
		
		// SequenceNumber
		if (xmlHasAttribute(xmlNode, "SequenceNumber"))
			        m_SequenceNumber = xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber"));
		
		// UsrId
		if (xmlHasChild(xmlNode, "sixml:UsrId"))
			m_UsrId = xmlGetChild(xmlNode, "sixml:UsrId").getTextContent().isEmpty() ? 0L : Long.parseLong(xmlGetChild(xmlNode, "sixml:UsrId").getTextContent());
		
		// Amount
		if (xmlHasChild(xmlNode, "sixml:Amount"))
			m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));
		
		// TransactionData
		if (xmlHasChild(xmlNode, "sixml:TransactionData"))
			m_TransactionData = new TransactionData(xmlGetChild(xmlNode, "sixml:TransactionData"));
		
		// MerchantOptionList
		if (xmlHasChild(xmlNode, "sixml:MerchantOptionList"))
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(xmlNode, "sixml:MerchantOptionList"));
		
		// AccessibilityOptionList
		if (xmlHasChild(xmlNode, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(xmlNode, "sixml:AccessibilityOptionList"));
		
		// CustomerData
		if (xmlHasChild(xmlNode, "sixml:CustomerData"))
			m_CustomerData = new CustomerData(xmlGetChild(xmlNode, "sixml:CustomerData"));
		
		// Language
		if (xmlHasChild(xmlNode, "sixml:Language"))
			m_Language = xmlGetChild(xmlNode, "sixml:Language").getTextContent();
		
		// Basket
		if (xmlHasChild(xmlNode, "sixml:Basket"))
			m_Basket = new Basket(xmlGetChild(xmlNode, "sixml:Basket"));
    }

	// Getter and Setter methods
	@Override
	public String getFunctionGroup() { return m_FunctionGroup; }
	public void setFunctionGroup(String value) { m_FunctionGroup = value; }
	@Override
	public String getFunction() { return m_Function; }
	public void setFunction(String value) { m_Function = value; }
	@Override
	public Long getSequenceNumber() { return m_SequenceNumber; }
	public void setSequenceNumber(Long value) { m_SequenceNumber = value; }
	/**
	 * May be null when the request was parsed from a node without a UsrId child or was never set.
	 */
	public Long getUsrId() { return m_UsrId; }
	public void setUsrId(Long value) { m_UsrId = value; }
	public Amount getAmount() { return m_Amount; }
	public void setAmount(Amount value) { m_Amount = value; }
	public TransactionData getTransactionData() { return m_TransactionData; }
	public void setTransactionData(TransactionData value) { m_TransactionData = value; }
	public MerchantOptionList getMerchantOptionList() { return m_MerchantOptionList; }
	public void setMerchantOptionList(MerchantOptionList value) { m_MerchantOptionList = value; }
	public AccessibilityOptionList getAccessibilityOptionList() { return m_AccessibilityOptionList; }
	public void setAccessibilityOptionList(AccessibilityOptionList value) { m_AccessibilityOptionList = value; }
	public CustomerData getCustomerData() { return m_CustomerData; }
	public void setCustomerData(CustomerData value) { m_CustomerData = value; }
	public String getLanguage() { return m_Language; }
	public void setLanguage(String value) { m_Language = value; }
	public Basket getBasket() { return m_Basket; }
	public void setBasket(Basket value) { m_Basket = value; }

    /**
     * Creates a new root node each time and always declares the namespace. The child elements are
     * appended in the order of the steps below, so moving a step changes the element order in the
     * output. A UsrId parsed from empty text is written back as "0".
     */
    @Override
	public XmlNode toXmlNode() {
        XmlNode xmlNode = new XmlNode("sixml:Request");
        
        // NAMESPACE
        xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");

		// FunctionGroup
		if (m_FunctionGroup != null)
			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);

		// Function
		if (m_Function != null)
			xmlSetAttribute(xmlNode, "Function", m_Function);

		// SequenceNumber
		if (m_SequenceNumber != null)
			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());

		// UsrId
		if (m_UsrId != null)
			xmlAddChild(xmlNode, "sixml:UsrId", m_UsrId.toString());

		// Amount
		if (m_Amount != null)
			xmlAddChild(xmlNode, "sixml:Amount", m_Amount);

		// TransactionData
		if (m_TransactionData != null)
			xmlAddChild(xmlNode, "sixml:TransactionData", m_TransactionData);

		// MerchantOptionList
		if (m_MerchantOptionList != null)
			xmlAddChild(xmlNode, "sixml:MerchantOptionList", m_MerchantOptionList);

		// AccessibilityOptionList
		if (m_AccessibilityOptionList != null)
			xmlAddChild(xmlNode, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);

		// CustomerData
		if (m_CustomerData != null)
			xmlAddChild(xmlNode, "sixml:CustomerData", m_CustomerData);

		// Language
		if (m_Language != null)
			xmlAddChild(xmlNode, "sixml:Language", m_Language);

		// Basket
		if (m_Basket != null)
			xmlAddChild(xmlNode, "sixml:Basket", m_Basket);

		return xmlNode;
	}

	/**
	 * Delegates to the XmlNode constructor, so it yields a request even when the node lacks
	 * identifying attributes, with those fields left null.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(XmlNode xmlNode) {
			return new Request_CashAdvance(xmlNode);
		}
	}
}
