/*
 * Holds one purchase forced acceptance response as a message object and converts it to and from an
 * XML node. It can be built empty with its function group and function preset, deep-copied from
 * another instance, or parsed from XML, where each field is filled only if the matching attribute
 * or child exists. toXmlNode writes the fields back, and a null field means absent in both
 * directions. The nested Factory lets SixmlMessageFactories build this type from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Every field starts as null, and null is the marker for "not present", so no field carries a
 * default except the two set by the no-argument constructor.
 */
public class Response_PurchaseForcedAcceptance extends SixmlMessage {
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private TimeDate m_TimeStamp = null;
	private TransactionInformation m_TransactionInformation = null;
	private Amount m_Amount = null;
	private AmountDue m_AmountDue = null;
	private AmountDcc m_AmountDcc = null;
	private AmountSaldo m_AmountSaldo = null;
	private AmountTip m_AmountTip = null;
	private String m_DccDisclaimer = null;
	private String m_Disclaimer = null;
	private CardData m_CardData = null;
	private PrintData m_PrintData = null;
	private CustomerData m_CustomerData = null;
	private Basket m_Basket = null;

	/**
	 * Presets the function group and function so a freshly built response identifies its message
	 * type when serialized, while all other fields stay null until set.
	 */
	public Response_PurchaseForcedAcceptance() {
		super();
		setFunctionGroup("FinTransaction");
		setFunction("PurchaseForcedAcceptance");
	}

	/**
	 * Nested message parts are duplicated through their own copy constructors, so editing the
	 * copy's amounts or card data leaves the source untouched. Strings and Longs are assigned
	 * directly because they are immutable, and the TimeDate reference is assigned directly, so
	 * both instances point to the same timestamp object.
	 */
	public Response_PurchaseForcedAcceptance(Response_PurchaseForcedAcceptance instance) {
		super(instance);
		m_FunctionGroup = instance.m_FunctionGroup;
		m_Function = instance.m_Function;
		m_SequenceNumber = instance.m_SequenceNumber;
		m_ResultCode = instance.m_ResultCode;
		m_TimeStamp = instance.m_TimeStamp;
		m_TransactionInformation = (instance.m_TransactionInformation != null ? new TransactionInformation(instance.m_TransactionInformation) : null);
		m_Amount = (instance.m_Amount != null ? new Amount(instance.m_Amount) : null);
		m_AmountDue = (instance.m_AmountDue != null ? new AmountDue(instance.m_AmountDue) : null);
		m_AmountDcc = (instance.m_AmountDcc != null ? new AmountDcc(instance.m_AmountDcc) : null);
		m_AmountSaldo = (instance.m_AmountSaldo != null ? new AmountSaldo(instance.m_AmountSaldo) : null);
		m_AmountTip = (instance.m_AmountTip != null ? new AmountTip(instance.m_AmountTip) : null);
		m_DccDisclaimer = instance.m_DccDisclaimer;
		m_Disclaimer = instance.m_Disclaimer;
		m_CardData = (instance.m_CardData != null ? new CardData(instance.m_CardData) : null);
		m_PrintData = (instance.m_PrintData != null ? new PrintData(instance.m_PrintData) : null);
		m_CustomerData = (instance.m_CustomerData != null ? new CustomerData(instance.m_CustomerData) : null);
		m_Basket = (instance.m_Basket != null ? new Basket(instance.m_Basket) : null);
	}

	/**
	 * Calls super() rather than delegating to the no-argument constructor, so FunctionGroup and
	 * Function stay null when the node lacks those attributes instead of taking the preset values.
	 */
	public Response_PurchaseForcedAcceptance(XmlNode xmlNode) {
		super();
		if (xmlHasAttribute(xmlNode, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
		if (xmlHasAttribute(xmlNode, "Function"))
			m_Function = xmlGetAttribute(xmlNode, "Function");
		// An attribute that is present but empty becomes 0L rather than null, and a missing
		// attribute leaves the field null. For example, SequenceNumber="17" gives 17,
		// SequenceNumber="" gives 0, and a non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		if (xmlHasAttribute(xmlNode, "SequenceNumber"))
			m_SequenceNumber = (!xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) : 0L);
		if (xmlHasAttribute(xmlNode, "ResultCode"))
			m_ResultCode = (!xmlGetAttribute(xmlNode, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode")) : 0L);
		// Uses the same pattern string as toXmlNode, a compact date, a literal T, a time and a
		// zone offset, so a parsed timestamp serializes back in the same layout.
		if (xmlHasAttribute(xmlNode, "TimeStamp"))
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
		// Each nested child is handed to its type's XmlNode constructor, which parses that
		// subtree. Children that are not present leave the field null.
		if (xmlHasChild(xmlNode, "sixml:TransactionInformation"))
			m_TransactionInformation = new TransactionInformation(xmlGetChild(xmlNode, "sixml:TransactionInformation"));
		if (xmlHasChild(xmlNode, "sixml:Amount"))
			m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));
		if (xmlHasChild(xmlNode, "sixml:AmountDue"))
			m_AmountDue = new AmountDue(xmlGetChild(xmlNode, "sixml:AmountDue"));
		if (xmlHasChild(xmlNode, "sixml:AmountDcc"))
			m_AmountDcc = new AmountDcc(xmlGetChild(xmlNode, "sixml:AmountDcc"));
		if (xmlHasChild(xmlNode, "sixml:AmountSaldo"))
			m_AmountSaldo = new AmountSaldo(xmlGetChild(xmlNode, "sixml:AmountSaldo"));
		if (xmlHasChild(xmlNode, "sixml:AmountTip"))
			m_AmountTip = new AmountTip(xmlGetChild(xmlNode, "sixml:AmountTip"));
		// The two disclaimers are plain text children, so only their text content is kept and any
		// markup below them is not modelled.
		if (xmlHasChild(xmlNode, "sixml:DccDisclaimer"))
			m_DccDisclaimer = xmlGetChild(xmlNode, "sixml:DccDisclaimer").getTextContent();
		if (xmlHasChild(xmlNode, "sixml:Disclaimer"))
			m_Disclaimer = xmlGetChild(xmlNode, "sixml:Disclaimer").getTextContent();
		if (xmlHasChild(xmlNode, "sixml:CardData"))
			m_CardData = new CardData(xmlGetChild(xmlNode, "sixml:CardData"));
		if (xmlHasChild(xmlNode, "sixml:PrintData"))
			m_PrintData = new PrintData(xmlGetChild(xmlNode, "sixml:PrintData"));
		if (xmlHasChild(xmlNode, "sixml:CustomerData"))
			m_CustomerData = new CustomerData(xmlGetChild(xmlNode, "sixml:CustomerData"));
		if (xmlHasChild(xmlNode, "sixml:Basket"))
			m_Basket = new Basket(xmlGetChild(xmlNode, "sixml:Basket"));
	}

	/**
	 * The function group, function, sequence number and result code override SixmlMessage
	 * accessors, so generic message handling can read them without knowing this concrete type.
	 */
	@Override
	public String getFunctionGroup() {
		return m_FunctionGroup;
	}

	/**
	 * Setters do no validation, and passing null removes the field from the next toXmlNode output.
	 */
	public void setFunctionGroup(String functionGroup) {
		m_FunctionGroup = functionGroup;
	}

	@Override
	public String getFunction() {
		return m_Function;
	}

	public void setFunction(String function) {
		m_Function = function;
	}

	@Override
	public Long getSequenceNumber() {
		return m_SequenceNumber;
	}

	public void setSequenceNumber(Long sequenceNumber) {
		m_SequenceNumber = sequenceNumber;
	}

	@Override
	public Long getResultCode() {
		return m_ResultCode;
	}

	/**
	 * Only sets the code as a Long, and nothing in this class checks or interprets its value.
	 */
	public void setResultCode(Long resultCode) {
		m_ResultCode = resultCode;
	}

	public TimeDate getTimeStamp() {
		return m_TimeStamp;
	}

	/**
	 * Stores the reference as given, so later changes to the passed TimeDate show up in this
	 * message.
	 */
	public void setTimeStamp(TimeDate timeStamp) {
		m_TimeStamp = timeStamp;
	}

	public TransactionInformation getTransactionInformation() {
		return m_TransactionInformation;
	}

	public void setTransactionInformation(TransactionInformation transactionInformation) {
		m_TransactionInformation = transactionInformation;
	}

	public Amount getAmount() {
		return m_Amount;
	}

	public void setAmount(Amount amount) {
		m_Amount = amount;
	}

	public AmountDue getAmountDue() {
		return m_AmountDue;
	}

	public void setAmountDue(AmountDue amountDue) {
		m_AmountDue = amountDue;
	}

	public AmountDcc getAmountDcc() {
		return m_AmountDcc;
	}

	public void setAmountDcc(AmountDcc amountDcc) {
		m_AmountDcc = amountDcc;
	}

	public AmountSaldo getAmountSaldo() {
		return m_AmountSaldo;
	}

	public void setAmountSaldo(AmountSaldo amountSaldo) {
		m_AmountSaldo = amountSaldo;
	}

	public AmountTip getAmountTip() {
		return m_AmountTip;
	}

	public void setAmountTip(AmountTip amountTip) {
		m_AmountTip = amountTip;
	}

	public String getDccDisclaimer() {
		return m_DccDisclaimer;
	}

	public void setDccDisclaimer(String dccDisclaimer) {
		m_DccDisclaimer = dccDisclaimer;
	}

	public String getDisclaimer() {
		return m_Disclaimer;
	}

	public void setDisclaimer(String disclaimer) {
		m_Disclaimer = disclaimer;
	}

	public CardData getCardData() {
		return m_CardData;
	}

	public void setCardData(CardData cardData) {
		m_CardData = cardData;
	}

	public PrintData getPrintData() {
		return m_PrintData;
	}

	public void setPrintData(PrintData printData) {
		m_PrintData = printData;
	}

	public CustomerData getCustomerData() {
		return m_CustomerData;
	}

	public void setCustomerData(CustomerData customerData) {
		m_CustomerData = customerData;
	}

	public Basket getBasket() {
		return m_Basket;
	}

	public void setBasket(Basket basket) {
		m_Basket = basket;
	}

	@Override
	public XmlNode toXmlNode() {
		// The root is always named sixml:Response and always carries the namespace declaration,
		// whatever the fields hold.
		XmlNode xmlNode = new XmlNode("sixml:Response");
		xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");
		// Attributes and children are written only for non-null fields, so a message built by the
		// XML constructor serializes back with the same set of parts it was parsed with.
		if (m_FunctionGroup != null)
			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(xmlNode, "Function", m_Function);
		if (m_SequenceNumber != null)
			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
		if (m_ResultCode != null)
			xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());
		if (m_TimeStamp != null)
			xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		// Children are appended in this fixed order regardless of the order in which the fields
		// were set or parsed.
		if (m_TransactionInformation != null)
			xmlAddChild(xmlNode, "sixml:TransactionInformation", m_TransactionInformation);
		if (m_Amount != null)
			xmlAddChild(xmlNode, "sixml:Amount", m_Amount);
		if (m_AmountDue != null)
			xmlAddChild(xmlNode, "sixml:AmountDue", m_AmountDue);
		if (m_AmountDcc != null)
			xmlAddChild(xmlNode, "sixml:AmountDcc", m_AmountDcc);
		if (m_AmountSaldo != null)
			xmlAddChild(xmlNode, "sixml:AmountSaldo", m_AmountSaldo);
		if (m_AmountTip != null)
			xmlAddChild(xmlNode, "sixml:AmountTip", m_AmountTip);
		// The disclaimers go through the string overload of xmlAddChild and are written as text
		// elements, which mirrors the getTextContent reads in the XML constructor.
		if (m_DccDisclaimer != null)
			xmlAddChild(xmlNode, "sixml:DccDisclaimer", m_DccDisclaimer);
		if (m_Disclaimer != null)
			xmlAddChild(xmlNode, "sixml:Disclaimer", m_Disclaimer);
		if (m_CardData != null)
			xmlAddChild(xmlNode, "sixml:CardData", m_CardData);
		if (m_PrintData != null)
			xmlAddChild(xmlNode, "sixml:PrintData", m_PrintData);
		if (m_CustomerData != null)
			xmlAddChild(xmlNode, "sixml:CustomerData", m_CustomerData);
		if (m_Basket != null)
			xmlAddChild(xmlNode, "sixml:Basket", m_Basket);
		return xmlNode;
	}

	/**
	 * Registered with SixmlMessageFactories so incoming XML for this function can be turned into
	 * this class through the shared factory interface.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode xmlNode) {
			// Delegates to the XML constructor, so the parsing rules there, including empty
			// numbers becoming zero, apply to every message created this way.
			return new Response_PurchaseForcedAcceptance(xmlNode);
		}
	}
}
