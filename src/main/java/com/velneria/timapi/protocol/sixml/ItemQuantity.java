/*
 * Maps a sixml:ItemQuantity element to a Long text value plus optional Exponent and
 * ItemQuantityType attributes, parsed by the XmlNode constructor and written back by toXmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:ItemQuantity element.
 */
public class ItemQuantity extends SixmlContainer {

    /**
     * Defaults to 0. A null set here is written as empty text, which reads back as 0 rather than
     * null.
     */
    private Long m_value = 0L;

    /**
     * Null means the attribute is absent and toXmlNode leaves it out, while an empty attribute
     * reads as 0 and is then written back.
     */
    private Long m_Exponent = null;

    private String m_ItemQuantityType = null;

    public ItemQuantity() {
        super();
    }

    public ItemQuantity(final ItemQuantity other) {
        super(other);
        this.m_value = other.m_value;
        this.m_Exponent = other.m_Exponent;
        this.m_ItemQuantityType = other.m_ItemQuantityType;
    }

    public ItemQuantity(final XmlNode node) {
        super();
        // Empty text gives 0. Any other text must parse as a decimal long, so text such as "1.5"
        // throws NumberFormatException and construction stops.
        this.m_value = (node.getTextContent().isEmpty() ? 0L : Long.parseLong(node.getTextContent()));
        if (xmlHasAttribute(node, "Exponent"))
            this.m_Exponent = (xmlGetAttribute(node, "Exponent").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Exponent")));
        if (xmlHasAttribute(node, "ItemQuantityType"))
            this.m_ItemQuantityType = xmlGetAttribute(node, "ItemQuantityType");
    }

    public Long getValue() {
        return this.m_value;
    }

    public void setValue(final Long value) {
        this.m_value = value;
    }

    public Long getExponent() {
        return this.m_Exponent;
    }

    public void setExponent(final Long value) {
        this.m_Exponent = value;
    }

    public String getItemQuantityType() {
        return this.m_ItemQuantityType;
    }

    public void setItemQuantityType(final String value) {
        this.m_ItemQuantityType = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:ItemQuantity");
        // Value and Exponent are kept apart: value 250 with exponent 2 gives text 250 and
        // Exponent="2", not a combined number.
        node.setTextContent(this.m_value == null ? "" : this.m_value.toString());
        if (this.m_Exponent != null)
            xmlSetAttribute(node, "Exponent", this.m_Exponent.toString());
        if (this.m_ItemQuantityType != null)
            xmlSetAttribute(node, "ItemQuantityType", this.m_ItemQuantityType);
        return node;
    }
}
