/*
 * Models a response message in the FinTransaction group for the PurchaseReservation function,
 * moving it between an XmlNode tree and typed fields. A message is built empty with its group and
 * function preset, copied from another message, or parsed from XML, where each field is filled
 * only if its attribute or child element is present. Callers read and change fields through the
 * getters and setters, and toXmlNode writes every non-null field back into a new sixml:Response
 * element. The nested Factory lets generic dispatch code build this type from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Every field is optional and null means absent, so the same null checks guard both output in
 * toXmlNode and deep copying in the copy constructor.
 */
public class Response_PurchaseReservation extends SixmlMessage {

	public Response_PurchaseReservation() {
		this.m_FunctionGroup = null;
		this.m_Function = null;
		this.m_SequenceNumber = null;
		this.m_ResultCode = null;
		this.m_TimeStamp = null;
		this.m_Amount = null;
		this.m_AmountDcc = null;
		this.m_AmountTip = null;
		this.m_AmountDue = null;
		this.m_TransactionInformation = null;
		this.m_DccDisclaimer = null;
		this.m_Disclaimer = null;
		this.m_CardData = null;
		this.m_PrintData = null;
	
		// Only this constructor presets the group and function; the XML constructor leaves them
		// null when the attributes are missing.
		setFunctionGroup("FinTransaction");
		setFunction("PurchaseReservation");
	}

	/**
	 * Nested structures are deep-copied through their own copy constructors, so changing an Amount
	 * or CardData of the copy leaves the source alone, while the String, Long and TimeDate values
	 * are shared by reference with the source.
	 */
	public Response_PurchaseReservation(Response_PurchaseReservation src) {
		super(src);
		this.m_FunctionGroup = null;
		this.m_Function = null;
		this.m_SequenceNumber = null;
		this.m_ResultCode = null;
		this.m_TimeStamp = null;
		this.m_Amount = null;
		this.m_AmountDcc = null;
		this.m_AmountTip = null;
		this.m_AmountDue = null;
		this.m_TransactionInformation = null;
		this.m_DccDisclaimer = null;
		this.m_Disclaimer = null;
		this.m_CardData = null;
		this.m_PrintData = null;
	
		this.m_FunctionGroup = src.m_FunctionGroup;
		this.m_Function = src.m_Function;
		this.m_SequenceNumber = src.m_SequenceNumber;
		this.m_ResultCode = src.m_ResultCode;
		this.m_TimeStamp = src.m_TimeStamp;
		this.m_Amount = (src.m_Amount != null) ? new Amount(src.m_Amount) : null;
		this.m_AmountDcc = (src.m_AmountDcc != null) ? new AmountDcc(src.m_AmountDcc) : null;
		this.m_AmountTip = (src.m_AmountTip != null) ? new AmountTip(src.m_AmountTip) : null;
		this.m_AmountDue = (src.m_AmountDue != null) ? new AmountDue(src.m_AmountDue) : null;
		this.m_TransactionInformation = (src.m_TransactionInformation != null) ? new TransactionInformation(src.m_TransactionInformation) : null;
		this.m_DccDisclaimer = src.m_DccDisclaimer;
		this.m_Disclaimer = src.m_Disclaimer;
		this.m_CardData = (src.m_CardData != null) ? new CardData(src.m_CardData) : null;
		this.m_PrintData = (src.m_PrintData != null) ? new PrintData(src.m_PrintData) : null;
	}

	/**
	 * Parsing is lenient about absence but strict about format: a missing attribute or child
	 * leaves its field null, and content that cannot be converted throws.
	 */
	public Response_PurchaseReservation(XmlNode xmlMessage) {
		this.m_FunctionGroup = null;
		this.m_Function = null;
		this.m_SequenceNumber = null;
		this.m_ResultCode = null;
		this.m_TimeStamp = null;
		this.m_Amount = null;
		this.m_AmountDcc = null;
		this.m_AmountTip = null;
		this.m_AmountDue = null;
		this.m_TransactionInformation = null;
		this.m_DccDisclaimer = null;
		this.m_Disclaimer = null;
		this.m_CardData = null;
		this.m_PrintData = null;
	
		if (xmlHasAttribute(xmlMessage, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(xmlMessage, "FunctionGroup");
		if (xmlHasAttribute(xmlMessage, "Function"))
			m_Function = xmlGetAttribute(xmlMessage, "Function");
		// An empty attribute becomes 0 rather than null, so SequenceNumber="" yields 0L and "42"
		// yields 42L, while a non-numeric value such as "x" makes Long.parseLong throw
		// NumberFormatException.
		if (xmlHasAttribute(xmlMessage, "SequenceNumber"))
			m_SequenceNumber = xmlGetAttribute(xmlMessage, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xmlMessage, "SequenceNumber"));
		if (xmlHasAttribute(xmlMessage, "ResultCode"))
			m_ResultCode = xmlGetAttribute(xmlMessage, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xmlMessage, "ResultCode"));
		// The pattern must match the one used in toXmlNode so that a parsed timestamp writes back
		// in the same textual form.
		if (xmlHasAttribute(xmlMessage, "TimeStamp"))
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlMessage, "TimeStamp"));
		if (xmlHasChild(xmlMessage, "sixml:Amount"))
			m_Amount = new Amount(xmlGetChild(xmlMessage, "sixml:Amount"));
		if (xmlHasChild(xmlMessage, "sixml:AmountDcc"))
			m_AmountDcc = new AmountDcc(xmlGetChild(xmlMessage, "sixml:AmountDcc"));
		if (xmlHasChild(xmlMessage, "sixml:AmountTip"))
			m_AmountTip = new AmountTip(xmlGetChild(xmlMessage, "sixml:AmountTip"));
		if (xmlHasChild(xmlMessage, "sixml:AmountDue"))
			m_AmountDue = new AmountDue(xmlGetChild(xmlMessage, "sixml:AmountDue"));
		if (xmlHasChild(xmlMessage, "sixml:TransactionInformation"))
			m_TransactionInformation = new TransactionInformation(xmlGetChild(xmlMessage, "sixml:TransactionInformation"));
		// The disclaimers are kept as plain text content rather than as structured objects, unlike
		// the amount and card elements.
		if (xmlHasChild(xmlMessage, "sixml:DccDisclaimer"))
			m_DccDisclaimer = xmlGetChild(xmlMessage, "sixml:DccDisclaimer").getTextContent();
		if (xmlHasChild(xmlMessage, "sixml:Disclaimer"))
			m_Disclaimer = xmlGetChild(xmlMessage, "sixml:Disclaimer").getTextContent();
		if (xmlHasChild(xmlMessage, "sixml:CardData"))
			m_CardData = new CardData(xmlGetChild(xmlMessage, "sixml:CardData"));
		if (xmlHasChild(xmlMessage, "sixml:PrintData"))
			m_PrintData = new PrintData(xmlGetChild(xmlMessage, "sixml:PrintData"));
	}

	/**
	 * Getters return the stored object itself and setters store the given reference, so changing a
	 * returned Amount or CardData changes this message directly.
	 */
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
	public void setAmount(Amount value) {
		m_Amount = value;
	}

	public AmountDcc getAmountDcc() {
		return m_AmountDcc;
	}
	public void setAmountDcc(AmountDcc value) {
		m_AmountDcc = value;
	}

	public AmountTip getAmountTip() {
		return m_AmountTip;
	}
	public void setAmountTip(AmountTip value) {
		m_AmountTip = value;
	}

	public AmountDue getAmountDue() {
		return m_AmountDue;
	}
	public void setAmountDue(AmountDue value) {
		m_AmountDue = value;
	}

	public TransactionInformation getTransactionInformation() {
		return m_TransactionInformation;
	}
	public void setTransactionInformation(TransactionInformation value) {
		m_TransactionInformation = value;
	}

	public String getDccDisclaimer() {
		return m_DccDisclaimer;
	}
	public void setDccDisclaimer(String value) {
		m_DccDisclaimer = value;
	}

	public String getDisclaimer() {
		return m_Disclaimer;
	}
	public void setDisclaimer(String value) {
		m_Disclaimer = value;
	}

	public CardData getCardData() {
		return m_CardData;
	}
	public void setCardData(CardData value) {
		m_CardData = value;
	}

	public PrintData getPrintData() {
		return m_PrintData;
	}
	public void setPrintData(PrintData value) {
		m_PrintData = value;
	}

	/**
	 * Builds a new tree on every call, so later changes to the message do not reach a node
	 * returned earlier. Children are appended in a fixed order, amounts first and print data last,
	 * so a default-constructed message yields an element with only its namespace, FunctionGroup
	 * and Function attributes and no children.
	 */
	public XmlNode toXmlNode() {
		XmlNode xmlMessage = new XmlNode("sixml:Response");
		// The namespace declaration is written unconditionally, whether or not any other field is
		// set.
		xmlSetAttribute(xmlMessage, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			xmlSetAttribute(xmlMessage, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(xmlMessage, "Function", m_Function);
		// Both numbers are written with Long.toString, so a 0 that came from an empty attribute is
		// written back as "0", not as an empty string.
		if (m_SequenceNumber != null)
			xmlSetAttribute(xmlMessage, "SequenceNumber", m_SequenceNumber.toString());
		if (m_ResultCode != null)
			xmlSetAttribute(xmlMessage, "ResultCode", m_ResultCode.toString());
		if (m_TimeStamp != null)
			xmlSetAttribute(xmlMessage, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		if (m_Amount != null)
			xmlAddChild(xmlMessage, "sixml:Amount", m_Amount);
		if (m_AmountDcc != null)
			xmlAddChild(xmlMessage, "sixml:AmountDcc", m_AmountDcc);
		if (m_AmountTip != null)
			xmlAddChild(xmlMessage, "sixml:AmountTip", m_AmountTip);
		if (m_AmountDue != null)
			xmlAddChild(xmlMessage, "sixml:AmountDue", m_AmountDue);
		if (m_TransactionInformation != null)
			xmlAddChild(xmlMessage, "sixml:TransactionInformation", m_TransactionInformation);
		if (m_DccDisclaimer != null)
			xmlAddChild(xmlMessage, "sixml:DccDisclaimer", m_DccDisclaimer);
		if (m_Disclaimer != null)
			xmlAddChild(xmlMessage, "sixml:Disclaimer", m_Disclaimer);
		if (m_CardData != null)
			xmlAddChild(xmlMessage, "sixml:CardData", m_CardData);
		if (m_PrintData != null)
			xmlAddChild(xmlMessage, "sixml:PrintData", m_PrintData);
		return xmlMessage;
	}

	/**
	 * Wraps the XML constructor behind the shared factory interface so callers can create this
	 * response without naming its class.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		public SixmlMessage createMessage(XmlNode xmlMessage) { return new Response_PurchaseReservation(xmlMessage); }
	};

	/**
	 * Backing fields for the accessors above, each null until parsed, set or copied.
	 */
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private Long m_ResultCode;
	private TimeDate m_TimeStamp;
	private Amount m_Amount;
	private AmountDcc m_AmountDcc;
	private AmountTip m_AmountTip;
	private AmountDue m_AmountDue;
	private TransactionInformation m_TransactionInformation;
	private String m_DccDisclaimer;
	private String m_Disclaimer;
	private CardData m_CardData;
	private PrintData m_PrintData;

};
