/*
 * Holds a card-activation request and converts it to and from an XML node. A new instance starts
 * with function group FinTransaction and function ActivateCard. The node constructor instead takes
 * only what the node carries, and toXmlNode writes back only non-null fields, so parsing a node
 * and calling toXmlNode reproduces the attributes and children that were present. The copy
 * constructor duplicates the nested data and option objects, so the copy can be changed without
 * touching the original. Factory passes a node to the node constructor through the generic message
 * creation interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_ActivateCard extends SixmlMessage {
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private TransactionData m_TransactionData;
	private MerchantOptionList m_MerchantOptionList;
	private AccessibilityOptionList m_AccessibilityOptionList;
	private String m_Language;

	public Request_ActivateCard() {
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_AccessibilityOptionList = null;
		m_Language = null;

		// The routing attributes are set through the setters after the fields are nulled, so these
		// two are the only fields a fresh request carries. Every other field stays null until it
		// is set, and toXmlNode leaves null fields out.
		setFunctionGroup("FinTransaction");
		setFunction("ActivateCard");
	}

	public Request_ActivateCard(Request_ActivateCard copy) {
		super(copy);

		m_FunctionGroup = copy.m_FunctionGroup;
		m_Function = copy.m_Function;
		m_SequenceNumber = copy.m_SequenceNumber;
		// Strings and the Long are immutable and are shared, but each nested object is rebuilt
		// through its own copy constructor. A null source field stays null instead of being passed
		// to that constructor.
		m_TransactionData = (copy.m_TransactionData != null) ? new TransactionData(copy.m_TransactionData) : null;
		m_MerchantOptionList = (copy.m_MerchantOptionList != null) ? new MerchantOptionList(copy.m_MerchantOptionList) : null;
		m_AccessibilityOptionList = (copy.m_AccessibilityOptionList != null) ? new AccessibilityOptionList(copy.m_AccessibilityOptionList) : null;
		m_Language = copy.m_Language;
	}

	/**
	 * Unlike the no-argument constructor, this one applies no defaults, so a node without
	 * FunctionGroup or Function leaves those fields null.
	 */
	public Request_ActivateCard(XmlNode node) {
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_AccessibilityOptionList = null;
		m_Language = null;

		if (xmlHasAttribute(node, "FunctionGroup")) {
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		if (xmlHasAttribute(node, "Function")) {
			m_Function = xmlGetAttribute(node, "Function");
		}
		if (xmlHasAttribute(node, "SequenceNumber")) {
			// An attribute that is present but empty becomes 0 rather than null, so
			// SequenceNumber="" reads as 0L and is written back as "0". The value "42" gives 42L,
			// and a non-numeric value makes Long.parseLong throw NumberFormatException, which
			// aborts construction.
			m_SequenceNumber = (!xmlGetAttribute(node, "SequenceNumber").isEmpty()) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
		}

		if (xmlHasChild(node, "sixml:TransactionData")) {
			m_TransactionData = new TransactionData(xmlGetChild(node, "sixml:TransactionData"));
		}
		if (xmlHasChild(node, "sixml:MerchantOptionList")) {
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(node, "sixml:MerchantOptionList"));
		}
		if (xmlHasChild(node, "sixml:AccessibilityOptionList")) {
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
		}
		if (xmlHasChild(node, "sixml:Language")) {
			// Language is a child element whose text is kept, not an attribute like the three
			// routing values above.
			m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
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

	public MerchantOptionList getMerchantOptionList() {
		return m_MerchantOptionList;
	}

	public void setMerchantOptionList(MerchantOptionList merchantOptionList) {
		m_MerchantOptionList = merchantOptionList;
	}

	public AccessibilityOptionList getAccessibilityOptionList() {
		return m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(AccessibilityOptionList accessibilityOptionList) {
		m_AccessibilityOptionList = accessibilityOptionList;
	}

	public String getLanguage() {
		return m_Language;
	}

	public void setLanguage(String language) {
		m_Language = language;
	}

	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:Request");
		// The namespace declaration is written unconditionally, even when every field is null.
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

		// Children are added in this fixed order, with AccessibilityOptionList before Language;
		// Request_AdjustReservation writes these two the other way round.
		if (m_TransactionData != null) {
			xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
		}
		if (m_MerchantOptionList != null) {
			xmlAddChild(node, "sixml:MerchantOptionList", m_MerchantOptionList);
		}
		if (m_AccessibilityOptionList != null) {
			xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		}
		if (m_Language != null) {
			xmlAddChild(node, "sixml:Language", m_Language);
		}

		return node;
	}

	/**
	 * Factory for creating Request_ActivateCard messages.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode node) {
			return new Request_ActivateCard(node);
		}
	}
}
