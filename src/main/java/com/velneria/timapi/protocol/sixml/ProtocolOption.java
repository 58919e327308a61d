/*
 * Maps a sixml:ProtocolOption element to its text content and an optional OptionType attribute.
 * The node constructor reads both, and toXmlNode writes them back.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:ProtocolOption element.
 */
public class ProtocolOption extends SixmlContainer {

    /**
     * Starts as empty text rather than null, so a default-built object writes an empty element.
     */
    private String m_value = "";

    private String m_OptionType = null;

    public ProtocolOption() {
        super();
    }

    public ProtocolOption(final ProtocolOption other) {
        super(other);
        this.m_value = other.m_value;
        this.m_OptionType = other.m_OptionType;
    }

    public ProtocolOption(final XmlNode node) {
        super();
        // Takes the text exactly as XmlNode returns it; no trimming or parsing happens here.
        this.m_value = node.getTextContent();
        if (xmlHasAttribute(node, "OptionType"))
            this.m_OptionType = xmlGetAttribute(node, "OptionType");
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public String getOptionType() {
        return this.m_OptionType;
    }

    public void setOptionType(final String value) {
        this.m_OptionType = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:ProtocolOption");
        // A value set to null is written as empty text, so setValue(null) and setValue("") produce
        // the same element.
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_OptionType != null)
            xmlSetAttribute(node, "OptionType", this.m_OptionType);
        return node;
    }
}
