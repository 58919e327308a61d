/*
 * Models the Admin/CloseMaintenanceWindow response as a mutable message with optional function
 * group, function, sequence number, result code and timestamp. Instances come from default
 * identity values, a copy of another message, or a parsed XmlNode. toXmlNode serialises the set
 * fields back into a sixml:Response element. Null means absent throughout, so unset fields produce
 * no attributes and missing attributes produce null fields.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_CloseMaintenanceWindow extends SixmlMessage {
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private TimeDate m_TimeStamp = null;
	
	/**
	 * Fills only the identity attributes with Admin and CloseMaintenanceWindow. Sequence number,
	 * result code and timestamp stay null until a setter is called, and toXmlNode skips them until
	 * then.
	 */
	public Response_CloseMaintenanceWindow() {
		setFunctionGroup("Admin");
		setFunction("CloseMaintenanceWindow");
	}
	
	/**
	 * Copies each field by assignment after the base copy, so both messages refer to the same
	 * TimeDate object.
	 */
	public Response_CloseMaintenanceWindow(Response_CloseMaintenanceWindow other) {
		super(other);
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResultCode = other.m_ResultCode;
		m_TimeStamp = other.m_TimeStamp;
	}
	
	/**
	 * Unlike the no-argument constructor, no defaults are applied, so a node without FunctionGroup
	 * or Function yields null for them.
	 */
	public Response_CloseMaintenanceWindow(XmlNode xml) {
		if (xmlHasAttribute(xml, "FunctionGroup")) {
			m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
		}
		if (xmlHasAttribute(xml, "Function")) {
			m_Function = xmlGetAttribute(xml, "Function");
		}
		if (xmlHasAttribute(xml, "SequenceNumber")) {
			// Empty text becomes 0; anything else is parsed with Long.parseLong. "3" gives 3, and
			// a value such as "abc" throws NumberFormatException.
			m_SequenceNumber = (xmlGetAttribute(xml, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "SequenceNumber")));
		}
		if (xmlHasAttribute(xml, "ResultCode")) {
			m_ResultCode = (xmlGetAttribute(xml, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "ResultCode")));
		}
		if (xmlHasAttribute(xml, "TimeStamp")) {
			// The pattern is identical to the one in toXmlNode, so a parsed stamp is written back
			// in the same layout.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xml, "TimeStamp"));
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

	@Override
	public XmlNode toXmlNode() {
		// The namespace declaration is always present. Each field is written only when non-null,
		// so a message built by the no-argument constructor emits just FunctionGroup and Function.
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
		if (m_TimeStamp != null) {
			xmlSetAttribute(xml, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		return xml;
	}

	/**
	 * Adapts the XmlNode constructor to the SixmlMessageFactories.Factory interface, producing a
	 * new instance for each node.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {

		@Override
		public SixmlMessage createMessage(XmlNode xml) {
			return new Response_CloseMaintenanceWindow(xml);
		}
		
	}
	
}
