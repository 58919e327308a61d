package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Amount.
 * <p>
 * XmlName: sixml:AmountDcc
 */
public class AmountDcc extends SixmlContainer {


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
     * DCC conversion rate offered to the cardholder.
     */
    private Long m_Rate = null;

    /**
     * Exponent of the DCC conversion rate offered to the cardholder.
     */
    private Long m_RateExponent = null;

    /**
     * Markup in the DCC conversion rate offered to the cardholder.
     */
    private Long m_Markup = null;

    /**
     * Exponent of the markup in the DCC conversion rate.
     */
    private Long m_MarkupExponent = null;

    /**
     * Regulated DCC conversion rate.
     */
    private Long m_RateRegulated = null;

    /**
     * Exponent of the regulated DCC conversion rate.
     */
    private Long m_RateExponentRegulated = null;

    /**
     * Regulated markup in the DCC conversion rate.
     */
    private Long m_MarkupRegulated = null;

    /**
     * Exponent of the regulated markup in the DCC conversion rate.
     */
    private Long m_MarkupExponentRegulated = null;


    /**
     * Default constructor.
     */
    public AmountDcc() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @param dcc object to Copy.
     */
    public AmountDcc(final AmountDcc dcc) {
        // Every field holds an immutable Long or String, so sharing the references gives an
        // independent copy; a field added to the class must also be added here or copies silently
        // lose it.
        super(dcc);
        this.m_value = dcc.m_value;
        this.m_Currency = dcc.m_Currency;
        this.m_Exponent = dcc.m_Exponent;
        this.m_Rate = dcc.m_Rate;
        this.m_RateExponent = dcc.m_RateExponent;
        this.m_Markup = dcc.m_Markup;
        this.m_MarkupExponent = dcc.m_MarkupExponent;
        this.m_RateRegulated = dcc.m_RateRegulated;
        this.m_RateExponentRegulated = dcc.m_RateExponentRegulated;
        this.m_MarkupRegulated = dcc.m_MarkupRegulated;
        this.m_MarkupExponentRegulated = dcc.m_MarkupExponentRegulated;
    }

    /**
     * Creates the object from an XML node.
     *
     * @param node XML node to read from.
     */
    public AmountDcc(final XmlNode node) {
        // The no-argument super constructor is used here, so nothing from the node reaches the
        // container base beyond what this constructor reads explicitly.
        super();
        // An empty text content yields 0, the same as the field default, so an element with no
        // text reads as a zero amount; non-numeric or out-of-range text makes Long.parseLong throw
        // NumberFormatException and no object is built.
        this.m_value = (!node.getTextContent().isEmpty() ? Long.parseLong(node.getTextContent()) : 0L);

        // regular attributes

        // Currency
        if (this.xmlHasAttribute(node, "Currency")) {
            // Currency is stored as given, with no check against ISO 4217 and no trimming; an
            // empty attribute stays an empty string rather than becoming null.
            this.m_Currency = this.xmlGetAttribute(node, "Currency");
        }

        // Exponent
        if (this.xmlHasAttribute(node, "Exponent")) {
            // A present but empty attribute becomes 0, not null, so it is written back as "0" by
            // toXmlNode; only an absent attribute leaves the field null and omitted on output.
            this.m_Exponent = (!this.xmlGetAttribute(node, "Exponent").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "Exponent")) : 0L);
        }

        // Rate
        if (this.xmlHasAttribute(node, "Rate")) {
            // Rate and its exponent are separate integers; with Rate 123456 and RateExponent 4 the
            // rate reads as 12.3456, so the two must be set together and an exponent left null
            // leaves the rate without scale.
            this.m_Rate = (!this.xmlGetAttribute(node, "Rate").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "Rate")) : 0L);
        }

        // RateExponent
        if (this.xmlHasAttribute(node, "RateExponent")) {
            this.m_RateExponent = (!this.xmlGetAttribute(node, "RateExponent").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "RateExponent")) : 0L);
        }

        // Markup
        if (this.xmlHasAttribute(node, "Markup")) {
            // Markup follows the same scaled form as Rate, paired with MarkupExponent; Markup 350
            // with MarkupExponent 2 reads as 3.50.
            this.m_Markup = (!this.xmlGetAttribute(node, "Markup").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "Markup")) : 0L);
        }

        // MarkupExponent
        if (this.xmlHasAttribute(node, "MarkupExponent")) {
            this.m_MarkupExponent = (!this.xmlGetAttribute(node, "MarkupExponent").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "MarkupExponent")) : 0L);
        }

        // RateRegulated
        if (this.xmlHasAttribute(node, "RateRegulated")) {
            // The regulated rate and markup are parsed independently of the offered ones, so any
            // of the four pairs may be present while others are absent.
            this.m_RateRegulated = (!this.xmlGetAttribute(node, "RateRegulated").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "RateRegulated")) : 0L);
        }

        // RateExponentRegulated
        if (this.xmlHasAttribute(node, "RateExponentRegulated")) {
            this.m_RateExponentRegulated = (!this.xmlGetAttribute(node, "RateExponentRegulated").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "RateExponentRegulated")) : 0L);
        }

        // MarkupRegulated
        if (this.xmlHasAttribute(node, "MarkupRegulated")) {
            this.m_MarkupRegulated = (!this.xmlGetAttribute(node, "MarkupRegulated").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "MarkupRegulated")) : 0L);
        }

        // MarkupExponentRegulated
        if (this.xmlHasAttribute(node, "MarkupExponentRegulated")) {
            this.m_MarkupExponentRegulated = (!this.xmlGetAttribute(node, "MarkupExponentRegulated").isEmpty() ? Long.parseLong(this.xmlGetAttribute(node, "MarkupExponentRegulated")) : 0L);
        }
    }

    /**
     * Returns Value of amount.
     *
     * @return Value of amount.
     */
    public Long getValue() {
        // Returns the stored Long itself; after setValue(null) this is null even though
        // construction never produces null.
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
     * Returns DCC conversion rate offered to the cardholder.
     *
     * @return DCC conversion rate offered to the cardholder.
     */
    public Long getRate() {
        return this.m_Rate;
    }

    /**
     * Set DCC conversion rate offered to the cardholder.
     *
     * @param rate DCC conversion rate offered to the cardholder.
     */
    public void setRate(final Long rate) {
        this.m_Rate = rate;
    }

    /**
     * Returns Exponent of the DCC conversion rate offered to the cardholder.
     *
     * @return Exponent of the DCC conversion rate offered to the cardholder.
     */
    public Long getRateExponent() {
        return this.m_RateExponent;
    }

    /**
     * Set Exponent of the DCC conversion rate offered to the cardholder.
     *
     * @param rateExponent Exponent of the DCC conversion rate offered to the cardholder.
     */
    public void setRateExponent(final Long rateExponent) {
        this.m_RateExponent = rateExponent;
    }

    /**
     * Returns Markup in the DCC conversion rate offered to the cardholder.
     *
     * @return Markup in the DCC conversion rate offered to the cardholder.
     */
    public Long getMarkup() {
        return this.m_Markup;
    }

    /**
     * Set Markup in the DCC conversion rate offered to the cardholder.
     *
     * @param markup Markup in the DCC conversion rate offered to the cardholder.
     */
    public void setMarkup(final Long markup) {
        this.m_Markup = markup;
    }

    /**
     * Returns Exponent of the markup in the DCC conversion rate.
     *
     * @return Exponent of the markup in the DCC conversion rate.
     */
    public Long getMarkupExponent() {
        return this.m_MarkupExponent;
    }

    /**
     * Set Exponent of the markup in the DCC conversion rate.
     *
     * @param markupExponent Exponent of the markup in the DCC conversion rate.
     */
    public void setMarkupExponent(final Long markupExponent) {
        this.m_MarkupExponent = markupExponent;
    }

    /**
     * Returns Regulated DCC conversion rate.
     *
     * @return Regulated DCC conversion rate.
     */
    public Long getRateRegulated() {
        return this.m_RateRegulated;
    }

    /**
     * Set Regulated DCC conversion rate.
     *
     * @param rateRegulated Regulated DCC conversion rate.
     */
    public void setRateRegulated(final Long rateRegulated) {
        this.m_RateRegulated = rateRegulated;
    }

    /**
     * Returns Exponent of the regulated DCC conversion rate.
     *
     * @return Exponent of the regulated DCC conversion rate.
     */
    public Long getRateExponentRegulated() {
        return this.m_RateExponentRegulated;
    }

    /**
     * Set Exponent of the regulated DCC conversion rate.
     *
     * @param rateExponentRegulated Exponent of the regulated DCC conversion rate.
     */
    public void setRateExponentRegulated(final Long rateExponentRegulated) {
        this.m_RateExponentRegulated = rateExponentRegulated;
    }

    /**
     * Returns Regulated markup in the DCC conversion rate.
     *
     * @return Regulated markup in the DCC conversion rate.
     */
    public Long getMarkupRegulated() {
        return this.m_MarkupRegulated;
    }

    /**
     * Set Regulated markup in the DCC conversion rate.
     *
     * @param markupRegulated Regulated markup in the DCC conversion rate.
     */
    public void setMarkupRegulated(final Long markupRegulated) {
        this.m_MarkupRegulated = markupRegulated;
    }

    /**
     * Returns Exponent of the regulated markup in the DCC conversion rate.
     *
     * @return Exponent of the regulated markup in the DCC conversion rate.
     */
    public Long getMarkupExponentRegulated() {
        return this.m_MarkupExponentRegulated;
    }

    /**
     * Set Exponent of the regulated markup in the DCC conversion rate.
     *
     * @param markupExponentRegulated Exponent of the regulated markup in the DCC conversion rate.
     */
    public void setMarkupExponentRegulated(final Long markupExponentRegulated) {
        this.m_MarkupExponentRegulated = markupExponentRegulated;
    }

    /**
     * Creates a new XML node containing the data of the sixml:AmountDcc object.
     *
     * @return new XmlNode
     */
    @Override
    public XmlNode toXmlNode() {
        // Attributes are written in the same order they are read, and each one only when its field
        // is non-null, so a node read and rewritten keeps the attributes it had, apart from empty
        // numeric ones that come back as "0".
        XmlNode node = new XmlNode("sixml:AmountDcc");

        // The value is always written as text content and is never omitted; setting it to null
        // through setValue makes this call throw a NullPointerException.
        node.setTextContent(this.m_value.toString());

        // regular attributes

        // Currency
        if (this.m_Currency != null) {
            this.xmlSetAttribute(node, "Currency", this.m_Currency);
        }

        // Exponent
        if (this.m_Exponent != null) {
            // Numeric attributes are written with Long.toString, so a negative exponent appears
            // with a leading minus and is read back by Long.parseLong unchanged.
            this.xmlSetAttribute(node, "Exponent", this.m_Exponent.toString());
        }

        // Rate
        if (this.m_Rate != null) {
            this.xmlSetAttribute(node, "Rate", this.m_Rate.toString());
        }

        // RateExponent
        if (this.m_RateExponent != null) {
            this.xmlSetAttribute(node, "RateExponent", this.m_RateExponent.toString());
        }

        // Markup
        if (this.m_Markup != null) {
            this.xmlSetAttribute(node, "Markup", this.m_Markup.toString());
        }

        // MarkupExponent
        if (this.m_MarkupExponent != null) {
            this.xmlSetAttribute(node, "MarkupExponent", this.m_MarkupExponent.toString());
        }

        // RateRegulated
        if (this.m_RateRegulated != null) {
            this.xmlSetAttribute(node, "RateRegulated", this.m_RateRegulated.toString());
        }

        // RateExponentRegulated
        if (this.m_RateExponentRegulated != null) {
            this.xmlSetAttribute(node, "RateExponentRegulated", this.m_RateExponentRegulated.toString());
        }

        // MarkupRegulated
        if (this.m_MarkupRegulated != null) {
            this.xmlSetAttribute(node, "MarkupRegulated", this.m_MarkupRegulated.toString());
        }

        // MarkupExponentRegulated
        if (this.m_MarkupExponentRegulated != null) {
            this.xmlSetAttribute(node, "MarkupExponentRegulated", this.m_MarkupExponentRegulated.toString());
        }

        // A fresh node is built on every call; changing it does not affect this object.
        return node;
    }
}
