/*
 * Represents the terminal's answer to a deposit authorization and moves it between Java fields and
 * an XmlNode. Instances come from the no-argument constructor, which presets the function group
 * and function, from the copy constructor, or from a received node, and toXmlNode serializes the
 * current state to a sixml:Response element. All eleven fields are nullable, null meaning the
 * attribute or child is absent, so reading skips missing entries and writing skips null fields.
 * Factory exposes the node constructor through the shared factory interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_AuthorizeDeposit extends SixmlMessage {

	/**
	 * Five fields map to attributes of the response element and six to child elements; each
	 * accessor pair reads or replaces one field with no validation.
	 */
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private Long m_ResultCode;
	private TimeDate m_TimeStamp;
	private Amount m_Amount;
	private AmountSaldo m_AmountSaldo;
	private String m_Disclaimer;
	private PrintData m_PrintData;
	private TransactionInformation m_TransactionInformation;
	private CardData m_CardData;

	/**
	 * Starts with FunctionGroup "FinTransaction" and Function "AuthorizeDeposit"; these are the
	 * only defaults, and everything else is null until set.
	 */
	public Response_AuthorizeDeposit() {
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Amount = null;
		m_AmountSaldo = null;
		m_Disclaimer = null;
		m_PrintData = null;
		m_TransactionInformation = null;
		m_CardData = null;
		setFunctionGroup("FinTransaction");
		setFunction("AuthorizeDeposit");
	}

	/**
	 * Scalar fields and the timestamp are taken over as references, while every non-null nested
	 * element gets a fresh object from its copy constructor, so the copy holds its own Amount,
	 * PrintData and similar objects rather than the source's.
	 */
	public Response_AuthorizeDeposit(Response_AuthorizeDeposit that) {
		super(that);
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Amount = null;
		m_AmountSaldo = null;
		m_Disclaimer = null;
		m_PrintData = null;
		m_TransactionInformation = null;
		m_CardData = null;

		m_FunctionGroup = that.m_FunctionGroup;
		m_Function = that.m_Function;
		m_SequenceNumber = that.m_SequenceNumber;
		m_ResultCode = that.m_ResultCode;
		// Shared by reference: both responses point at the same TimeDate instance.
		m_TimeStamp = that.m_TimeStamp;
		if (that.m_Amount != null) {
			m_Amount = new Amount(that.m_Amount);
		} else {
			m_Amount = null;
		}
		if (that.m_AmountSaldo != null) {
			m_AmountSaldo = new AmountSaldo(that.m_AmountSaldo);
		} else {
			m_AmountSaldo = null;
		}
		m_Disclaimer = that.m_Disclaimer;
		if (that.m_PrintData != null) {
			m_PrintData = new PrintData(that.m_PrintData);
		} else {
			m_PrintData = null;
		}
		if (that.m_TransactionInformation != null) {
			m_TransactionInformation = new TransactionInformation(that.m_TransactionInformation);
		} else {
			m_TransactionInformation = null;
		}
		if (that.m_CardData != null) {
			m_CardData = new CardData(that.m_CardData);
		} else {
			m_CardData = null;
		}
	}

	/**
	 * Reads only what the node contains and presets nothing, so a node lacking FunctionGroup or
	 * Function yields null for them rather than the defaults of the empty constructor.
	 */
	public Response_AuthorizeDeposit(XmlNode node) {
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Amount = null;
		m_AmountSaldo = null;
		m_Disclaimer = null;
		m_PrintData = null;
		m_TransactionInformation = null;
		m_CardData = null;
		if (xmlHasAttribute(node, "FunctionGroup")) {
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		if (xmlHasAttribute(node, "Function")) {
			m_Function = xmlGetAttribute(node, "Function");
		}
		// an empty numeric attribute is read as 0
		if (xmlHasAttribute(node, "SequenceNumber")) {
			// For example "7" yields 7L; text that is not a decimal long makes Long.parseLong
			// throw NumberFormatException out of the constructor.
			m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty()
					? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
		}
		if (xmlHasAttribute(node, "ResultCode")) {
			m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty()
					? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
		}
		if (xmlHasAttribute(node, "TimeStamp")) {
			// Parsed with the same pattern toXmlNode formats with, keeping the timestamp layout
			// stable across a read and a write.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
		}
		if (xmlHasChild(node, "sixml:Amount")) {
			m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
		}
		if (xmlHasChild(node, "sixml:AmountSaldo")) {
			m_AmountSaldo = new AmountSaldo(xmlGetChild(node, "sixml:AmountSaldo"));
		}
		if (xmlHasChild(node, "sixml:Disclaimer")) {
			// Stored as plain text; toXmlNode writes it back as a text child with the same element
			// name.
			m_Disclaimer = xmlGetChild(node, "sixml:Disclaimer").getTextContent();
		}
		if (xmlHasChild(node, "sixml:PrintData")) {
			m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
		}
		if (xmlHasChild(node, "sixml:TransactionInformation")) {
			m_TransactionInformation = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
		}
		if (xmlHasChild(node, "sixml:CardData")) {
			m_CardData = new CardData(xmlGetChild(node, "sixml:CardData"));
		}
	}

	public String getFunctionGroup() {
		return m_FunctionGroup;
	}

	public void setFunctionGroup(String value) {
		m_FunctionGroup = value;
	}

	public String getFunction() {
		return m_Function;
	}

	public void setFunction(String value) {
		m_Function = value;
	}

	public Long getSequenceNumber() {
		return m_SequenceNumber;
	}

	public void setSequenceNumber(Long value) {
		m_SequenceNumber = value;
	}

	public Long getResultCode() {
		return m_ResultCode;
	}

	public void setResultCode(Long value) {
		m_ResultCode = value;
	}

	public TimeDate getTimeStamp() {
		return m_TimeStamp;
	}

	public void setTimeStamp(TimeDate value) {
		m_TimeStamp = value;
	}

	public Amount getAmount() {
		return m_Amount;
	}

	/**
	 * Keeps the passed object itself, not a copy, so caller and response share it.
	 */
	public void setAmount(Amount value) {
		m_Amount = value;
	}

	public AmountSaldo getAmountSaldo() {
		return m_AmountSaldo;
	}

	public void setAmountSaldo(AmountSaldo value) {
		m_AmountSaldo = value;
	}

	public String getDisclaimer() {
		return m_Disclaimer;
	}

	public void setDisclaimer(String value) {
		m_Disclaimer = value;
	}

	public PrintData getPrintData() {
		return m_PrintData;
	}

	public void setPrintData(PrintData value) {
		m_PrintData = value;
	}

	public TransactionInformation getTransactionInformation() {
		return m_TransactionInformation;
	}

	public void setTransactionInformation(TransactionInformation value) {
		m_TransactionInformation = value;
	}

	public CardData getCardData() {
		return m_CardData;
	}

	public void setCardData(CardData value) {
		m_CardData = value;
	}

	/**
	 * Emits the sixml:Response element with its namespace declaration, then writes each non-null
	 * field, children always in the order Amount, AmountSaldo, Disclaimer, PrintData,
	 * TransactionInformation, CardData. Because an empty numeric attribute was parsed to 0, a read
	 * followed by a write turns it into "0".
	 */
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:Response");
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
			xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		if (m_Amount != null) {
			xmlAddChild(node, "sixml:Amount", m_Amount);
		}
		if (m_AmountSaldo != null) {
			xmlAddChild(node, "sixml:AmountSaldo", m_AmountSaldo);
		}
		if (m_Disclaimer != null) {
			xmlAddChild(node, "sixml:Disclaimer", m_Disclaimer);
		}
		if (m_PrintData != null) {
			xmlAddChild(node, "sixml:PrintData", m_PrintData);
		}
		if (m_TransactionInformation != null) {
			xmlAddChild(node, "sixml:TransactionInformation", m_TransactionInformation);
		}
		if (m_CardData != null) {
			xmlAddChild(node, "sixml:CardData", m_CardData);
		}
		return node;
	}

	/**
	 * Lets code that only knows the factory interface turn a node into this response type.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		public SixmlMessage createMessage(XmlNode xmlNode) {
			return new Response_AuthorizeDeposit(xmlNode);
		}
	}
}
