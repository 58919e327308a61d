/*
 * Maps a sixml:PlaceholderItem element to its text content plus an optional PlaceholderNumber
 * attribute, in both directions; the copy constructor copies both fields.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:PlaceholderItem element.
 */
public class PlaceholderItem extends SixmlContainer {

    private String m_value = "";

    /**
     * Null means the attribute is absent, and toXmlNode then leaves it out of the output.
     */
    private Long m_PlaceholderNumber = null;

    public PlaceholderItem() {
        super();
    }

    public PlaceholderItem(final PlaceholderItem other) {
        super(other);
        this.m_value = other.m_value;
        this.m_PlaceholderNumber = other.m_PlaceholderNumber;
    }

    public PlaceholderItem(final XmlNode node) {
        super();
        this.m_value = node.getTextContent();
        // An attribute that is present but empty becomes 0, so PlaceholderNumber="" is written
        // back as "0". Non-numeric text makes Long.parseLong throw NumberFormatException.
        if (xmlHasAttribute(node, "PlaceholderNumber"))
            this.m_PlaceholderNumber = (xmlGetAttribute(node, "PlaceholderNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "PlaceholderNumber")));
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public Long getPlaceholderNumber() {
        return this.m_PlaceholderNumber;
    }

    public void setPlaceholderNumber(final Long value) {
        this.m_PlaceholderNumber = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:PlaceholderItem");
        // A null value is written as empty text rather than dropped, so the element always gets
        // text content.
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_PlaceholderNumber != null)
            xmlSetAttribute(node, "PlaceholderNumber", this.m_PlaceholderNumber.toString());
        return node;
    }
}
