/*
 * Maps a sixml:PpInfo element whose data lives entirely in five optional attributes: three strings
 * and two Long counters. The node constructor fills only the fields whose attribute is present,
 * and toXmlNode writes only the non-null ones. An attribute therefore survives a round trip
 * exactly when it was present, although numeric text is normalised on the way.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:PpInfo element.
 */
public class PpInfo extends SixmlContainer {

    /**
     * Every field here uses null for an absent attribute; none has a default value.
     */
    private String m_PaymentProtocol = null;

    private Long m_PpEp2TransSeqCntOrig = null;

    private Long m_PpEp2TransSeqCnt = null;

    private String m_PpEp2AuthReslt = null;

    private String m_PpEp2AuthRespC = null;

    public PpInfo() {
        super();
    }

    /**
     * All fields are immutable String or Long values, so copying the references gives a fully
     * independent copy.
     */
    public PpInfo(final PpInfo other) {
        super(other);
        this.m_PaymentProtocol = other.m_PaymentProtocol;
        this.m_PpEp2TransSeqCntOrig = other.m_PpEp2TransSeqCntOrig;
        this.m_PpEp2TransSeqCnt = other.m_PpEp2TransSeqCnt;
        this.m_PpEp2AuthReslt = other.m_PpEp2AuthReslt;
        this.m_PpEp2AuthRespC = other.m_PpEp2AuthRespC;
    }

    public PpInfo(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "PaymentProtocol"))
            this.m_PaymentProtocol = xmlGetAttribute(node, "PaymentProtocol");
        // Empty attribute text becomes 0 rather than null, so PpEp2TransSeqCntOrig="" is read as 0
        // and written back as "0". Text like "12a" makes Long.parseLong throw
        // NumberFormatException, and the object is not built.
        if (xmlHasAttribute(node, "PpEp2TransSeqCntOrig"))
            this.m_PpEp2TransSeqCntOrig = (xmlGetAttribute(node, "PpEp2TransSeqCntOrig").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "PpEp2TransSeqCntOrig")));
        // Same empty-to-0 rule as above; for example PpEp2TransSeqCnt="42" is stored as 42L.
        if (xmlHasAttribute(node, "PpEp2TransSeqCnt"))
            this.m_PpEp2TransSeqCnt = (xmlGetAttribute(node, "PpEp2TransSeqCnt").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "PpEp2TransSeqCnt")));
        if (xmlHasAttribute(node, "PpEp2AuthReslt"))
            this.m_PpEp2AuthReslt = xmlGetAttribute(node, "PpEp2AuthReslt");
        if (xmlHasAttribute(node, "PpEp2AuthRespC"))
            this.m_PpEp2AuthRespC = xmlGetAttribute(node, "PpEp2AuthRespC");
    }

    public String getPaymentProtocol() {
        return this.m_PaymentProtocol;
    }

    public void setPaymentProtocol(final String value) {
        this.m_PaymentProtocol = value;
    }

    public Long getPpEp2TransSeqCntOrig() {
        return this.m_PpEp2TransSeqCntOrig;
    }

    public void setPpEp2TransSeqCntOrig(final Long value) {
        this.m_PpEp2TransSeqCntOrig = value;
    }

    public Long getPpEp2TransSeqCnt() {
        return this.m_PpEp2TransSeqCnt;
    }

    /**
     * Passing null removes the attribute from the next toXmlNode output.
     */
    public void setPpEp2TransSeqCnt(final Long value) {
        this.m_PpEp2TransSeqCnt = value;
    }

    public String getPpEp2AuthReslt() {
        return this.m_PpEp2AuthReslt;
    }

    public void setPpEp2AuthReslt(final String value) {
        this.m_PpEp2AuthReslt = value;
    }

    public String getPpEp2AuthRespC() {
        return this.m_PpEp2AuthRespC;
    }

    public void setPpEp2AuthRespC(final String value) {
        this.m_PpEp2AuthRespC = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:PpInfo");
        if (this.m_PaymentProtocol != null)
            xmlSetAttribute(node, "PaymentProtocol", this.m_PaymentProtocol);
        // Long values are written with toString, so 7L becomes "7" with no padding, and a value
        // read from "007" comes back as "7".
        if (this.m_PpEp2TransSeqCntOrig != null)
            xmlSetAttribute(node, "PpEp2TransSeqCntOrig", this.m_PpEp2TransSeqCntOrig.toString());
        if (this.m_PpEp2TransSeqCnt != null)
            xmlSetAttribute(node, "PpEp2TransSeqCnt", this.m_PpEp2TransSeqCnt.toString());
        if (this.m_PpEp2AuthReslt != null)
            xmlSetAttribute(node, "PpEp2AuthReslt", this.m_PpEp2AuthReslt);
        if (this.m_PpEp2AuthRespC != null)
            xmlSetAttribute(node, "PpEp2AuthRespC", this.m_PpEp2AuthRespC);
        return node;
    }
}
