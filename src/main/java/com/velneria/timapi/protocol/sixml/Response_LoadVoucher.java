/*
 * Models a "LoadVoucher" response in the "FinTransaction" function group. It carries transaction
 * information, amount and balance elements, a disclaimer, card data and print data, and converts
 * them to and from XmlNode. Messages come from the default constructor with setters, from the copy
 * constructor, or from the XmlNode constructor used by the nested Factory. toXmlNode is the
 * inverse of that constructor for every field it reads. A null field stands for an attribute or
 * element that is absent from the XML.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_LoadVoucher extends SixmlMessage {
	/**
	 * Sets only FunctionGroup and Function, so serializing an untouched instance gives a bare
	 * response with those two attributes and the namespace declaration.
	 */
	public Response_LoadVoucher() {

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_TransactionInformation = null;
		m_Amount = null;
		m_AmountSaldo = null;
		m_Disclaimer = null;
		m_CardData = null;
		m_PrintData = null;

		this.setFunctionGroup("FinTransaction");
		this.setFunction("LoadVoucher");

	}

	public Response_LoadVoucher(Response_LoadVoucher other) {
		super(other);

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_TransactionInformation = null;
		m_Amount = null;
		m_AmountSaldo = null;
		m_Disclaimer = null;
		m_CardData = null;
		m_PrintData = null;

		// The strings, both Long values and the TimeStamp object are shared with other rather than
		// duplicated.
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResultCode = other.m_ResultCode;
		m_TimeStamp = other.m_TimeStamp;
		// The nested elements are copied through their own copy constructors and nulls are kept,
		// so changing an element of the copy leaves the source untouched.
		m_TransactionInformation = (other.m_TransactionInformation != null
				? new TransactionInformation(other.m_TransactionInformation)
				: null);
		m_Amount = (other.m_Amount != null ? new Amount(other.m_Amount) : null);
		m_AmountSaldo = (other.m_AmountSaldo != null ? new AmountSaldo(other.m_AmountSaldo) : null);
		m_Disclaimer = other.m_Disclaimer;
		m_CardData = (other.m_CardData != null ? new CardData(other.m_CardData) : null);
		m_PrintData = (other.m_PrintData != null ? new PrintData(other.m_PrintData) : null);

	}

	/**
	 * Fields whose attribute or child element is missing stay null, and unrecognised attributes
	 * and children are not read.
	 */
	public Response_LoadVoucher(XmlNode xmlNode) {

		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_TransactionInformation = null;
		m_Amount = null;
		m_AmountSaldo = null;
		m_Disclaimer = null;
		m_CardData = null;
		m_PrintData = null;

		if (xmlHasAttribute(xmlNode, "FunctionGroup")) {

			m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
		}

		if (xmlHasAttribute(xmlNode, "Function")) {

			m_Function = xmlGetAttribute(xmlNode, "Function");
		}

		if (xmlHasAttribute(xmlNode, "SequenceNumber")) {

			// The empty string maps to 0, not null; any other text must parse as a decimal long,
			// or Long.parseLong throws NumberFormatException and no message is built.
			m_SequenceNumber = ((!xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty())
					? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber"))
					: 0);
		}

		if (xmlHasAttribute(xmlNode, "ResultCode")) {

			// ResultCode is parsed under the same rule, so ResultCode="" becomes 0.
			m_ResultCode = ((!xmlGetAttribute(xmlNode, "ResultCode").isEmpty())
					? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode"))
					: 0);
		}

		if (xmlHasAttribute(xmlNode, "TimeStamp")) {

			// The pattern is identical to the one toXmlNode formats with, which keeps read and
			// write in step.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
		}

		if (xmlHasChild(xmlNode, "sixml:TransactionInformation")) {

			m_TransactionInformation = new TransactionInformation(xmlGetChild(xmlNode, "sixml:TransactionInformation"));
		}

		if (xmlHasChild(xmlNode, "sixml:Amount")) {

			m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));
		}

		if (xmlHasChild(xmlNode, "sixml:AmountSaldo")) {

			m_AmountSaldo = new AmountSaldo(xmlGetChild(xmlNode, "sixml:AmountSaldo"));
		}

		if (xmlHasChild(xmlNode, "sixml:Disclaimer")) {

			// The disclaimer is kept as the text content of its element.
			m_Disclaimer = xmlGetChild(xmlNode, "sixml:Disclaimer").getTextContent();
		}

		if (xmlHasChild(xmlNode, "sixml:CardData")) {

			m_CardData = new CardData(xmlGetChild(xmlNode, "sixml:CardData"));
		}

		if (xmlHasChild(xmlNode, "sixml:PrintData")) {

			m_PrintData = new PrintData(xmlGetChild(xmlNode, "sixml:PrintData"));
		}

	}

	/**
	 * Creates a Response_LoadVoucher from the node by delegating to the XmlNode constructor, and
	 * keeps nothing between calls.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode xmlNode) {

			return new Response_LoadVoucher(xmlNode);
		}
	}

	@Override
	public String getFunctionGroup() {

		return m_FunctionGroup;
	}

	/**
	 * Each setter keeps the passed reference as given, and null removes the matching attribute or
	 * child from toXmlNode's result.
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

	public AmountSaldo getAmountSaldo() {

		return m_AmountSaldo;
	}

	public void setAmountSaldo(AmountSaldo amountSaldo) {

		m_AmountSaldo = amountSaldo;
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

	/**
	 * Returns a new "sixml:Response" node on each call: attributes first, then
	 * TransactionInformation, Amount, AmountSaldo, Disclaimer, CardData and PrintData in that
	 * order, each written only when non-null. A message read from SequenceNumber="" comes back out
	 * as SequenceNumber="0".
	 */
	@Override
	public XmlNode toXmlNode() {

		XmlNode xmlNode = new XmlNode("sixml:Response");

		// The namespace declaration is always written because every element name here carries the
		// sixml prefix.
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

		if (m_AmountSaldo != null) {

			xmlAddChild(xmlNode, "sixml:AmountSaldo", m_AmountSaldo);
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

		return xmlNode;
	}

	private String m_FunctionGroup;
	private String m_Function;
	/**
	 * Boxed so that null can mean the attribute was absent, which is not the same as an explicit
	 * 0.
	 */
	private Long m_SequenceNumber;
	private Long m_ResultCode;
	private TimeDate m_TimeStamp;
	private TransactionInformation m_TransactionInformation;
	private Amount m_Amount;
	private AmountSaldo m_AmountSaldo;
	private String m_Disclaimer;
	private CardData m_CardData;
	private PrintData m_PrintData;
}
