package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:TrxDetail element.
 */
public class TrxDetail extends SixmlContainer {

    private String m_TransactionType = null;

    private Long m_Count = null;

    private Long m_Amount = null;

    public TrxDetail() {
        super();
    }

    public TrxDetail(final TrxDetail other) {
        super(other);
        this.m_TransactionType = other.m_TransactionType;
        this.m_Count = other.m_Count;
        this.m_Amount = other.m_Amount;
    }

    public TrxDetail(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "TransactionType"))
            this.m_TransactionType = xmlGetAttribute(node, "TransactionType");
        if (xmlHasAttribute(node, "Count"))
            this.m_Count = (xmlGetAttribute(node, "Count").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Count")));
        if (xmlHasAttribute(node, "Amount"))
            this.m_Amount = (xmlGetAttribute(node, "Amount").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Amount")));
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

    public Long getAmount() {
        return this.m_Amount;
    }

    public void setAmount(final Long value) {
        this.m_Amount = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:TrxDetail");
        if (this.m_TransactionType != null)
            xmlSetAttribute(node, "TransactionType", this.m_TransactionType);
        if (this.m_Count != null)
            xmlSetAttribute(node, "Count", this.m_Count.toString());
        if (this.m_Amount != null)
            xmlSetAttribute(node, "Amount", this.m_Amount.toString());
        return node;
    }
}
