/*
 * Holds the data of a SIXML VasCheckoutInformation element and converts it to and from an XmlNode.
 * The element has an optional basket flag, optional loyalty information and coupon lists, and any
 * number of VasInformationList children. Absent optional children leave their fields null, and
 * toXmlNode skips null fields. The copy constructor builds a new instance of each non-null nested
 * container.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class VasCheckoutInformation extends SixmlContainer {
	/*
	 * Members
	 */
	private Boolean m_ProvideBasketFlag = null;							// (child:ProvideBasketFlag)
	private LoyaltyInformationList m_LoyaltyInformationList = null;		// (child:LoyaltyInformationList)
	private LoyaltyCouponList m_LoyaltyCouponList = null;		            // (child:LoyaltyCouponList)
	/**
	 * Final and never null; repeated VasInformationList children map to its entries. Callers add
	 * entries through the list returned by getVasInformationList, since there is no setter.
	 */
	private final List<VasInformationList> m_VasInformationList = new ArrayList<>(); // (child:VasInformationList)

	/*
	 * Creation
	 */
	public VasCheckoutInformation() {
	}

	public VasCheckoutInformation(final VasCheckoutInformation src) {
		super(src);
		m_ProvideBasketFlag = src.m_ProvideBasketFlag;
		m_LoyaltyInformationList = src.m_LoyaltyInformationList != null
				? new LoyaltyInformationList(src.m_LoyaltyInformationList) : null;
		m_LoyaltyCouponList = src.m_LoyaltyCouponList != null
				? new LoyaltyCouponList(src.m_LoyaltyCouponList) : null;
		// Null entries are kept as null at the same position rather than dropped, so the copy has
		// the same size as src's list.
		for(VasInformationList result : src.m_VasInformationList) {
			m_VasInformationList.add(result != null ? new VasInformationList(result) : null);
		}
	}

	public VasCheckoutInformation(final XmlNode node) {
		if(xmlHasChild(node, "sixml:ProvideBasketFlag")) {
			// Only text exactly "1" gives true; any other text, including empty, gives false.
			m_ProvideBasketFlag = xmlGetChild(node, "sixml:ProvideBasketFlag").getTextContent().equals("1");
		}
		if(xmlHasChild(node, "sixml:LoyaltyInformationList")) {
			m_LoyaltyInformationList = new LoyaltyInformationList(xmlGetChild(node, "sixml:LoyaltyInformationList"));
		}
		if(xmlHasChild(node, "sixml:LoyaltyCouponList")) {
			m_LoyaltyCouponList = new LoyaltyCouponList(xmlGetChild(node, "sixml:LoyaltyCouponList"));
		}
		// Each matching child becomes one entry; with none present the list stays empty.
		for(XmlNode vasInformationListNode : xmlGetChildren(node, "sixml:VasInformationList")) {
			m_VasInformationList.add(new VasInformationList(vasInformationListNode));
		}
	}

	/*
	 * Accessors
	 */
	public Boolean getProvideBasketFlag() {
		return m_ProvideBasketFlag;
	}

	public void setProvideBasketFlag(final Boolean provideBasketFlag) {
		this.m_ProvideBasketFlag = provideBasketFlag;
	}

	public LoyaltyInformationList getLoyaltyInformationList() {
		return m_LoyaltyInformationList;
	}

	public void setLoyaltyInformationList(final LoyaltyInformationList loyaltyInformationList) {
		this.m_LoyaltyInformationList = loyaltyInformationList;
	}

	public LoyaltyCouponList getLoyaltyCouponList() {
		return m_LoyaltyCouponList;
	}

	public void setLoyaltyCouponList(final LoyaltyCouponList loyaltyCouponList) {
		this.m_LoyaltyCouponList = loyaltyCouponList;
	}

	public List<VasInformationList> getVasInformationList() {
		// Returns the internal list itself, not a copy.
		return m_VasInformationList;
	}

	/*
	 * Xml
	 */
	@Override
	public XmlNode toXmlNode() {
		final XmlNode node = new XmlNode("sixml:VasCheckoutInformation");
		if(null != m_ProvideBasketFlag) {
			xmlAddChild(node, "sixml:ProvideBasketFlag", (m_ProvideBasketFlag ? "1" : "0"));
		}
		if(null != m_LoyaltyInformationList) {
			xmlAddChild(node, "sixml:LoyaltyInformationList", m_LoyaltyInformationList);
		}
		if(null != m_LoyaltyCouponList) {
			xmlAddChild(node, "sixml:LoyaltyCouponList", m_LoyaltyCouponList);
		}
		// Each entry becomes its own VasInformationList child, in list order.
		for(VasInformationList result : m_VasInformationList) {
			xmlAddChild(node, "sixml:VasInformationList", result);
		}
		return node;
	}
}
