/*
 * Holds a discount amount in minor units with optional Currency, Exponent and DiscountId
 * attributes, parsed from and written back to a sixml:AmountDiscount node. Every attribute field
 * stays null until it is read or set, and toXmlNode writes only the non-null ones, so attributes
 * absent on input stay absent on output.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:AmountDiscount element.
 */
public class AmountDiscount extends SixmlContainer {

    /**
     * Starts at 0, so a default-built instance writes "0" as its text.
     */
    private Long m_value = 0L;

    private String m_Currency = null;

    private Long m_Exponent = null;

    private String m_DiscountId = null;

    public AmountDiscount() {
        super();
    }

    public AmountDiscount(final AmountDiscount other) {
        super(other);
        this.m_value = other.m_value;
        this.m_Currency = other.m_Currency;
        this.m_Exponent = other.m_Exponent;
        this.m_DiscountId = other.m_DiscountId;
    }

    public AmountDiscount(final XmlNode node) {
        super();
        // Empty text becomes 0, and "500" gives 500; text that is not a decimal long makes
        // Long.parseLong throw NumberFormatException.
        this.m_value = (node.getTextContent().isEmpty() ? 0L : Long.parseLong(node.getTextContent()));
        if (xmlHasAttribute(node, "Currency"))
            this.m_Currency = xmlGetAttribute(node, "Currency");
        if (xmlHasAttribute(node, "Exponent"))
            this.m_Exponent = (xmlGetAttribute(node, "Exponent").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Exponent")));
        if (xmlHasAttribute(node, "DiscountId"))
            this.m_DiscountId = xmlGetAttribute(node, "DiscountId");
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

    public String getDiscountId() {
        return this.m_DiscountId;
    }

    public void setDiscountId(final String value) {
        this.m_DiscountId = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:AmountDiscount");
        // A null value set through setValue is written as empty text, which the XmlNode
        // constructor then reads back as 0.
        node.setTextContent(this.m_value == null ? "" : this.m_value.toString());
        if (this.m_Currency != null)
            xmlSetAttribute(node, "Currency", this.m_Currency);
        if (this.m_Exponent != null)
            xmlSetAttribute(node, "Exponent", this.m_Exponent.toString());
        if (this.m_DiscountId != null)
            xmlSetAttribute(node, "DiscountId", this.m_DiscountId);
        return node;
    }
}
