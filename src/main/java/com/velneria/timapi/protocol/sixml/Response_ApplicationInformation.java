/*
 * Holds the reply to an ApplicationInformation request in the Status group and converts it to and
 * from an XmlNode tree. Besides the common identifier, sequence, result and timestamp attributes
 * it carries one optional BrandList child. An instance is created empty with preset names, copied,
 * or parsed from a node, and toXmlNode writes only the non-null fields back under sixml:Response.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_ApplicationInformation extends SixmlMessage {

	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private TimeDate m_TimeStamp = null;
	private BrandList m_BrandList = null;
	
	public Response_ApplicationInformation() {
		
		super();

		// Unlike the transaction replies, this one belongs to the Status group.
		setFunctionGroup("Status");
		setFunction("ApplicationInformation");
		
	}

	public Response_ApplicationInformation(Response_ApplicationInformation parent) {

		super(parent);

		m_FunctionGroup = parent.m_FunctionGroup;
		m_Function = parent.m_Function;
		m_SequenceNumber = parent.m_SequenceNumber;
		m_ResultCode = parent.m_ResultCode;
		m_TimeStamp = parent.m_TimeStamp;
		// The BrandList is rebuilt through its copy constructor; the other fields are shared with
		// the parent.
		m_BrandList = (parent.m_BrandList != null) ? new BrandList(parent.m_BrandList) : null;
		
	}

	public Response_ApplicationInformation(XmlNode xml) {
		
		// Not this(), so FunctionGroup and Function stay null when the node lacks them.
		super();
		
		if (xmlHasAttribute(xml, "FunctionGroup")) {
		
			m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
		
		}		
		
		if (xmlHasAttribute(xml, "Function")) {
		
			m_Function = xmlGetAttribute(xml, "Function");
		
		}		
		
		if (xmlHasAttribute(xml, "SequenceNumber")) {
		
			// "" parses to 0 and "7" to 7; any other non-numeric text throws
			// NumberFormatException.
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
		
			// Same pattern as toXmlNode, so timestamps round-trip.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xml, "TimeStamp"));
		
		}

		if (xmlHasChild(xml, "sixml:BrandList")) {
		
			m_BrandList = new BrandList(xmlGetChild(xml, "sixml:BrandList"));
		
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
	public BrandList getBrandList() {
		return m_BrandList;
	}
	
	public void setBrandList(BrandList value) {
			m_BrandList = value;
	}
	
	@Override
	public XmlNode toXmlNode() {
		
		XmlNode xml = new XmlNode("sixml:Response");

		// Always present, even when every field is null.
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

		// Omitted when null, so a reply without brands reads back with a null BrandList.
		if (m_BrandList != null) {
		
			xmlAddChild(xml, "sixml:BrandList", m_BrandList);
		
		}		
	
		
		return xml;
	}
	
	/**
	 * Creates this reply from a received node through the XML constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		
		@Override
		public SixmlMessage createMessage(XmlNode xml) {
			
			return new Response_ApplicationInformation(xml);
			
		}
		
	}
	
	
	
}
