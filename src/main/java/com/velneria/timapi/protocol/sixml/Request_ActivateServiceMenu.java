/*
 * Holds a request made only of the three routing values (function group, function and sequence
 * number) and converts it to and from an XML node with no child elements. New instances default to
 * group Admin and function ActivateServiceMenu. The node constructor keeps only what the node
 * supplies, and toXmlNode writes each non-null value as an attribute.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_ActivateServiceMenu extends SixmlMessage {
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;

	public Request_ActivateServiceMenu() {
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;

		setFunctionGroup("Admin");
		setFunction("ActivateServiceMenu");
	}

	/**
	 * All three fields are immutable types, so copying the references is enough to make an
	 * independent copy.
	 */
	public Request_ActivateServiceMenu(Request_ActivateServiceMenu copy) {
		super(copy);

		m_FunctionGroup = copy.m_FunctionGroup;
		m_Function = copy.m_Function;
		m_SequenceNumber = copy.m_SequenceNumber;
	}

	/**
	 * No defaults are applied here: missing attributes stay null and are then omitted on output.
	 */
	public Request_ActivateServiceMenu(XmlNode node) {
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;

		if (xmlHasAttribute(node, "FunctionGroup")) {
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		if (xmlHasAttribute(node, "Function")) {
			m_Function = xmlGetAttribute(node, "Function");
		}
		if (xmlHasAttribute(node, "SequenceNumber")) {
			// An empty attribute maps to 0L and an absent one leaves null. For example, "7" gives
			// 7L, and "x" makes Long.parseLong throw NumberFormatException.
			m_SequenceNumber = (!xmlGetAttribute(node, "SequenceNumber").isEmpty()) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
		}
	}

	@Override
	public String getFunctionGroup() {
		return m_FunctionGroup;
	}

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
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:Request");
		xmlSetAttribute(node, "xmlns:sixml", "http://www.vendor.example/");

		if (m_FunctionGroup != null) {
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		}
		if (m_Function != null) {
			xmlSetAttribute(node, "Function", m_Function);
		}
		if (m_SequenceNumber != null) {
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		}

		return node;
	}

	/**
	 * Factory for creating Request_ActivateServiceMenu messages.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode node) {
			return new Request_ActivateServiceMenu(node);
		}
	}
}
