/*
 * Holds a "Load" response in the "FinTransaction" function group and converts it to and from the
 * XmlNode tree that SixmlMessage works with. An instance is built from the no-argument constructor
 * plus setters, as a copy of another instance, or from a received node through the XmlNode
 * constructor, which the nested Factory calls. toXmlNode writes the same attributes and child
 * elements back out. Null means "absent" throughout: a missing attribute or child leaves its field
 * null, and a null field produces no XML.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Load extends SixmlMessage {
	/**
	 * Leaves every field empty except the two identifying attributes, so toXmlNode on a fresh
	 * instance writes only the namespace declaration, FunctionGroup="FinTransaction" and
	 * Function="Load".
	 */
	public Response_Load() {

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_TransactionInformation = null;
		m_Amount = null;
		m_AmountDcc = null;
		m_AmountSaldo = null;
		m_DccDisclaimer = null;
		m_Disclaimer = null;
		m_CardData = null;
		m_PrintData = null;
		m_CustomerData = null;

		this.setFunctionGroup("FinTransaction");
		this.setFunction("Load");

	}

	public Response_Load(Response_Load other) {
		super(other);

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_TransactionInformation = null;
		m_Amount = null;
		m_AmountDcc = null;
		m_AmountSaldo = null;
		m_DccDisclaimer = null;
		m_Disclaimer = null;
		m_CardData = null;
		m_PrintData = null;
		m_CustomerData = null;

		// These values are assigned by reference, so both messages hold the same TimeDate object,
		// and any change made to that object through one message shows in the other.
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResultCode = other.m_ResultCode;
		m_TimeStamp = other.m_TimeStamp;
		// Each nested element is rebuilt through its own copy constructor and a null source stays
		// null, so the copy gets its own element instances.
		m_TransactionInformation = (other.m_TransactionInformation != null
				? new TransactionInformation(other.m_TransactionInformation)
				: null);
		m_Amount = (other.m_Amount != null ? new Amount(other.m_Amount) : null);
		m_AmountDcc = (other.m_AmountDcc != null ? new AmountDcc(other.m_AmountDcc) : null);
		m_AmountSaldo = (other.m_AmountSaldo != null ? new AmountSaldo(other.m_AmountSaldo) : null);
		m_DccDisclaimer = other.m_DccDisclaimer;
		m_Disclaimer = other.m_Disclaimer;
		m_CardData = (other.m_CardData != null ? new CardData(other.m_CardData) : null);
		m_PrintData = (other.m_PrintData != null ? new PrintData(other.m_PrintData) : null);
		m_CustomerData = (other.m_CustomerData != null ? new CustomerData(other.m_CustomerData) : null);

	}

	/**
	 * Reads only the attributes and child elements named below and ignores all others; each one
	 * that is missing leaves its field null.
	 */
	public Response_Load(XmlNode xmlNode) {

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_TransactionInformation = null;
		m_Amount = null;
		m_AmountDcc = null;
		m_AmountSaldo = null;
		m_DccDisclaimer = null;
		m_Disclaimer = null;
		m_CardData = null;
		m_PrintData = null;
		m_CustomerData = null;

		if (xmlHasAttribute(xmlNode, "FunctionGroup")) {

			m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
		}

		if (xmlHasAttribute(xmlNode, "Function")) {

			m_Function = xmlGetAttribute(xmlNode, "Function");
		}

		if (xmlHasAttribute(xmlNode, "SequenceNumber")) {

			// An empty attribute yields 0 rather than null, so SequenceNumber="" reads as 0 and
			// toXmlNode later writes "0". Text that is not a decimal long, such as "12a", makes
			// Long.parseLong throw NumberFormatException out of the constructor.
			m_SequenceNumber = ((!xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty())
					? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber"))
					: 0);
		}

		if (xmlHasAttribute(xmlNode, "ResultCode")) {

			// Same rule as SequenceNumber: "" gives 0, "5" gives 5, and non-numeric text throws.
			m_ResultCode = ((!xmlGetAttribute(xmlNode, "ResultCode").isEmpty())
					? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode"))
					: 0);
		}

		if (xmlHasAttribute(xmlNode, "TimeStamp")) {

			// Uses the same pattern that toXmlNode formats with, so a timestamp read here is
			// written back in the same layout.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
		}

		// Each child element is parsed by the XmlNode constructor of its element class.
		if (xmlHasChild(xmlNode, "sixml:TransactionInformation")) {

			m_TransactionInformation = new TransactionInformation(xmlGetChild(xmlNode, "sixml:TransactionInformation"));
		}

		if (xmlHasChild(xmlNode, "sixml:Amount")) {

			m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));
		}

		if (xmlHasChild(xmlNode, "sixml:AmountDcc")) {

			m_AmountDcc = new AmountDcc(xmlGetChild(xmlNode, "sixml:AmountDcc"));
		}

		if (xmlHasChild(xmlNode, "sixml:AmountSaldo")) {

			m_AmountSaldo = new AmountSaldo(xmlGetChild(xmlNode, "sixml:AmountSaldo"));
		}

		if (xmlHasChild(xmlNode, "sixml:DccDisclaimer")) {

			// Both disclaimers are kept as the text content of their elements, not as element
			// objects.
			m_DccDisclaimer = xmlGetChild(xmlNode, "sixml:DccDisclaimer").getTextContent();
		}

		if (xmlHasChild(xmlNode, "sixml:Disclaimer")) {

			m_Disclaimer = xmlGetChild(xmlNode, "sixml:Disclaimer").getTextContent();
		}

		if (xmlHasChild(xmlNode, "sixml:CardData")) {

			m_CardData = new CardData(xmlGetChild(xmlNode, "sixml:CardData"));
		}

		if (xmlHasChild(xmlNode, "sixml:PrintData")) {

			m_PrintData = new PrintData(xmlGetChild(xmlNode, "sixml:PrintData"));
		}

		if (xmlHasChild(xmlNode, "sixml:CustomerData")) {

			m_CustomerData = new CustomerData(xmlGetChild(xmlNode, "sixml:CustomerData"));
		}

	}

	/**
	 * Turns a received node into a Response_Load through the XmlNode constructor; it holds no
	 * state, so one instance can handle any number of nodes.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode xmlNode) {

			return new Response_Load(xmlNode);
		}
	}

	@Override
	public String getFunctionGroup() {

		return m_FunctionGroup;
	}

	/**
	 * Setters store the given reference without copying and accept null, which drops that
	 * attribute or element from toXmlNode's output.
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

	public void setResultCode(Long resultCode) {

		m_ResultCode = resultCode;
	}

	public TimeDate getTimeStamp() {

		return m_TimeStamp;
	}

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

	/**
	 * Builds a new "sixml:Response" node on each call, adding attributes and then child elements
	 * in a fixed order and skipping null fields. For example, SequenceNumber 42 and ResultCode 0
	 * become SequenceNumber="42" and ResultCode="0".
	 */
	@Override
	public XmlNode toXmlNode() {

		XmlNode xmlNode = new XmlNode("sixml:Response");

		// Declares the sixml prefix on the root because the element name and every child name use
		// it.
		xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");

		if (m_FunctionGroup != null) {

			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
		}

		if (m_Function != null) {

			xmlSetAttribute(xmlNode, "Function", m_Function);
		}

		if (m_SequenceNumber != null) {

			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
		}

		if (m_ResultCode != null) {

			xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());
		}

		if (m_TimeStamp != null) {

			xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}

		if (m_TransactionInformation != null) {

			xmlAddChild(xmlNode, "sixml:TransactionInformation", m_TransactionInformation);
		}

		if (m_Amount != null) {

			xmlAddChild(xmlNode, "sixml:Amount", m_Amount);
		}

		if (m_AmountDcc != null) {

			xmlAddChild(xmlNode, "sixml:AmountDcc", m_AmountDcc);
		}

		if (m_AmountSaldo != null) {

			xmlAddChild(xmlNode, "sixml:AmountSaldo", m_AmountSaldo);
		}

		if (m_DccDisclaimer != null) {

			// The disclaimers are passed to xmlAddChild as strings, while the other children are
			// passed as element objects.
			xmlAddChild(xmlNode, "sixml:DccDisclaimer", m_DccDisclaimer);
		}

		if (m_Disclaimer != null) {

			xmlAddChild(xmlNode, "sixml:Disclaimer", m_Disclaimer);
		}

		if (m_CardData != null) {

			xmlAddChild(xmlNode, "sixml:CardData", m_CardData);
		}

		if (m_PrintData != null) {

			xmlAddChild(xmlNode, "sixml:PrintData", m_PrintData);
		}

		if (m_CustomerData != null) {

			xmlAddChild(xmlNode, "sixml:CustomerData", m_CustomerData);
		}

		return xmlNode;
	}

	private String m_FunctionGroup;
	private String m_Function;
	/**
	 * These are boxed Long values so that null can mark an attribute that was never set or read.
	 */
	private Long m_SequenceNumber;
	private Long m_ResultCode;
	private TimeDate m_TimeStamp;
	private TransactionInformation m_TransactionInformation;
	private Amount m_Amount;
	private AmountDcc m_AmountDcc;
	private AmountSaldo m_AmountSaldo;
	private String m_DccDisclaimer;
	private String m_Disclaimer;
	private CardData m_CardData;
	private PrintData m_PrintData;
	private CustomerData m_CustomerData;
}
