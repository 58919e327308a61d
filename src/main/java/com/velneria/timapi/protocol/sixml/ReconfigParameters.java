/*
 * Maps a sixml:ReconfigParameters element to a ReconfigMode attribute and an AcqId child element.
 * Unlike the attribute-only classes, AcqId is read from and written to a child's text content.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:ReconfigParameters element.
 */
public class ReconfigParameters extends SixmlContainer {

    private String m_ReconfigMode = null;

    /**
     * Null means no sixml:AcqId child is written.
     */
    private Long m_AcqId = null;

    public ReconfigParameters() {
        super();
    }

    public ReconfigParameters(final ReconfigParameters other) {
        super(other);
        this.m_ReconfigMode = other.m_ReconfigMode;
        this.m_AcqId = other.m_AcqId;
    }

    public ReconfigParameters(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "ReconfigMode"))
            this.m_ReconfigMode = xmlGetAttribute(node, "ReconfigMode");
        // An AcqId child with empty text yields 0, so an empty sixml:AcqId is written back as "0".
        // Non-numeric text makes Long.parseLong throw NumberFormatException.
        if (xmlHasChild(node, "sixml:AcqId"))
            this.m_AcqId = (xmlGetChild(node, "sixml:AcqId").getTextContent().isEmpty() ? 0L : Long.parseLong(xmlGetChild(node, "sixml:AcqId").getTextContent()));
    }

    public String getReconfigMode() {
        return this.m_ReconfigMode;
    }

    public void setReconfigMode(final String value) {
        this.m_ReconfigMode = value;
    }

    public Long getAcqId() {
        return this.m_AcqId;
    }

    public void setAcqId(final Long value) {
        this.m_AcqId = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:ReconfigParameters");
        if (this.m_ReconfigMode != null)
            xmlSetAttribute(node, "ReconfigMode", this.m_ReconfigMode);
        // Passed to xmlAddChild as its decimal string, for example 5L as "5", mirroring how the
        // constructor reads the child's text.
        if (this.m_AcqId != null)
            xmlAddChild(node, "sixml:AcqId", this.m_AcqId.toString());
        return node;
    }
}
