/*
 * Models the Admin/ChangeSettings response as a mutable message with five optional fields:
 * function group, function, sequence number, result code and timestamp. An instance can be built
 * with default identity values, copied from another instance, or filled from a parsed XmlNode.
 * toXmlNode turns the fields back into a sixml:Response element. A null field stands for an absent
 * attribute in both directions, so a parse followed by a write keeps the same set of attributes.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_ChangeSettings extends SixmlMessage {
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private TimeDate m_TimeStamp = null;
	
	/**
	 * Only the two identity attributes get values here, Admin and ChangeSettings. Sequence number,
	 * result code and timestamp stay null, so toXmlNode leaves them out until a setter fills them.
	 */
	public Response_ChangeSettings() {
		setFunctionGroup("Admin");
		setFunction("ChangeSettings");
	}
	
	/**
	 * Fields are copied by plain assignment after the base copy, so the TimeDate reference is
	 * shared with the source rather than duplicated.
	 */
	public Response_ChangeSettings(Response_ChangeSettings other) {
		super(other);
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResultCode = other.m_ResultCode;
		m_TimeStamp = other.m_TimeStamp;
	}
	
	/**
	 * No defaults apply on this path, unlike the no-argument constructor: an attribute missing
	 * from the node leaves its field null, including FunctionGroup and Function.
	 */
	public Response_ChangeSettings(XmlNode xml) {
		if (xmlHasAttribute(xml, "FunctionGroup")) {
			m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
		}
		if (xmlHasAttribute(xml, "Function")) {
			m_Function = xmlGetAttribute(xml, "Function");
		}
		if (xmlHasAttribute(xml, "SequenceNumber")) {
			// An empty attribute yields 0 and anything else goes through Long.parseLong. For
			// example, "42" gives 42, while a non-numeric value throws NumberFormatException out
			// of the constructor.
			m_SequenceNumber = (xmlGetAttribute(xml, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "SequenceNumber")));
		}
		if (xmlHasAttribute(xml, "ResultCode")) {
			m_ResultCode = (xmlGetAttribute(xml, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "ResultCode")));
		}
		if (xmlHasAttribute(xml, "TimeStamp")) {
			// The pattern matches the one toXmlNode uses for output, so a stamp read here is
			// written back in the same layout.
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
		// The namespace declaration is always written, but each field is written only when
		// non-null, so an unset sequence number produces no SequenceNumber attribute at all.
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
	 * Adapts the XmlNode constructor to the SixmlMessageFactories.Factory interface, so this
	 * response can be created through that interface; each call returns a new instance.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {

		@Override
		public SixmlMessage createMessage(XmlNode xml) {
			return new Response_ChangeSettings(xml);
		}
		
	}
	
}
