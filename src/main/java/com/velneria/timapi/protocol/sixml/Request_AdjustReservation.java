/*
 * Holds a reservation-adjustment request with an amount, transaction data, merchant options,
 * language and accessibility options, and converts it to and from an XML node. A new instance
 * defaults to group NonFinTransaction and function AdjustReservation. The node constructor applies
 * no defaults and fills only the fields whose attribute or child is present. toXmlNode emits each
 * non-null field, so unset values are absent from the output. The copy constructor deep-copies the
 * nested objects and shares the immutable strings and number.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_AdjustReservation extends SixmlMessage {
	private String m_FunctionGroup;
	private String m_Function;
	private Long m_SequenceNumber;
	private Amount m_Amount;
	private TransactionData m_TransactionData;
	private MerchantOptionList m_MerchantOptionList;
	private String m_Language;
	private AccessibilityOptionList m_AccessibilityOptionList;

	public Request_AdjustReservation() {
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_Amount = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_Language = null;
		m_AccessibilityOptionList = null;

		// These setters run after the null assignments, which is what lets the default routing
		// survive; swapping the order would leave both fields null.
		setFunctionGroup("NonFinTransaction");
		setFunction("AdjustReservation");
	}

	public Request_AdjustReservation(Request_AdjustReservation copy) {
		super(copy);

		m_FunctionGroup = copy.m_FunctionGroup;
		m_Function = copy.m_Function;
		m_SequenceNumber = copy.m_SequenceNumber;
		// Each nested object, starting with Amount, is rebuilt through its copy constructor only
		// when it is non-null. Edits to the copy's Amount therefore do not reach the original.
		m_Amount = (copy.m_Amount != null) ? new Amount(copy.m_Amount) : null;
		m_TransactionData = (copy.m_TransactionData != null) ? new TransactionData(copy.m_TransactionData) : null;
		m_MerchantOptionList = (copy.m_MerchantOptionList != null) ? new MerchantOptionList(copy.m_MerchantOptionList) : null;
		m_Language = copy.m_Language;
		m_AccessibilityOptionList = (copy.m_AccessibilityOptionList != null) ? new AccessibilityOptionList(copy.m_AccessibilityOptionList) : null;
	}

	public Request_AdjustReservation(XmlNode node) {
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_Amount = null;
		m_TransactionData = null;
		m_MerchantOptionList = null;
		m_Language = null;
		m_AccessibilityOptionList = null;

		if (xmlHasAttribute(node, "FunctionGroup")) {
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		if (xmlHasAttribute(node, "Function")) {
			m_Function = xmlGetAttribute(node, "Function");
		}
		if (xmlHasAttribute(node, "SequenceNumber")) {
			// A present but empty SequenceNumber yields 0L, not null, so a round trip turns an
			// empty attribute into "0". A value such as "15" yields 15L. Non-numeric text, or a
			// number outside the long range, throws NumberFormatException.
			m_SequenceNumber = (!xmlGetAttribute(node, "SequenceNumber").isEmpty()) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
		}

		// Each optional child is parsed by its own type's node constructor; an absent child leaves
		// the field null.
		if (xmlHasChild(node, "sixml:Amount")) {
			m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
		}
		if (xmlHasChild(node, "sixml:TransactionData")) {
			m_TransactionData = new TransactionData(xmlGetChild(node, "sixml:TransactionData"));
		}
		if (xmlHasChild(node, "sixml:MerchantOptionList")) {
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(node, "sixml:MerchantOptionList"));
		}
		if (xmlHasChild(node, "sixml:Language")) {
			// Language is stored as the child's text content, while the other children are parsed
			// into objects.
			m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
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

	public Amount getAmount() {
		return m_Amount;
	}

	public void setAmount(Amount amount) {
		m_Amount = amount;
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

	public String getLanguage() {
		return m_Language;
	}

	public void setLanguage(String language) {
		m_Language = language;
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
		// The namespace attribute is always written, so even a request with every field null
		// produces a namespaced sixml:Request element.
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

		// Amount is emitted first, and Language comes before AccessibilityOptionList, which is the
		// reverse of Request_ActivateCard.
		if (m_Amount != null) {
			xmlAddChild(node, "sixml:Amount", m_Amount);
		}
		if (m_TransactionData != null) {
			xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
		}
		if (m_MerchantOptionList != null) {
			xmlAddChild(node, "sixml:MerchantOptionList", m_MerchantOptionList);
		}
		if (m_Language != null) {
			xmlAddChild(node, "sixml:Language", m_Language);
		}
		if (m_AccessibilityOptionList != null) {
			xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		}

		return node;
	}

	/**
	 * Factory for creating Request_AdjustReservation messages.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode node) {
			// Delegates to the node constructor, so a request built by this factory gets no
			// default FunctionGroup or Function.
			return new Request_AdjustReservation(node);
		}
	}
}
