/*
 * Maps a sixml:LoyaltyCoupon element: a Long text value with optional Currency, Exponent, CouponId
 * and CouponRejectionReason attributes. The XmlNode constructor reads each attribute only if it is
 * present, and the copy constructor copies field by field. toXmlNode writes the text first, then
 * only the non-null attributes.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:LoyaltyCoupon element.
 */
public class LoyaltyCoupon extends SixmlContainer {

    /**
     * Defaults to 0, so a coupon from the no-argument constructor serializes with text 0. Null is
     * written as empty text.
     */
    private Long m_value = 0L;

    private String m_Currency = null;

    /**
     * Null when the attribute is missing; an empty Exponent attribute parses to 0 instead.
     */
    private Long m_Exponent = null;

    private String m_CouponId = null;

    /**
     * Raw attribute string. Null means the attribute was absent or never set.
     */
    private String m_CouponRejectionReason = null;

    public LoyaltyCoupon() {
        super();
    }

    public LoyaltyCoupon(final LoyaltyCoupon other) {
        super(other);
        this.m_value = other.m_value;
        this.m_Currency = other.m_Currency;
        this.m_Exponent = other.m_Exponent;
        this.m_CouponId = other.m_CouponId;
        this.m_CouponRejectionReason = other.m_CouponRejectionReason;
    }

    public LoyaltyCoupon(final XmlNode node) {
        super();
        // Empty text yields 0. Non-numeric text throws NumberFormatException from Long.parseLong
        // before any attribute is read.
        this.m_value = (node.getTextContent().isEmpty() ? 0L : Long.parseLong(node.getTextContent()));
        if (xmlHasAttribute(node, "Currency"))
            this.m_Currency = xmlGetAttribute(node, "Currency");
        if (xmlHasAttribute(node, "Exponent"))
            this.m_Exponent = (xmlGetAttribute(node, "Exponent").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Exponent")));
        if (xmlHasAttribute(node, "CouponId"))
            this.m_CouponId = xmlGetAttribute(node, "CouponId");
        if (xmlHasAttribute(node, "CouponRejectionReason"))
            this.m_CouponRejectionReason = xmlGetAttribute(node, "CouponRejectionReason");
    }

    public Long getValue() {
        return this.m_value;
    }

    public void setValue(final Long value) {
        this.m_value = value;
    }

    public String getCurrency() {
        return this.m_Currency;
    }

    public void setCurrency(final String value) {
        this.m_Currency = value;
    }

    public Long getExponent() {
        return this.m_Exponent;
    }

    public void setExponent(final Long value) {
        this.m_Exponent = value;
    }

    public String getCouponId() {
        return this.m_CouponId;
    }

    public void setCouponId(final String value) {
        this.m_CouponId = value;
    }

    public String getCouponRejectionReason() {
        return this.m_CouponRejectionReason;
    }

    public void setCouponRejectionReason(final String value) {
        this.m_CouponRejectionReason = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:LoyaltyCoupon");
        node.setTextContent(this.m_value == null ? "" : this.m_value.toString());
        if (this.m_Currency != null)
            xmlSetAttribute(node, "Currency", this.m_Currency);
        if (this.m_Exponent != null)
            xmlSetAttribute(node, "Exponent", this.m_Exponent.toString());
        if (this.m_CouponId != null)
            xmlSetAttribute(node, "CouponId", this.m_CouponId);
        // Attributes are set in a fixed order. An empty-string reason is still written, because
        // only null is skipped.
        if (this.m_CouponRejectionReason != null)
            xmlSetAttribute(node, "CouponRejectionReason", this.m_CouponRejectionReason);
        return node;
    }
}
