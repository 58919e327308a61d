/*
 * Holds the reply to an AgeCheck request in the NonFinTransaction group and converts it to and
 * from an XmlNode tree. The default constructor presets the group and function names, the copy
 * constructor duplicates another reply, and the XML constructor fills fields from a sixml:Response
 * node. toXmlNode rebuilds that node, adding attributes and the transaction and card children only
 * for non-null fields, so a parsed reply and its output carry the same set of parts.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_AgeCheck extends SixmlMessage {

	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private TimeDate m_TimeStamp = null;
	private TransactionInformation m_TransactionInformation = null;
	private CardData m_CardData = null;
	
	public Response_AgeCheck() {
		
		super();

		// The XML constructor does not set these defaults, so a parsed reply keeps whatever the
		// node supplied, or null.
		setFunctionGroup("NonFinTransaction");
		setFunction("AgeCheck");
		
	}

	public Response_AgeCheck(Response_AgeCheck parent) {

		super(parent);

		// Scalar fields and the TimeDate are shared with the parent, while the two nested parts
		// are rebuilt through their copy constructors.
		m_FunctionGroup = parent.m_FunctionGroup;
		m_Function = parent.m_Function;
		m_SequenceNumber = parent.m_SequenceNumber;
		m_ResultCode = parent.m_ResultCode;
		m_TimeStamp = parent.m_TimeStamp;
		m_TransactionInformation = (parent.m_TransactionInformation != null) ? new TransactionInformation(parent.m_TransactionInformation) : null;
		m_CardData = (parent.m_CardData != null) ? new CardData(parent.m_CardData) : null;
		
	}

	public Response_AgeCheck(XmlNode xml) {
		
		// super() is used instead of this(), so no group or function name is preset here.
		super();
		
		if (xmlHasAttribute(xml, "FunctionGroup")) {
		
			m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
		
		}		
		
		if (xmlHasAttribute(xml, "Function")) {
		
			m_Function = xmlGetAttribute(xml, "Function");
		
		}		
		
		if (xmlHasAttribute(xml, "SequenceNumber")) {
		
			// An empty attribute becomes 0, for example SequenceNumber="" gives 0; text that is
			// not a number throws NumberFormatException.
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
		
			// The same pattern is used by toXmlNode, keeping the written and parsed forms in step.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xml, "TimeStamp"));
		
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
	public TimeDate getTimeStamp() {
		return m_TimeStamp;
	}
	
	public void setTimeStamp(TimeDate value) {
			m_TimeStamp = value;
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
		
		XmlNode xml = new XmlNode("sixml:Response");

		// Written unconditionally, so even an empty reply carries the namespace declaration.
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
	
		if (m_TimeStamp != null) {
		
			xmlSetAttribute(xml, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		
		}

		// Transaction information always precedes card data in the output.
		if (m_TransactionInformation != null) {
		
			xmlAddChild(xml, "sixml:TransactionInformation", m_TransactionInformation);
		
		}		
	
		if (m_CardData != null) {
		
			xmlAddChild(xml, "sixml:CardData", m_CardData);
		
		}		
	
		
		return xml;
	}
	
	/**
	 * Builds this reply from a node by delegating to the XML constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		
		@Override
		public SixmlMessage createMessage(XmlNode xml) {
			
			return new Response_AgeCheck(xml);
			
		}
		
	}
	
	
	
}
