/*
 * Models the reply to a reservation request. It can start empty with its header preset, be copied
 * from another reservation reply, or be read from an XmlNode. A null field means the value is
 * absent: the XML constructor leaves it null when the node lacks it, and toXmlNode leaves it out
 * of the output. Parsing and writing share the attribute names, child names and timestamp pattern.
 * Compared with the refund reply, this one carries an AmountDue instead of an AmountSaldo and
 * writes TransactionInformation after the amounts.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Reservation extends SixmlMessage {

	/**
	 * Returned by the overridden header getters. Only the default constructor presets them; the
	 * XML constructor copies them from attributes when those are present.
	 */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	/**
	 * Boxed so that null can stand for a missing value. toXmlNode writes such a field only when it
	 * is non-null.
	 */
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private TimeDate m_TimeStamp = null;
	private Amount m_Amount = null;
	private AmountDcc m_AmountDcc = null;
	private AmountDue m_AmountDue = null;
	private TransactionInformation m_TransactionInformation = null;
	private String m_DccDisclaimer = null;
	private String m_Disclaimer = null;
	private CardData m_CardData = null;
	private PrintData m_PrintData = null;
	private CustomerData m_CustomerData = null;

	/**
	 * Sets the header to the non-financial group and the reservation function. All other fields
	 * remain null.
	 */
	public Response_Reservation() {
		// constructor
		setFunctionGroup("NonFinTransaction");
		setFunction("Reservation");
	}

	/**
	 * Immutable values are assigned directly. A null argument throws NullPointerException at the
	 * first field read.
	 */
	public Response_Reservation(Response_Reservation aResponse_Reservation) {
		super(aResponse_Reservation);
		// copy constructor
		this.m_FunctionGroup = aResponse_Reservation.m_FunctionGroup;
		this.m_Function = aResponse_Reservation.m_Function;
		this.m_SequenceNumber = aResponse_Reservation.m_SequenceNumber;
		this.m_ResultCode = aResponse_Reservation.m_ResultCode;
		// Only the reference is assigned here, so both messages point to the same TimeDate.
		this.m_TimeStamp = aResponse_Reservation.m_TimeStamp;
		// Present nested objects go through their own copy constructors, giving the copy separate
		// instances; absent ones stay null.
		this.m_Amount = (aResponse_Reservation.m_Amount != null) ? new Amount(
				aResponse_Reservation.m_Amount) : null;
		this.m_AmountDcc = (aResponse_Reservation.m_AmountDcc != null) ? new AmountDcc(
				aResponse_Reservation.m_AmountDcc) : null;
		this.m_AmountDue = (aResponse_Reservation.m_AmountDue != null) ? new AmountDue(
				aResponse_Reservation.m_AmountDue) : null;
		this.m_TransactionInformation = (aResponse_Reservation
				.m_TransactionInformation != null) ? new TransactionInformation(
				aResponse_Reservation.m_TransactionInformation) : null;
		this.m_DccDisclaimer = aResponse_Reservation.m_DccDisclaimer;
		this.m_Disclaimer = aResponse_Reservation.m_Disclaimer;
		this.m_CardData = (aResponse_Reservation.m_CardData != null) ? new CardData(
				aResponse_Reservation.m_CardData) : null;
		this.m_PrintData = (aResponse_Reservation.m_PrintData != null) ? new PrintData(
				aResponse_Reservation.m_PrintData) : null;
		this.m_CustomerData = (aResponse_Reservation.m_CustomerData != null) ? new CustomerData(
				aResponse_Reservation.m_CustomerData) : null;
	}

	/**
	 * Every field is optional on input: a missing attribute or child leaves the field null. Unlike
	 * the default constructor, this one does not preset the header strings.
	 */
	public Response_Reservation(XmlNode aNode) {
		// parse node
		if (xmlHasAttribute(aNode, "FunctionGroup")) {
			this.m_FunctionGroup = xmlGetAttribute(aNode, "FunctionGroup");
		}
		if (xmlHasAttribute(aNode, "Function")) {
			this.m_Function = xmlGetAttribute(aNode, "Function");
		}
		if (xmlHasAttribute(aNode, "SequenceNumber")) {
			// The attribute text is fetched twice. An empty value maps to 0, and anything else is
			// passed to Long.parseLong. For example, "5" becomes 5, while "x" throws
			// NumberFormatException.
			this.m_SequenceNumber = !xmlGetAttribute(aNode, "SequenceNumber").isEmpty() ? Long
					.parseLong(xmlGetAttribute(aNode, "SequenceNumber")) : 0L;
		}
		if (xmlHasAttribute(aNode, "ResultCode")) {
			this.m_ResultCode = !xmlGetAttribute(aNode, "ResultCode").isEmpty() ? Long
					.parseLong(xmlGetAttribute(aNode, "ResultCode")) : 0L;
		}
		if (xmlHasAttribute(aNode, "TimeStamp")) {
			// Uses the same pattern as toXmlNode, so a timestamp this class writes can be parsed
			// again.
			this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ",
					xmlGetAttribute(aNode, "TimeStamp"));
		}
		if (xmlHasChild(aNode, "sixml:Amount")) {
			this.m_Amount = new Amount(
					xmlGetChild(aNode, "sixml:Amount"));
		}
		if (xmlHasChild(aNode, "sixml:AmountDcc")) {
			this.m_AmountDcc = new AmountDcc(
					xmlGetChild(aNode, "sixml:AmountDcc"));
		}
		if (xmlHasChild(aNode, "sixml:AmountDue")) {
			this.m_AmountDue = new AmountDue(
					xmlGetChild(aNode, "sixml:AmountDue"));
		}
		if (xmlHasChild(aNode, "sixml:TransactionInformation")) {
			this.m_TransactionInformation = new TransactionInformation(
					xmlGetChild(aNode, "sixml:TransactionInformation"));
		}
		if (xmlHasChild(aNode, "sixml:DccDisclaimer")) {
			// Stored as the child's text content rather than parsed into an object.
			this.m_DccDisclaimer = xmlGetChild(aNode, "sixml:DccDisclaimer").getTextContent();
		}
		if (xmlHasChild(aNode, "sixml:Disclaimer")) {
			this.m_Disclaimer = xmlGetChild(aNode, "sixml:Disclaimer").getTextContent();
		}
		if (xmlHasChild(aNode, "sixml:CardData")) {
			this.m_CardData = new CardData(
					xmlGetChild(aNode, "sixml:CardData"));
		}
		if (xmlHasChild(aNode, "sixml:PrintData")) {
			this.m_PrintData = new PrintData(
					xmlGetChild(aNode, "sixml:PrintData"));
		}
		if (xmlHasChild(aNode, "sixml:CustomerData")) {
			this.m_CustomerData = new CustomerData(
					xmlGetChild(aNode, "sixml:CustomerData"));
		}
	}

	@Override
	public String getFunctionGroup() {
		return this.m_FunctionGroup;
	}

	public void setFunctionGroup(String aFunctionGroup) {
		this.m_FunctionGroup = aFunctionGroup;
	}

	@Override
	public String getFunction() {
		return this.m_Function;
	}

	public void setFunction(String aFunction) {
		this.m_Function = aFunction;
	}

	/**
	 * Null when the source node had no SequenceNumber attribute.
	 */
	@Override
	public Long getSequenceNumber() {
		return this.m_SequenceNumber;
	}

	public void setSequenceNumber(Long aSequenceNumber) {
		this.m_SequenceNumber = aSequenceNumber;
	}

	@Override
	public Long getResultCode() {
		return this.m_ResultCode;
	}

	public void setResultCode(Long aResultCode) {
		this.m_ResultCode = aResultCode;
	}

	public TimeDate getTimeStamp() {
		return this.m_TimeStamp;
	}

	public void setTimeStamp(TimeDate aTimeStamp) {
		this.m_TimeStamp = aTimeStamp;
	}

	public Amount getAmount() {
		return this.m_Amount;
	}

	public void setAmount(Amount aAmount) {
		this.m_Amount = aAmount;
	}

	public AmountDcc getAmountDcc() {
		return this.m_AmountDcc;
	}

	public void setAmountDcc(AmountDcc aAmountDcc) {
		this.m_AmountDcc = aAmountDcc;
	}

	public AmountDue getAmountDue() {
		return this.m_AmountDue;
	}

	public void setAmountDue(AmountDue aAmountDue) {
		this.m_AmountDue = aAmountDue;
	}

	public TransactionInformation getTransactionInformation() {
		return this.m_TransactionInformation;
	}

	public void setTransactionInformation(
			TransactionInformation aTransactionInformation) {
		this.m_TransactionInformation = aTransactionInformation;
	}

	public String getDccDisclaimer() {
		return this.m_DccDisclaimer;
	}

	public void setDccDisclaimer(String aDccDisclaimer) {
		this.m_DccDisclaimer = aDccDisclaimer;
	}

	public String getDisclaimer() {
		return this.m_Disclaimer;
	}

	public void setDisclaimer(String aDisclaimer) {
		this.m_Disclaimer = aDisclaimer;
	}

	public CardData getCardData() {
		return this.m_CardData;
	}

	public void setCardData(CardData aCardData) {
		this.m_CardData = aCardData;
	}

	public PrintData getPrintData() {
		return this.m_PrintData;
	}

	public void setPrintData(PrintData aPrintData) {
		this.m_PrintData = aPrintData;
	}

	public CustomerData getCustomerData() {
		return this.m_CustomerData;
	}

	public void setCustomerData(CustomerData aCustomerData) {
		this.m_CustomerData = aCustomerData;
	}

	/**
	 * Creates a new node per call and writes only non-null fields. Attributes are set first, then
	 * children in declaration order.
	 */
	@Override
	public XmlNode toXmlNode() {
		// message as node
		XmlNode node = new XmlNode("sixml:Response");
		// Set unconditionally so that the sixml: prefix on every element is declared.
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null) {
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		}
		if (m_Function != null) {
			xmlSetAttribute(node, "Function", m_Function);
		}
		if (m_SequenceNumber != null) {
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		}
		if (m_ResultCode != null) {
			xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
		}
		if (m_TimeStamp != null) {
			xmlSetAttribute(node, "TimeStamp",
					m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		// The amount children come before TransactionInformation here, which is the reverse of the
		// refund reply's order.
		if (this.m_Amount != null) {
			xmlAddChild(node, "sixml:Amount", this.m_Amount);
		}
		if (this.m_AmountDcc != null) {
			xmlAddChild(node, "sixml:AmountDcc", this.m_AmountDcc);
		}
		if (this.m_AmountDue != null) {
			xmlAddChild(node, "sixml:AmountDue", this.m_AmountDue);
		}
		if (this.m_TransactionInformation != null) {
			xmlAddChild(node, "sixml:TransactionInformation",
					this.m_TransactionInformation);
		}
		// String fields are added as text children, mirroring getTextContent on input.
		if (m_DccDisclaimer != null) {
			xmlAddChild(node, "sixml:DccDisclaimer", m_DccDisclaimer);
		}
		if (m_Disclaimer != null) {
			xmlAddChild(node, "sixml:Disclaimer", m_Disclaimer);
		}
		if (this.m_CardData != null) {
			xmlAddChild(node, "sixml:CardData", this.m_CardData);
		}
		if (this.m_PrintData != null) {
			xmlAddChild(node, "sixml:PrintData", this.m_PrintData);
		}
		if (this.m_CustomerData != null) {
			xmlAddChild(node, "sixml:CustomerData", this.m_CustomerData);
		}
		return node;
	}

	/**
	 * Exposes the XML constructor through the factory interface for callers that hold only a node.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode aNode) {
			return new Response_Reservation(aNode);
		}
	}

}
