/*
 * Carries the card and voucher data of a mobile top-up and converts it to and from XmlNode, using
 * attributes only. CardExpiryDate is parsed and formatted with the month-and-two-digit-year
 * pattern MMyy, while the three strings pass through unchanged. Fields that are null, whether
 * unset or absent in the input, are left out of the XML.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class MobileTopupData extends SixmlContainer {

	private TimeDate m_CardExpiryDate;
	private String m_BrandName;
	private String m_MobileTopupSerialNumber;
	private String m_MobileTopupRefillCode;

	public MobileTopupData() {
		super();
		m_CardExpiryDate = null;
		m_BrandName = null;
		m_MobileTopupSerialNumber = null;
		m_MobileTopupRefillCode = null;
	}
	
	/**
	 * The TimeDate is shared by reference with rhs, and the strings are immutable.
	 */
	public MobileTopupData(final MobileTopupData rhs) {
		super(rhs);
		m_CardExpiryDate = rhs.m_CardExpiryDate;
		m_BrandName = rhs.m_BrandName;
		m_MobileTopupSerialNumber = rhs.m_MobileTopupSerialNumber;
		m_MobileTopupRefillCode = rhs.m_MobileTopupRefillCode;
	}

	/**
	 * Every field is nulled before reading so that an attribute missing from node leaves its field
	 * null. A string attribute that is present is stored as it is, even when empty.
	 */
	public MobileTopupData(final XmlNode node) {
		super();
		m_CardExpiryDate = null;
		m_BrandName = null;
		m_MobileTopupSerialNumber = null;
		m_MobileTopupRefillCode = null;
		if (xmlHasAttribute(node, "CardExpiryDate")) {
			final String xs = xmlGetAttribute(node, "CardExpiryDate");
			m_CardExpiryDate = new TimeDate("MMyy", xs);
		}
		if (xmlHasAttribute(node, "BrandName")) {
			m_BrandName = xmlGetAttribute(node, "BrandName");
		}
		if (xmlHasAttribute(node, "MobileTopupSerialNumber")) {
			m_MobileTopupSerialNumber = xmlGetAttribute(node, "MobileTopupSerialNumber");
		}
		if (xmlHasAttribute(node, "MobileTopupRefillCode")) {
			m_MobileTopupRefillCode = xmlGetAttribute(node, "MobileTopupRefillCode");
		}
	}

	public TimeDate getCardExpiryDate() {
		return m_CardExpiryDate;
	}

	public void setCardExpiryDate(final TimeDate cardExpiryDate) {
		m_CardExpiryDate = cardExpiryDate;
	}

	public String getBrandName() {
		return m_BrandName;
	}

	public void setBrandName(final String brandName) {
		m_BrandName = brandName;
	}

	public String getMobileTopupSerialNumber() {
		return m_MobileTopupSerialNumber;
	}

	public void setMobileTopupSerialNumber(final String mobileTopupSerialNumber) {
		m_MobileTopupSerialNumber = mobileTopupSerialNumber;
	}

	public String getMobileTopupRefillCode() {
		return m_MobileTopupRefillCode;
	}

	public void setMobileTopupRefillCode(final String mobileTopupRefillCode) {
		m_MobileTopupRefillCode = mobileTopupRefillCode;
	}

	@Override
	public XmlNode toXmlNode() {
		final XmlNode result = new XmlNode("sixml:MobileTopupData");
		if (null != m_CardExpiryDate) {
			// Uses the same MMyy pattern as the parser, so only month and year are written and
			// anything finer held by the TimeDate is not.
			final String xs = m_CardExpiryDate.format("MMyy");
			xmlSetAttribute(result, "CardExpiryDate", xs);
		}
		if (null != m_BrandName) {
			xmlSetAttribute(result, "BrandName", m_BrandName);
		}
		if (null != m_MobileTopupSerialNumber) {
			xmlSetAttribute(result, "MobileTopupSerialNumber", m_MobileTopupSerialNumber);
		}
		if (null != m_MobileTopupRefillCode) {
			xmlSetAttribute(result, "MobileTopupRefillCode", m_MobileTopupRefillCode);
		}
		return result;
	}
}
