/*
 * Keeps the text of each sixml:WatermarkItem child of a sixml:WatermarkItemList element as a plain
 * string list, in order. toXmlNode writes one child back per string.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:WatermarkItemList element.
 */
public class WatermarkItemList extends SixmlContainer {

    private List<String> m_WatermarkItem = new ArrayList<>();

    public WatermarkItemList() {
        super();
    }

    public WatermarkItemList(final WatermarkItemList other) {
        super(other);
        // Strings are immutable, so copying the references is enough for an independent list.
        this.m_WatermarkItem.addAll(other.m_WatermarkItem);
    }

    public WatermarkItemList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:WatermarkItem"))
            this.m_WatermarkItem.add(item.getTextContent());
    }

    /**
     * Returns the live list; changes made through it appear in the next toXmlNode.
     */
    public List<String> getWatermarkItem() {
        return this.m_WatermarkItem;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:WatermarkItemList");
        for (String item : this.m_WatermarkItem)
            xmlAddChild(node, "sixml:WatermarkItem", item);
        return node;
    }
}
