/*
 * Maps a sixml:Setting element to its text content and an optional SettingType attribute, in both
 * directions.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:Setting element.
 */
public class Setting extends SixmlContainer {

    /**
     * Defaults to empty text, so a new Setting writes an element with empty text and no attribute.
     */
    private String m_value = "";

    private String m_SettingType = null;

    public Setting() {
        super();
    }

    public Setting(final Setting other) {
        super(other);
        this.m_value = other.m_value;
        this.m_SettingType = other.m_SettingType;
    }

    public Setting(final XmlNode node) {
        super();
        // The text is kept as a raw string, with no conversion.
        this.m_value = node.getTextContent();
        if (xmlHasAttribute(node, "SettingType"))
            this.m_SettingType = xmlGetAttribute(node, "SettingType");
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public String getSettingType() {
        return this.m_SettingType;
    }

    public void setSettingType(final String value) {
        this.m_SettingType = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:Setting");
        // Null is mapped to empty text here, so the written element is the same whether the value
        // was cleared or left empty.
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_SettingType != null)
            xmlSetAttribute(node, "SettingType", this.m_SettingType);
        return node;
    }
}
