/*
 * Maps a sixml:PlaceholderItemList element to an ordered list of PlaceholderItem objects. The node
 * constructor reads each sixml:PlaceholderItem child in turn, and toXmlNode writes the items back
 * in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:PlaceholderItemList element.
 */
public class PlaceholderItemList extends SixmlContainer {

    private List<PlaceholderItem> m_PlaceholderItem = new ArrayList<>();

    public PlaceholderItemList() {
        super();
    }

    public PlaceholderItemList(final PlaceholderItemList other) {
        super(other);
        // Each item goes through its own copy constructor, so the two lists can be changed
        // independently.
        for (PlaceholderItem item : other.m_PlaceholderItem)
            this.m_PlaceholderItem.add(new PlaceholderItem(item));
    }

    public PlaceholderItemList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:PlaceholderItem"))
            this.m_PlaceholderItem.add(new PlaceholderItem(item));
    }

    /**
     * Returns the live list; items added or removed here show up in the next toXmlNode.
     */
    public List<PlaceholderItem> getPlaceholderItem() {
        return this.m_PlaceholderItem;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:PlaceholderItemList");
        for (PlaceholderItem item : this.m_PlaceholderItem)
            xmlAddChild(node, "sixml:PlaceholderItem", item);
        return node;
    }
}
