/*
 * Maps a sixml:BrandBar element to its text value and an optional BrandMode attribute. The XmlNode
 * constructor reads both, toXmlNode writes them back, and the copy constructor duplicates them.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:BrandBar element.
 */
public class BrandBar extends SixmlContainer {

    /**
     * Element text. It starts empty, and toXmlNode writes a null set through setValue as an empty
     * string.
     */
    private String m_value = "";

    /**
     * Null means the attribute was absent, and toXmlNode then omits it. An empty string is kept
     * and still passed to xmlSetAttribute.
     */
    private String m_BrandMode = null;

    public BrandBar() {
        super();
    }

    public BrandBar(final BrandBar other) {
        super(other);
        this.m_value = other.m_value;
        this.m_BrandMode = other.m_BrandMode;
    }

    public BrandBar(final XmlNode node) {
        super();
        this.m_value = node.getTextContent();
        if (xmlHasAttribute(node, "BrandMode"))
            this.m_BrandMode = xmlGetAttribute(node, "BrandMode");
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public String getBrandMode() {
        return this.m_BrandMode;
    }

    public void setBrandMode(final String value) {
        this.m_BrandMode = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:BrandBar");
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_BrandMode != null)
            xmlSetAttribute(node, "BrandMode", this.m_BrandMode);
        return node;
    }
}
