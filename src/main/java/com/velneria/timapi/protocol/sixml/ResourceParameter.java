/*
 * Maps a sixml:ResourceParameter element to its text content and an optional ResourceParameterType
 * attribute, reading both from a node and writing both back.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:ResourceParameter element.
 */
public class ResourceParameter extends SixmlContainer {

    private String m_value = "";

    /**
     * Null stands for an absent attribute and keeps it out of the output.
     */
    private String m_ResourceParameterType = null;

    public ResourceParameter() {
        super();
    }

    public ResourceParameter(final ResourceParameter other) {
        super(other);
        this.m_value = other.m_value;
        this.m_ResourceParameterType = other.m_ResourceParameterType;
    }

    public ResourceParameter(final XmlNode node) {
        super();
        // The text is stored as given. The attribute is taken only when present, so a missing one
        // leaves the field null.
        this.m_value = node.getTextContent();
        if (xmlHasAttribute(node, "ResourceParameterType"))
            this.m_ResourceParameterType = xmlGetAttribute(node, "ResourceParameterType");
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public String getResourceParameterType() {
        return this.m_ResourceParameterType;
    }

    public void setResourceParameterType(final String value) {
        this.m_ResourceParameterType = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:ResourceParameter");
        // Null text is written as empty, so a value cleared with setValue(null) still yields the
        // element, with empty text.
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_ResourceParameterType != null)
            xmlSetAttribute(node, "ResourceParameterType", this.m_ResourceParameterType);
        return node;
    }
}
