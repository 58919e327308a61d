/*
 * Maps a sixml:Total element to nullable typed fields and back. The XmlNode constructor reads six
 * optional attributes and any sixml:TrxDetail children, and toXmlNode writes the same attributes
 * and children. A null field means the attribute was absent, and it is left out on output, so an
 * absent attribute and a zero stay distinct through a round trip. The exception is an empty
 * numeric attribute, which is read as 0. Details are held as TrxDetail objects in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:Total element.
 */
public class Total extends SixmlContainer {

    private String m_Currency = null;

    private Long m_Exponent = null;

    private Long m_Count = null;

    private Long m_AmountSum = null;

    private Long m_AmountSumTip = null;

    private Long m_AmountSumOther = null;

    /**
     * The constructors never leave this null, though it may be empty.
     */
    private List<TrxDetail> m_TrxDetail = new ArrayList<>();

    public Total() {
        super();
    }

    /**
     * Scalar fields are copied directly and each detail is rebuilt with the TrxDetail copy
     * constructor, so changing a detail in one Total does not reach the other.
     */
    public Total(final Total other) {
        super(other);
        this.m_Currency = other.m_Currency;
        this.m_Exponent = other.m_Exponent;
        this.m_Count = other.m_Count;
        this.m_AmountSum = other.m_AmountSum;
        this.m_AmountSumTip = other.m_AmountSumTip;
        this.m_AmountSumOther = other.m_AmountSumOther;
        for (TrxDetail item : other.m_TrxDetail)
            this.m_TrxDetail.add(new TrxDetail(item));
    }

    public Total(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "Currency"))
            this.m_Currency = xmlGetAttribute(node, "Currency");
        // An empty attribute gives 0 rather than null; any other text must parse as a decimal
        // long. For example, Exponent="2" gives 2, Exponent="" gives 0, and Exponent="x" makes
        // Long.parseLong throw NumberFormatException, which ends the constructor.
        if (xmlHasAttribute(node, "Exponent"))
            this.m_Exponent = (xmlGetAttribute(node, "Exponent").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Exponent")));
        if (xmlHasAttribute(node, "Count"))
            this.m_Count = (xmlGetAttribute(node, "Count").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Count")));
        if (xmlHasAttribute(node, "AmountSum"))
            this.m_AmountSum = (xmlGetAttribute(node, "AmountSum").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "AmountSum")));
        if (xmlHasAttribute(node, "AmountSumTip"))
            this.m_AmountSumTip = (xmlGetAttribute(node, "AmountSumTip").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "AmountSumTip")));
        if (xmlHasAttribute(node, "AmountSumOther"))
            this.m_AmountSumOther = (xmlGetAttribute(node, "AmountSumOther").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "AmountSumOther")));
        // Children are asked for by the name sixml:TrxDetail, and each one becomes its own
        // TrxDetail.
        for (XmlNode item : xmlGetChildren(node, "sixml:TrxDetail"))
            this.m_TrxDetail.add(new TrxDetail(item));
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

    public Long getCount() {
        return this.m_Count;
    }

    public void setCount(final Long value) {
        this.m_Count = value;
    }

    public Long getAmountSum() {
        return this.m_AmountSum;
    }

    public void setAmountSum(final Long value) {
        this.m_AmountSum = value;
    }

    public Long getAmountSumTip() {
        return this.m_AmountSumTip;
    }

    public void setAmountSumTip(final Long value) {
        this.m_AmountSumTip = value;
    }

    public Long getAmountSumOther() {
        return this.m_AmountSumOther;
    }

    public void setAmountSumOther(final Long value) {
        this.m_AmountSumOther = value;
    }

    /**
     * Returns the held list itself, not a copy, so details added or removed through it show up in
     * the next toXmlNode.
     */
    public List<TrxDetail> getTrxDetail() {
        return this.m_TrxDetail;
    }

    @Override
    public XmlNode toXmlNode() {
        // Attributes are written only for non-null fields, and a Long is written with toString, so
        // an AmountSum of 1250 becomes the text "1250".
        final XmlNode node = new XmlNode("sixml:Total");
        if (this.m_Currency != null)
            xmlSetAttribute(node, "Currency", this.m_Currency);
        if (this.m_Exponent != null)
            xmlSetAttribute(node, "Exponent", this.m_Exponent.toString());
        if (this.m_Count != null)
            xmlSetAttribute(node, "Count", this.m_Count.toString());
        if (this.m_AmountSum != null)
            xmlSetAttribute(node, "AmountSum", this.m_AmountSum.toString());
        if (this.m_AmountSumTip != null)
            xmlSetAttribute(node, "AmountSumTip", this.m_AmountSumTip.toString());
        if (this.m_AmountSumOther != null)
            xmlSetAttribute(node, "AmountSumOther", this.m_AmountSumOther.toString());
        for (TrxDetail item : this.m_TrxDetail)
            xmlAddChild(node, "sixml:TrxDetail", item);
        return node;
    }
}
