/*
 * Maps a sixml:ReceiptItems element to an optional ReceiptType attribute and an ordered list of
 * ReceiptItem children. The node constructor reads the attribute and then each sixml:ReceiptItem
 * child. toXmlNode writes the attribute first, then the items in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:ReceiptItems element.
 */
public class ReceiptItems extends SixmlContainer {

    private String m_ReceiptType = null;

    private List<ReceiptItem> m_ReceiptItem = new ArrayList<>();

    public ReceiptItems() {
        super();
    }

    public ReceiptItems(final ReceiptItems other) {
        super(other);
        this.m_ReceiptType = other.m_ReceiptType;
        // Items are deep-copied through ReceiptItem's copy constructor; the type string is
        // immutable and shared.
        for (ReceiptItem item : other.m_ReceiptItem)
            this.m_ReceiptItem.add(new ReceiptItem(item));
    }

    public ReceiptItems(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "ReceiptType"))
            this.m_ReceiptType = xmlGetAttribute(node, "ReceiptType");
        for (XmlNode item : xmlGetChildren(node, "sixml:ReceiptItem"))
            this.m_ReceiptItem.add(new ReceiptItem(item));
    }

    public String getReceiptType() {
        return this.m_ReceiptType;
    }

    public void setReceiptType(final String value) {
        this.m_ReceiptType = value;
    }

    /**
     * Returns the live list. There is no setter, so items are changed through this list.
     */
    public List<ReceiptItem> getReceiptItem() {
        return this.m_ReceiptItem;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:ReceiptItems");
        if (this.m_ReceiptType != null)
            xmlSetAttribute(node, "ReceiptType", this.m_ReceiptType);
        for (ReceiptItem item : this.m_ReceiptItem)
            xmlAddChild(node, "sixml:ReceiptItem", item);
        return node;
    }
}
