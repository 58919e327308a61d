/*
 * Holds the text and the optional VasInfoType attribute of a sixml:VasInformation element, which
 * is one entry of VasInformationList. The text is kept as a string without parsing.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:VasInformation element.
 */
public class VasInformation extends SixmlContainer {

    /**
     * Defaults to the empty string; the XmlNode constructor replaces it with the node's text as
     * returned.
     */
    private String m_value = "";

    private String m_VasInfoType = null;

    public VasInformation() {
        super();
    }

    public VasInformation(final VasInformation other) {
        super(other);
        this.m_value = other.m_value;
        this.m_VasInfoType = other.m_VasInfoType;
    }

    public VasInformation(final XmlNode node) {
        super();
        this.m_value = node.getTextContent();
        if (xmlHasAttribute(node, "VasInfoType"))
            this.m_VasInfoType = xmlGetAttribute(node, "VasInfoType");
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public String getVasInfoType() {
        return this.m_VasInfoType;
    }

    public void setVasInfoType(final String value) {
        this.m_VasInfoType = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:VasInformation");
        // A null value set by a caller is written as empty text instead of causing a failure.
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_VasInfoType != null)
            xmlSetAttribute(node, "VasInfoType", this.m_VasInfoType);
        return node;
    }
}
