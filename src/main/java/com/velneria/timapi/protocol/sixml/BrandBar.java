package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:BrandBar element.
 */
public class BrandBar extends SixmlContainer {

    private String m_value = "";

    public BrandBar() {
        super();
    }

    public BrandBar(final BrandBar other) {
        super(other);
        this.m_value = other.m_value;
    }

    public BrandBar(final XmlNode node) {
        super();
        this.m_value = node.getTextContent();
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:BrandBar");
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        return node;
    }
}
