/*
 * Counter maps one sixml:Counter XML element to and from a Java object. The XmlNode constructor
 * reads optional text and numeric attributes plus any sixml:Total children, and toXmlNode writes
 * them back as an element of the same name. A null field means the attribute is absent, so it is
 * skipped on output. The copy constructor builds a separate object whose Total list holds copies
 * of the source's entries.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class Counter extends SixmlContainer {

	private String m_BrandName = null;

	private String m_PaymentProtocol = null;

	/**
	 * The four Long fields stay null until they are set or read from XML, which keeps "not sent"
	 * apart from zero.
	 */
	private Long m_AcqId = null;

	private Long m_Count = null;

	private Long m_CountDcc = null;

	private Long m_CountForeign = null;

	private String m_CardProductType = null;

	/**
	 * The list is final and never replaced, so callers change the Totals by editing the list that
	 * getTotal returns.
	 */
	private final List<Total> m_Total = new ArrayList<Total>();

	public Counter() {
	}

	public Counter(final Counter x_Other) {
		super(x_Other);
		m_BrandName = x_Other.m_BrandName;
		m_PaymentProtocol = x_Other.m_PaymentProtocol;
		m_AcqId = x_Other.m_AcqId;
		m_Count = x_Other.m_Count;
		m_CountDcc = x_Other.m_CountDcc;
		m_CountForeign = x_Other.m_CountForeign;
		m_CardProductType = x_Other.m_CardProductType;
		// Each Total is copied through its own copy constructor and a null slot stays null, so the
		// copy's Totals can change without touching the source; the Strings and Longs above are
		// immutable and can be shared.
		for (Total m_Total_Value : x_Other.m_Total) {
			
			m_Total.add(m_Total_Value != null ? new Total(m_Total_Value) : null);
		}
	}

	public Counter(final XmlNode x_XmlNode) {

		if (xmlHasAttribute(x_XmlNode, "BrandName")) {
			m_BrandName = xmlGetAttribute(x_XmlNode, "BrandName");
		}

		if (xmlHasAttribute(x_XmlNode, "PaymentProtocol")) {
			m_PaymentProtocol = xmlGetAttribute(x_XmlNode, "PaymentProtocol");
		}

		if (xmlHasAttribute(x_XmlNode, "AcqId")) {
			// An attribute that is present but empty becomes 0 instead of a parse error, while
			// text that is not a decimal long makes Long.parseLong throw NumberFormatException;
			// for example AcqId="" gives 0 and AcqId="17" gives 17.
			m_AcqId = xmlGetAttribute(x_XmlNode, "AcqId").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(x_XmlNode, "AcqId"));
		}

		if (xmlHasAttribute(x_XmlNode, "Count")) {
			m_Count = xmlGetAttribute(x_XmlNode, "Count").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(x_XmlNode, "Count"));
		}

		if (xmlHasAttribute(x_XmlNode, "CountDcc")) {
			m_CountDcc = xmlGetAttribute(x_XmlNode, "CountDcc").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(x_XmlNode, "CountDcc"));
		}

		if (xmlHasAttribute(x_XmlNode, "CountForeign")) {
			m_CountForeign = xmlGetAttribute(x_XmlNode, "CountForeign").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(x_XmlNode, "CountForeign"));
		}

		if (xmlHasAttribute(x_XmlNode, "CardProductType")) {
			m_CardProductType = xmlGetAttribute(x_XmlNode, "CardProductType");
		}

		// Only children named sixml:Total are read, in the order xmlGetChildren returns them, and
		// an element with none leaves the list empty.
		List<XmlNode> lTotalXmlNodes = xmlGetChildren(x_XmlNode, "sixml:Total");
		for (XmlNode lxn : lTotalXmlNodes) {
			m_Total.add(new Total(lxn));
		}
	}

	public String getBrandName() {
		return m_BrandName;
	}

	public void setBrandName(String x_BrandName) {
		m_BrandName = x_BrandName;
	}

	public String getPaymentProtocol() {
		return m_PaymentProtocol;
	}

	public void setPaymentProtocol(String x_PaymentProtocol) {
		m_PaymentProtocol = x_PaymentProtocol;
	}

	public Long getAcqId() {
		return m_AcqId;
	}

	public void setAcqId(Long x_AcqId) {
		m_AcqId = x_AcqId;
	}

	public Long getCount() {
		return m_Count;
	}

	public void setCount(Long x_Count) {
		m_Count = x_Count;
	}

	public Long getCountDcc() {
		return m_CountDcc;
	}

	public void setCountDcc(Long x_CountDcc) {
		m_CountDcc = x_CountDcc;
	}

	public Long getCountForeign() {
		return m_CountForeign;
	}

	public void setCountForeign(Long x_CountForeign) {
		m_CountForeign = x_CountForeign;
	}

	public String getCardProductType() {
		return m_CardProductType;
	}

	public void setCardProductType(String x_CardProductType) {
		m_CardProductType = x_CardProductType;
	}

	public List<Total> getTotal() {
		return m_Total;
	}

	/**
	 * Attributes are written only for non-null fields, so absent attributes stay absent, but an
	 * empty numeric attribute comes back as 0; for example Count="" read in is written out as
	 * Count="0".
	 */
	public XmlNode toXmlNode() {
		XmlNode xml = new XmlNode("sixml:Counter");

		if (m_BrandName != null) {
			xmlSetAttribute(xml, "BrandName", m_BrandName);
		}

		if (m_PaymentProtocol != null) {
			xmlSetAttribute(xml, "PaymentProtocol", m_PaymentProtocol);
		}

		if (m_AcqId != null) {
			xmlSetAttribute(xml, "AcqId", m_AcqId.toString());
		}

		if (m_Count != null) {
			xmlSetAttribute(xml, "Count", m_Count.toString());
		}

		if (m_CountDcc != null) {
			xmlSetAttribute(xml, "CountDcc", m_CountDcc.toString());
		}

		if (m_CountForeign != null) {
			xmlSetAttribute(xml, "CountForeign", m_CountForeign.toString());
		}

		if (m_CardProductType != null) {
			xmlSetAttribute(xml, "CardProductType", m_CardProductType);
		}

		for (Total m_Total_Value : m_Total) {
			xmlAddChild(xml, "sixml:Total", m_Total_Value);
		}

		return xml;
	}
}
