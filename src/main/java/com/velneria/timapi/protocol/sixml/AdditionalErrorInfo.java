/*
 * Wraps one sixml:AdditionalErrorInfo element: its text content plus an optional
 * AdditionalErrorInfoType attribute, read from an XmlNode and written back by toXmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:AdditionalErrorInfo element.
 */
public class AdditionalErrorInfo extends SixmlContainer {

    /**
     * Starts as empty text rather than null, so a default-built instance writes an empty element.
     */
    private String m_value = "";

    /**
     * Null means the attribute is absent, and toXmlNode then leaves it out.
     */
    private String m_AdditionalErrorInfoType = null;

    public AdditionalErrorInfo() {
        super();
    }

    public AdditionalErrorInfo(final AdditionalErrorInfo other) {
        super(other);
        this.m_value = other.m_value;
        this.m_AdditionalErrorInfoType = other.m_AdditionalErrorInfoType;
    }

    public AdditionalErrorInfo(final XmlNode node) {
        super();
        // The text is stored as received, without trimming or parsing.
        this.m_value = node.getTextContent();
        if (xmlHasAttribute(node, "AdditionalErrorInfoType"))
            this.m_AdditionalErrorInfoType = xmlGetAttribute(node, "AdditionalErrorInfoType");
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public String getAdditionalErrorInfoType() {
        return this.m_AdditionalErrorInfoType;
    }

    public void setAdditionalErrorInfoType(final String value) {
        this.m_AdditionalErrorInfoType = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:AdditionalErrorInfo");
        // A null value set through setValue is written as empty text, so the element always
        // carries text content.
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_AdditionalErrorInfoType != null)
            xmlSetAttribute(node, "AdditionalErrorInfoType", this.m_AdditionalErrorInfoType);
        return node;
    }
}
