package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:PpInfo element.
 */
public class PpInfo extends SixmlContainer {

    private String m_PpId = null;

    private String m_PpName = null;

    public PpInfo() {
        super();
    }

    public PpInfo(final PpInfo other) {
        super(other);
        this.m_PpId = other.m_PpId;
        this.m_PpName = other.m_PpName;
    }

    public PpInfo(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "PpId"))
            this.m_PpId = xmlGetAttribute(node, "PpId");
        if (xmlHasAttribute(node, "PpName"))
            this.m_PpName = xmlGetAttribute(node, "PpName");
    }

    public String getPpId() {
        return this.m_PpId;
    }

    public void setPpId(final String value) {
        this.m_PpId = value;
    }

    public String getPpName() {
        return this.m_PpName;
    }

    public void setPpName(final String value) {
        this.m_PpName = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:PpInfo");
        if (this.m_PpId != null)
            xmlSetAttribute(node, "PpId", this.m_PpId);
        if (this.m_PpName != null)
            xmlSetAttribute(node, "PpName", this.m_PpName);
        return node;
    }
}
