/*
 * Reads and writes a sixml:AdditionalInfoList as an ordered list of AdditionalInfoItem entries,
 * one per child element.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:AdditionalInfoList element.
 */
public class AdditionalInfoList extends SixmlContainer {

    private List<AdditionalInfoItem> m_AdditionalInfoItem = new ArrayList<>();

    public AdditionalInfoList() {
        super();
    }

    public AdditionalInfoList(final AdditionalInfoList other) {
        super(other);
        // Each item is copied through its copy constructor, so the new list shares no item objects
        // with the source.
        for (AdditionalInfoItem item : other.m_AdditionalInfoItem)
            this.m_AdditionalInfoItem.add(new AdditionalInfoItem(item));
    }

    public AdditionalInfoList(final XmlNode node) {
        super();
        // Items keep the order in which xmlGetChildren returns them.
        for (XmlNode item : xmlGetChildren(node, "sixml:AdditionalInfoItem"))
            this.m_AdditionalInfoItem.add(new AdditionalInfoItem(item));
    }

    /**
     * Returns the live list; with no setter, items are added or removed through it.
     */
    public List<AdditionalInfoItem> getAdditionalInfoItem() {
        return this.m_AdditionalInfoItem;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:AdditionalInfoList");
        for (AdditionalInfoItem item : this.m_AdditionalInfoItem)
            xmlAddChild(node, "sixml:AdditionalInfoItem", item);
        return node;
    }
}
