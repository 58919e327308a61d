/*
 * Holds an amount as a whole number of minor units with a currency and an optional exponent, and
 * converts it to and from a sixml:AmountOther node. A parsed instance round-trips, except that an
 * empty text or an empty Exponent comes back as 0.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:AmountOther element: the amount in minor units as text, with the Currency and Exponent
 * attributes.
 */
public class AmountOther extends SixmlContainer {

    /**
     * Starts at 0, so a default-built instance writes "0" as its text.
     */
    private Long m_value = 0L;

    private String m_Currency = null;

    /**
     * Null means no Exponent attribute; an absent attribute stays null and is not written.
     */
    private Long m_Exponent = null;

    public AmountOther() {
        super();
    }

    public AmountOther(final AmountOther other) {
        super(other);
        this.m_value = other.m_value;
        this.m_Currency = other.m_Currency;
        this.m_Exponent = other.m_Exponent;
    }

    public AmountOther(final XmlNode node) {
        super();
        // Empty text becomes 0; otherwise the text must be a decimal long, e.g. "350" gives 350,
        // and anything else makes Long.parseLong throw NumberFormatException.
        this.m_value = (!node.getTextContent().isEmpty() ? Long.parseLong(node.getTextContent()) : 0L);
        if (this.xmlHasAttribute(node, "Currency")) {
            this.m_Currency = this.xmlGetAttribute(node, "Currency");
        }
        if (this.xmlHasAttribute(node, "Exponent")) {
            // Exponent="2" gives 2, while Exponent="" gives 0 and is later written back as
            // Exponent="0".
            this.m_Exponent = (!this.xmlGetAttribute(node, "Exponent").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "Exponent")) : 0L);
        }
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

    public void setCurrency(final String currency) {
        this.m_Currency = currency;
    }

    public Long getExponent() {
        return this.m_Exponent;
    }

    public void setExponent(final Long exponent) {
        this.m_Exponent = exponent;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:AmountOther");
        // The text is the decimal form of the value, e.g. 350 becomes "350".
        node.setTextContent(this.m_value.toString());
        this.xmlSetAttribute(node, "Currency", this.m_Currency);
        if (this.m_Exponent != null) {
            this.xmlSetAttribute(node, "Exponent", this.m_Exponent.toString());
        }
        return node;
    }
}
