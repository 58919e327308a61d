/*
 * Maps a sixml:ReceiptItem element to its text content plus two optional attributes,
 * ReceiptItemType and Recipient. Reading and writing follow the same rule, so an attribute is
 * present in the output exactly when its field is non-null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:ReceiptItem element.
 */
public class ReceiptItem extends SixmlContainer {

    /**
     * This is the only field with a non-null default, so a fresh item has empty text but no
     * attributes.
     */
    private String m_value = "";

    private String m_ReceiptItemType = null;

    private String m_Recipient = null;

    public ReceiptItem() {
        super();
    }

    /**
     * All three fields are immutable Strings, so this copy is independent of other.
     */
    public ReceiptItem(final ReceiptItem other) {
        super(other);
        this.m_value = other.m_value;
        this.m_ReceiptItemType = other.m_ReceiptItemType;
        this.m_Recipient = other.m_Recipient;
    }

    public ReceiptItem(final XmlNode node) {
        super();
        this.m_value = node.getTextContent();
        // Each attribute is read independently; either, both or neither may be present.
        if (xmlHasAttribute(node, "ReceiptItemType"))
            this.m_ReceiptItemType = xmlGetAttribute(node, "ReceiptItemType");
        if (xmlHasAttribute(node, "Recipient"))
            this.m_Recipient = xmlGetAttribute(node, "Recipient");
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public String getReceiptItemType() {
        return this.m_ReceiptItemType;
    }

    public void setReceiptItemType(final String value) {
        this.m_ReceiptItemType = value;
    }

    public String getRecipient() {
        return this.m_Recipient;
    }

    public void setRecipient(final String value) {
        this.m_Recipient = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:ReceiptItem");
        // Null text becomes an empty string, so the element's text is set on every write.
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_ReceiptItemType != null)
            xmlSetAttribute(node, "ReceiptItemType", this.m_ReceiptItemType);
        if (this.m_Recipient != null)
            xmlSetAttribute(node, "Recipient", this.m_Recipient);
        return node;
    }
}
