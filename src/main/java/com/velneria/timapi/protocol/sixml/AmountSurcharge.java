package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Surcharge amount.
 * <p>
 * XmlName: sixml:AmountSurcharge
 */
public class AmountSurcharge extends SixmlContainer {


    /* regular attribute */

    /**
     * Value of amount.
     */
    private Long m_value = 0L;

    /**
     * Currency ISO 4217 code.
     */
    private String m_Currency = null;

    /**
     * Exponent for currency.
     */
    private Long m_Exponent = null;


    /**
     * Default constructor.
     */
    public AmountSurcharge() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @param surcharge object to Copy.
     */
    public AmountSurcharge(final AmountSurcharge surcharge) {
        // Both fields besides the value are immutable types, so copying references keeps the copy
        // independent of the source.
        super(surcharge);
        this.m_value = surcharge.m_value;
        this.m_Currency = surcharge.m_Currency;
        this.m_Exponent = surcharge.m_Exponent;
    }

    /**
     * Creates the object from an XML node.
     *
     * @param node XML node to read from.
     */
    public AmountSurcharge(final XmlNode node) {
        super();
        // Empty text yields 0, matching the field default; text that is not a valid long makes
        // Long.parseLong throw NumberFormatException.
        this.m_value = (!node.getTextContent().isEmpty() ? Long.parseLong(node.getTextContent()) : 0L);

        // regular attributes

        // Currency
        if (this.xmlHasAttribute(node, "Currency")) {
            this.m_Currency = this.xmlGetAttribute(node, "Currency");
        }

        // Exponent
        if (this.xmlHasAttribute(node, "Exponent")) {
            // A present but empty Exponent becomes 0 rather than null, so it is written back as
            // "0"; an absent one stays null and is omitted on output.
            this.m_Exponent = (!this.xmlGetAttribute(node, "Exponent").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "Exponent")) : 0L);
        }
    }

    /**
     * Returns Value of amount.
     *
     * @return Value of amount.
     */
    public Long getValue() {
        return this.m_value;
    }

    /**
     * Set Value of amount.
     *
     * @param value Value of amount.
     */
    public void setValue(final Long value) {
        this.m_value = value;
    }

    /**
     * Returns Currency ISO 4217 code.
     *
     * @return Currency ISO 4217 code.
     */
    public String getCurrency() {
        return this.m_Currency;
    }

    /**
     * Set Currency ISO 4217 code.
     *
     * @param currency Currency ISO 4217 code.
     */
    public void setCurrency(final String currency) {
        this.m_Currency = currency;
    }

    /**
     * Returns Exponent for currency.
     *
     * @return Exponent for currency.
     */
    public Long getExponent() {
        return this.m_Exponent;
    }

    /**
     * Set Exponent for currency.
     *
     * @param exponent Exponent for currency.
     */
    public void setExponent(final Long exponent) {
        this.m_Exponent = exponent;
    }

    /**
     * Creates a new XML node containing the data of the sixml:AmountSurcharge object.
     *
     * @return new XmlNode
     */
    @Override
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:AmountSurcharge");

        // The amount is always emitted as text; if setValue was given null this line throws a
        // NullPointerException.
        node.setTextContent(this.m_value.toString());

        // regular attributes

        // Currency
        if (this.m_Currency != null) {
            // Currency is only written when non-null; an empty string is still written as an empty
            // attribute.
            this.xmlSetAttribute(node, "Currency", this.m_Currency);
        }

        // Exponent
        if (this.m_Exponent != null) {
            this.xmlSetAttribute(node, "Exponent", this.m_Exponent.toString());
        }

        return node;
    }
}
