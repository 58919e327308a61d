/*
 * Maps a sixml:TrxDetail element, the child that Total reads and writes, to nullable fields and
 * back. The XmlNode constructor parses nine optional attributes: the flag as a boolean, text
 * attributes as given and the rest as longs. toXmlNode emits only the fields that are non-null, so
 * a parsed element writes back the same set of attributes. Total uses the copy constructor to copy
 * its detail list.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:TrxDetail element.
 */
public class TrxDetail extends SixmlContainer {

    /**
     * Null means the DccFlag attribute was absent; otherwise the field holds Boolean.TRUE or
     * Boolean.FALSE.
     */
    private Boolean m_DccFlag = null;

    private String m_TransactionType = null;

    private Long m_Count = null;

    private Long m_AmountSum = null;

    private Long m_AmountSumTip = null;

    private Long m_AmountSumOther = null;

    private String m_Aid = null;

    private Long m_Markup = null;

    private Long m_MarkupExponent = null;

    public TrxDetail() {
        super();
    }

    /**
     * All fields hold immutable values (Boolean, String, Long), so copying the references gives an
     * independent copy.
     */
    public TrxDetail(final TrxDetail other) {
        super(other);
        this.m_DccFlag = other.m_DccFlag;
        this.m_TransactionType = other.m_TransactionType;
        this.m_Count = other.m_Count;
        this.m_AmountSum = other.m_AmountSum;
        this.m_AmountSumTip = other.m_AmountSumTip;
        this.m_AmountSumOther = other.m_AmountSumOther;
        this.m_Aid = other.m_Aid;
        this.m_Markup = other.m_Markup;
        this.m_MarkupExponent = other.m_MarkupExponent;
    }

    public TrxDetail(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "DccFlag"))
            this.m_DccFlag = Boolean.parseBoolean(xmlGetAttribute(node, "DccFlag"));
        if (xmlHasAttribute(node, "TransactionType"))
            this.m_TransactionType = xmlGetAttribute(node, "TransactionType");
        if (xmlHasAttribute(node, "Count"))
            this.m_Count = (xmlGetAttribute(node, "Count").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Count")));
        if (xmlHasAttribute(node, "AmountSum"))
            this.m_AmountSum = (xmlGetAttribute(node, "AmountSum").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "AmountSum")));
        if (xmlHasAttribute(node, "AmountSumTip"))
            this.m_AmountSumTip = (xmlGetAttribute(node, "AmountSumTip").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "AmountSumTip")));
        if (xmlHasAttribute(node, "AmountSumOther"))
            this.m_AmountSumOther = (xmlGetAttribute(node, "AmountSumOther").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "AmountSumOther")));
        if (xmlHasAttribute(node, "Aid"))
            this.m_Aid = xmlGetAttribute(node, "Aid");
        // Markup and MarkupExponent are read as two separate longs; no scaling between them is
        // applied here.
        if (xmlHasAttribute(node, "Markup"))
            this.m_Markup = (xmlGetAttribute(node, "Markup").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Markup")));
        if (xmlHasAttribute(node, "MarkupExponent"))
            this.m_MarkupExponent = (xmlGetAttribute(node, "MarkupExponent").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "MarkupExponent")));
    }

    public Boolean getDccFlag() {
        return this.m_DccFlag;
    }

    public void setDccFlag(final Boolean value) {
        this.m_DccFlag = value;
    }

    public String getTransactionType() {
        return this.m_TransactionType;
    }

    public void setTransactionType(final String value) {
        this.m_TransactionType = value;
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

    public String getAid() {
        return this.m_Aid;
    }

    public void setAid(final String value) {
        this.m_Aid = value;
    }

    public Long getMarkup() {
        return this.m_Markup;
    }

    public void setMarkup(final Long value) {
        this.m_Markup = value;
    }

    public Long getMarkupExponent() {
        return this.m_MarkupExponent;
    }

    public void setMarkupExponent(final Long value) {
        this.m_MarkupExponent = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:TrxDetail");
        // Boolean.toString writes true or false in lower case, so a received DccFlag="TRUE" is
        // written back as true.
        if (this.m_DccFlag != null)
            xmlSetAttribute(node, "DccFlag", this.m_DccFlag.toString());
        if (this.m_TransactionType != null)
            xmlSetAttribute(node, "TransactionType", this.m_TransactionType);
        if (this.m_Count != null)
            xmlSetAttribute(node, "Count", this.m_Count.toString());
        if (this.m_AmountSum != null)
            xmlSetAttribute(node, "AmountSum", this.m_AmountSum.toString());
        if (this.m_AmountSumTip != null)
            xmlSetAttribute(node, "AmountSumTip", this.m_AmountSumTip.toString());
        if (this.m_AmountSumOther != null)
            xmlSetAttribute(node, "AmountSumOther", this.m_AmountSumOther.toString());
        if (this.m_Aid != null)
            xmlSetAttribute(node, "Aid", this.m_Aid);
        if (this.m_Markup != null)
            xmlSetAttribute(node, "Markup", this.m_Markup.toString());
        if (this.m_MarkupExponent != null)
            xmlSetAttribute(node, "MarkupExponent", this.m_MarkupExponent.toString());
        return node;
    }
}
