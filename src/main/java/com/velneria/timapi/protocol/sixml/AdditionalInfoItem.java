/*
 * Wraps one sixml:AdditionalInfoItem element: free text plus an optional numeric ItemTextcode
 * attribute, parsed from and written back to an XmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:AdditionalInfoItem element.
 */
public class AdditionalInfoItem extends SixmlContainer {

    private String m_value = "";

    /**
     * Null means no ItemTextcode attribute was read or set, and toXmlNode then omits it.
     */
    private Long m_ItemTextcode = null;

    public AdditionalInfoItem() {
        super();
    }

    public AdditionalInfoItem(final AdditionalInfoItem other) {
        super(other);
        this.m_value = other.m_value;
        this.m_ItemTextcode = other.m_ItemTextcode;
    }

    public AdditionalInfoItem(final XmlNode node) {
        super();
        // The text is stored as received.
        this.m_value = node.getTextContent();
        // An attribute that is present but empty becomes 0, so ItemTextcode="" is written back as
        // ItemTextcode="0"; a value that is not a decimal long makes Long.parseLong throw
        // NumberFormatException.
        if (xmlHasAttribute(node, "ItemTextcode"))
            this.m_ItemTextcode = (xmlGetAttribute(node, "ItemTextcode").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ItemTextcode")));
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public Long getItemTextcode() {
        return this.m_ItemTextcode;
    }

    public void setItemTextcode(final Long value) {
        this.m_ItemTextcode = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:AdditionalInfoItem");
        // A null value is written as empty text.
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_ItemTextcode != null)
            xmlSetAttribute(node, "ItemTextcode", this.m_ItemTextcode.toString());
        return node;
    }
}
