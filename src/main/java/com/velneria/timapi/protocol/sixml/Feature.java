/*
 * Maps a sixml:Feature element to its text and an optional FeatureType attribute. The XmlNode
 * constructor reads both, toXmlNode writes them back, and the copy constructor copies both.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:Feature element.
 */
public class Feature extends SixmlContainer {

    /**
     * Element text. It starts empty, and a null from setValue is emitted as an empty string.
     */
    private String m_value = "";

    /**
     * Null means the attribute was absent, and toXmlNode then leaves it out.
     */
    private String m_FeatureType = null;

    public Feature() {
        super();
    }

    public Feature(final Feature other) {
        super(other);
        this.m_value = other.m_value;
        this.m_FeatureType = other.m_FeatureType;
    }

    public Feature(final XmlNode node) {
        super();
        this.m_value = node.getTextContent();
        if (xmlHasAttribute(node, "FeatureType"))
            this.m_FeatureType = xmlGetAttribute(node, "FeatureType");
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public String getFeatureType() {
        return this.m_FeatureType;
    }

    public void setFeatureType(final String value) {
        this.m_FeatureType = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:Feature");
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_FeatureType != null)
            xmlSetAttribute(node, "FeatureType", this.m_FeatureType);
        return node;
    }
}
