/*
 * Models the NonFinTransaction/ClientIdentification response as a mutable message. It has four
 * attributes (function group, function, sequence number, result code) and three optional nested
 * elements: AmountSaldo, TransactionInformation and CardData. Instances come from defaults, a copy
 * of another instance, or a parsed XmlNode. toXmlNode writes them back as a sixml:Response
 * element. Null in any field means the attribute or child element is absent, both when reading and
 * when writing.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Response_ClientIdentification extends SixmlMessage {
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private AmountSaldo m_AmountSaldo = null;
	private TransactionInformation m_TransactionInformation = null;
	private CardData m_CardData = null;
	
	/**
	 * Sets only the identity attributes, NonFinTransaction and ClientIdentification. Every other
	 * field, including the three nested objects, stays null and is left out of toXmlNode output
	 * until set.
	 */
	public Response_ClientIdentification() {
		setFunctionGroup("NonFinTransaction");
		setFunction("ClientIdentification");
	}
	
	/**
	 * Scalar fields are assigned directly. Each non-null nested object is rebuilt through its own
	 * copy constructor instead of sharing the source's reference, and a null one stays null.
	 */
	public Response_ClientIdentification(Response_ClientIdentification other) {
		super(other);
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResultCode = other.m_ResultCode;
		m_AmountSaldo = (other.m_AmountSaldo != null ? new AmountSaldo(other.m_AmountSaldo) : null);
		m_TransactionInformation = (other.m_TransactionInformation != null ? new TransactionInformation(other.m_TransactionInformation) : null);
		m_CardData = (other.m_CardData != null ? new CardData(other.m_CardData) : null);
	}
	
	/**
	 * No defaults apply here: any attribute or child element missing from the node leaves its
	 * field null.
	 */
	public Response_ClientIdentification(XmlNode xml) {
		if (xmlHasAttribute(xml, "FunctionGroup")) {
			m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
		}
		if (xmlHasAttribute(xml, "Function")) {
			m_Function = xmlGetAttribute(xml, "Function");
		}
		if (xmlHasAttribute(xml, "SequenceNumber")) {
			// An empty attribute becomes 0; otherwise Long.parseLong applies, so "7" gives 7 and a
			// non-numeric value throws NumberFormatException.
			m_SequenceNumber = (xmlGetAttribute(xml, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "SequenceNumber")));
		}
		if (xmlHasAttribute(xml, "ResultCode")) {
			m_ResultCode = (xmlGetAttribute(xml, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "ResultCode")));
		}
		// Child elements are looked up by their sixml-prefixed names and handed to the nested
		// type's XmlNode constructor. This prefix has to match the one toXmlNode uses when adding
		// the children.
		if (xmlHasChild(xml, "sixml:AmountSaldo")) {
			m_AmountSaldo = new AmountSaldo(xmlGetChild(xml, "sixml:AmountSaldo"));
		}
		if (xmlHasChild(xml, "sixml:TransactionInformation")) {
			m_TransactionInformation = new TransactionInformation(xmlGetChild(xml, "sixml:TransactionInformation"));
		}
		if (xmlHasChild(xml, "sixml:CardData")) {
			m_CardData = new CardData(xmlGetChild(xml, "sixml:CardData"));
		}
	}

	@Override
	public String getFunctionGroup() {
		return m_FunctionGroup;
	}

	public void setFunctionGroup(String value) {
		m_FunctionGroup = value;
	}
	
	@Override
	public String getFunction() {
		return m_Function;
	}

	public void setFunction(String value) {
		m_Function = value;
	}

	@Override
	public Long getSequenceNumber() {
		return m_SequenceNumber;
	}

	public void setSequenceNumber(Long value) {
		m_SequenceNumber = value;
	}

	@Override
	public Long getResultCode() {
		return m_ResultCode;
	}

	public void setResultCode(Long value) {
		m_ResultCode = value;
	}

	public AmountSaldo getAmountSaldo() {
		return m_AmountSaldo;
	}

	/**
	 * The setters store the given reference as-is, unlike the copy constructor, so later changes
	 * to a passed object are visible here. Passing null removes the element from the output.
	 */
	public void setAmountSaldo(AmountSaldo value) {
		m_AmountSaldo = value;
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

	@Override
	public XmlNode toXmlNode() {
		// Attributes are set first, then children are appended in a fixed order: AmountSaldo,
		// TransactionInformation, CardData. Any null field is skipped.
		XmlNode xml = new XmlNode("sixml:Response");
		xmlSetAttribute(xml, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null) {
			xmlSetAttribute(xml, "FunctionGroup", m_FunctionGroup);
		}
		if (m_Function != null) {
			xmlSetAttribute(xml, "Function", m_Function);
		}
		if (m_SequenceNumber != null) {
			xmlSetAttribute(xml, "SequenceNumber", m_SequenceNumber.toString());
		}
		if (m_ResultCode != null) {
			xmlSetAttribute(xml, "ResultCode", m_ResultCode.toString());
		}
		if (m_AmountSaldo != null) {
			xmlAddChild(xml, "sixml:AmountSaldo", m_AmountSaldo);
		}
		if (m_TransactionInformation != null) {
			xmlAddChild(xml, "sixml:TransactionInformation", m_TransactionInformation);
		}
		if (m_CardData != null) {
			xmlAddChild(xml, "sixml:CardData", m_CardData);
		}
		return xml;
	}

	/**
	 * Adapts the XmlNode constructor to the SixmlMessageFactories.Factory interface; each call
	 * parses into a new instance.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {

		@Override
		public SixmlMessage createMessage(XmlNode xml) {
			return new Response_ClientIdentification(xml);
		}
		
	}
	
}
