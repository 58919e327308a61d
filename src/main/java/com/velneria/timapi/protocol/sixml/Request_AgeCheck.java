/*
 * Holds an age-check request made of the routing values plus optional transaction data and
 * accessibility options, and converts it to and from an XML node. A fresh instance is set to group
 * NonFinTransaction and function AgeCheck. The node constructor copies only what the node
 * contains, and toXmlNode writes back each non-null field as an attribute or a child. The copy
 * constructor duplicates both nested objects, so the copy is independent of the original.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_AgeCheck extends SixmlMessage {
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private TransactionData m_TransactionData;
	private AccessibilityOptionList m_AccessibilityOptionList;

	public Request_AgeCheck() {
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_TransactionData = null;
		m_AccessibilityOptionList = null;

		setFunctionGroup("NonFinTransaction");
		setFunction("AgeCheck");
	}

	public Request_AgeCheck(Request_AgeCheck copy) {
		super(copy);

		m_FunctionGroup = copy.m_FunctionGroup;
		m_Function = copy.m_Function;
		m_SequenceNumber = copy.m_SequenceNumber;
		// A null source field is carried over as null; otherwise the nested object is rebuilt, so
		// the two requests do not share it.
		m_TransactionData = (copy.m_TransactionData != null) ? new TransactionData(copy.m_TransactionData) : null;
		m_AccessibilityOptionList = (copy.m_AccessibilityOptionList != null) ? new AccessibilityOptionList(copy.m_AccessibilityOptionList) : null;
	}

	/**
	 * No defaults apply here: FunctionGroup and Function stay null when the node lacks them, and
	 * toXmlNode then leaves them out.
	 */
	public Request_AgeCheck(XmlNode node) {
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_TransactionData = null;
		m_AccessibilityOptionList = null;

		if (xmlHasAttribute(node, "FunctionGroup")) {
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		if (xmlHasAttribute(node, "Function")) {
			m_Function = xmlGetAttribute(node, "Function");
		}
		if (xmlHasAttribute(node, "SequenceNumber")) {
			// Empty means 0L and absent means null. For example, SequenceNumber="3" gives 3L,
			// SequenceNumber="" gives 0L, and a non-numeric value throws NumberFormatException.
			m_SequenceNumber = (!xmlGetAttribute(node, "SequenceNumber").isEmpty()) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
		}

		if (xmlHasChild(node, "sixml:TransactionData")) {
			m_TransactionData = new TransactionData(xmlGetChild(node, "sixml:TransactionData"));
		}
		if (xmlHasChild(node, "sixml:AccessibilityOptionList")) {
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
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

	public TransactionData getTransactionData() {
		return m_TransactionData;
	}

	public void setTransactionData(TransactionData transactionData) {
		m_TransactionData = transactionData;
	}

	public AccessibilityOptionList getAccessibilityOptionList() {
		return m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(AccessibilityOptionList accessibilityOptionList) {
		m_AccessibilityOptionList = accessibilityOptionList;
	}

	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:Request");
		// Written unconditionally, before any optional attribute.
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

		// TransactionData comes before AccessibilityOptionList in the output, the same order in
		// which the node constructor reads them.
		if (m_TransactionData != null) {
			xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
		}
		if (m_AccessibilityOptionList != null) {
			xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		}

		return node;
	}

	/**
	 * Factory for creating Request_AgeCheck messages.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode node) {
			// Builds the request through the node constructor, so its fields mirror the node with
			// no defaults added.
			return new Request_AgeCheck(node);
		}
	}
}
