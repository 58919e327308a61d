/*
 * Holds the reply to an AdjustReservation request in the NonFinTransaction group and converts it
 * to and from an XmlNode tree. An instance is built empty with its function group and function
 * preset, copied from another instance, or parsed from a received node. toXmlNode writes it back
 * under a sixml:Response element. Scalar values travel as attributes and the amount, transaction,
 * disclaimer, card and print parts as child elements, each written only when its field is
 * non-null, so an absent part reads back as null. The nested Factory builds this type from a node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_AdjustReservation extends SixmlMessage {

	/**
	 * A null in any field means toXmlNode leaves the matching attribute or child out.
	 */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	/**
	 * Parsed from the ResultCode attribute; an empty attribute becomes 0 rather than null, so 0
	 * and missing are distinct after parsing.
	 */
	private Long m_ResultCode = null;
	private TimeDate m_TimeStamp = null;
	private Amount m_Amount = null;
	private AmountDcc m_AmountDcc = null;
	private AmountDue m_AmountDue = null;
	private TransactionInformation m_TransactionInformation = null;
	/**
	 * Holds only the text of the DccDisclaimer child, not a structured part like the amount
	 * fields.
	 */
	private String m_DccDisclaimer = null;
	private String m_Disclaimer = null;
	private CardData m_CardData = null;
	private PrintData m_PrintData = null;
	
	public Response_AdjustReservation() {
		
		super();

		// Only this constructor presets the two identifiers; the XML and copy constructors take
		// them from their source.
		setFunctionGroup("NonFinTransaction");
		setFunction("AdjustReservation");
		
	}

	public Response_AdjustReservation(Response_AdjustReservation parent) {

		super(parent);

		// Strings, Long values and the TimeDate are shared by reference, while each non-null
		// nested part is rebuilt through its own copy constructor, so the copy holds part objects
		// distinct from the parent's.
		m_FunctionGroup = parent.m_FunctionGroup;
		m_Function = parent.m_Function;
		m_SequenceNumber = parent.m_SequenceNumber;
		m_ResultCode = parent.m_ResultCode;
		m_TimeStamp = parent.m_TimeStamp;
		m_Amount = (parent.m_Amount != null) ? new Amount(parent.m_Amount) : null;
		m_AmountDcc = (parent.m_AmountDcc != null) ? new AmountDcc(parent.m_AmountDcc) : null;
		m_AmountDue = (parent.m_AmountDue != null) ? new AmountDue(parent.m_AmountDue) : null;
		m_TransactionInformation = (parent.m_TransactionInformation != null) ? new TransactionInformation(parent.m_TransactionInformation) : null;
		m_DccDisclaimer = parent.m_DccDisclaimer;
		m_Disclaimer = parent.m_Disclaimer;
		m_CardData = (parent.m_CardData != null) ? new CardData(parent.m_CardData) : null;
		m_PrintData = (parent.m_PrintData != null) ? new PrintData(parent.m_PrintData) : null;
		
	}

	public Response_AdjustReservation(XmlNode xml) {
		
		// Calls super() rather than this(), so FunctionGroup and Function are not preset and stay
		// null when the node lacks those attributes.
		super();
		
		if (xmlHasAttribute(xml, "FunctionGroup")) {
		
			m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
		
		}		
		
		if (xmlHasAttribute(xml, "Function")) {
		
			m_Function = xmlGetAttribute(xml, "Function");
		
		}		
		
		if (xmlHasAttribute(xml, "SequenceNumber")) {
		
			// An empty attribute yields 0, so SequenceNumber="" gives 0 and "42" gives 42; a
			// non-numeric value makes Long.parseLong throw NumberFormatException out of the
			// constructor.
			m_SequenceNumber = (xmlGetAttribute(xml, "SequenceNumber").isEmpty() == false) ? 
								Long.parseLong(xmlGetAttribute(xml, "SequenceNumber")) : 
								0;
			
		}		
		
		if (xmlHasAttribute(xml, "ResultCode")) {
		
			m_ResultCode = (xmlGetAttribute(xml, "ResultCode").isEmpty() == false) ? 
								Long.parseLong(xmlGetAttribute(xml, "ResultCode")) : 
								0;
			
		}		
		
		if (xmlHasAttribute(xml, "TimeStamp")) {
		
			// Uses the same pattern that toXmlNode formats with, so a timestamp written there
			// reads back here.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xml, "TimeStamp"));
		
		}

		// Each part is fetched by its prefixed name, so the order of children in the node does not
		// matter and a missing child leaves its field null.
		if (xmlHasChild(xml, "sixml:Amount")) {
		
			m_Amount = new Amount(xmlGetChild(xml, "sixml:Amount"));
		
		}		
		
		if (xmlHasChild(xml, "sixml:AmountDcc")) {
		
			m_AmountDcc = new AmountDcc(xmlGetChild(xml, "sixml:AmountDcc"));
		
		}		
		
		if (xmlHasChild(xml, "sixml:AmountDue")) {
		
			m_AmountDue = new AmountDue(xmlGetChild(xml, "sixml:AmountDue"));
		
		}		
		
		if (xmlHasChild(xml, "sixml:TransactionInformation")) {
		
			m_TransactionInformation = new TransactionInformation(xmlGetChild(xml, "sixml:TransactionInformation"));
		
		}		
		
		if (xmlHasChild(xml, "sixml:DccDisclaimer")) {
		
			// Only the element's text content is kept, as a plain String.
			m_DccDisclaimer = xmlGetChild(xml, "sixml:DccDisclaimer").getTextContent();
		
		}		
		
		if (xmlHasChild(xml, "sixml:Disclaimer")) {
		
			m_Disclaimer = xmlGetChild(xml, "sixml:Disclaimer").getTextContent();
		
		}		
		
		if (xmlHasChild(xml, "sixml:CardData")) {
		
			m_CardData = new CardData(xmlGetChild(xml, "sixml:CardData"));
		
		}		
		
		if (xmlHasChild(xml, "sixml:PrintData")) {
		
			m_PrintData = new PrintData(xmlGetChild(xml, "sixml:PrintData"));
		
		}		
		
		
	}
	
	/**
	 * May return null for a reply parsed from a node without this attribute.
	 */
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
	
	@Override
	public XmlNode toXmlNode() {
		
		XmlNode xml = new XmlNode("sixml:Response");

		// The namespace declaration is written every time, even when all fields are null.
		xmlSetAttribute(xml, "xmlns:sixml", "http://www.worldline.com/");
		
		if (m_FunctionGroup != null) {
		
			xmlSetAttribute(xml, "FunctionGroup", m_FunctionGroup);
		
		}	
	
		if (m_Function != null) {
		
			xmlSetAttribute(xml, "Function", m_Function);
		
		}	
	
		// Written in decimal via toString, the form Long.parseLong in the XML constructor reads
		// back.
		if (m_SequenceNumber != null) {
		
			xmlSetAttribute(xml, "SequenceNumber", m_SequenceNumber.toString());
		
		}
	
		if (m_ResultCode != null) {
		
			xmlSetAttribute(xml, "ResultCode", m_ResultCode.toString());
		
		}
	
		if (m_TimeStamp != null) {
		
			xmlSetAttribute(xml, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		
		}

		// Children are appended in this fixed order, whatever order they had in the node this
		// reply was parsed from.
		if (m_Amount != null) {
		
			xmlAddChild(xml, "sixml:Amount", m_Amount);
		
		}		
	
		if (m_AmountDcc != null) {
		
			xmlAddChild(xml, "sixml:AmountDcc", m_AmountDcc);
		
		}		
	
		if (m_AmountDue != null) {
		
			xmlAddChild(xml, "sixml:AmountDue", m_AmountDue);
		
		}		
	
		if (m_TransactionInformation != null) {
		
			xmlAddChild(xml, "sixml:TransactionInformation", m_TransactionInformation);
		
		}		
	
		// Passed as a String rather than a nested part, matching how the XML constructor reads it
		// as text.
		if (m_DccDisclaimer != null) {
		
			xmlAddChild(xml, "sixml:DccDisclaimer", m_DccDisclaimer);
		
		}		
	
		if (m_Disclaimer != null) {
		
			xmlAddChild(xml, "sixml:Disclaimer", m_Disclaimer);
		
		}		
	
		if (m_CardData != null) {
		
			xmlAddChild(xml, "sixml:CardData", m_CardData);
		
		}		
	
		if (m_PrintData != null) {
		
			xmlAddChild(xml, "sixml:PrintData", m_PrintData);
		
		}		
	
		
		return xml;
	}
	
	/**
	 * Lets code holding only a SixmlMessageFactories.Factory create this reply from a received
	 * node, always through the XML constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		
		@Override
		public SixmlMessage createMessage(XmlNode xml) {
			
			return new Response_AdjustReservation(xml);
			
		}
		
	}
	
	
	
}
