/*
 * Reads and writes a sixml:AdditionalErrorInfoList as an ordered list of AdditionalErrorInfo
 * entries, one per child element, and writes them back in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:AdditionalErrorInfoList element.
 */
public class AdditionalErrorInfoList extends SixmlContainer {

    private List<AdditionalErrorInfo> m_AdditionalErrorInfo = new ArrayList<>();

    public AdditionalErrorInfoList() {
        super();
    }

    /**
     * Each entry goes through its own copy constructor, so edits to the new list's entries do not
     * reach the source list.
     */
    public AdditionalErrorInfoList(final AdditionalErrorInfoList other) {
        super(other);
        for (AdditionalErrorInfo item : other.m_AdditionalErrorInfo)
            this.m_AdditionalErrorInfo.add(new AdditionalErrorInfo(item));
    }

    public AdditionalErrorInfoList(final XmlNode node) {
        super();
        // Entries keep the order in which xmlGetChildren returns the children named
        // sixml:AdditionalErrorInfo.
        for (XmlNode item : xmlGetChildren(node, "sixml:AdditionalErrorInfo"))
            this.m_AdditionalErrorInfo.add(new AdditionalErrorInfo(item));
    }

    /**
     * Returns the live list, not a copy; with no setter, callers add or remove entries through
     * this list.
     */
    public List<AdditionalErrorInfo> getAdditionalErrorInfo() {
        return this.m_AdditionalErrorInfo;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:AdditionalErrorInfoList");
        for (AdditionalErrorInfo item : this.m_AdditionalErrorInfo)
            xmlAddChild(node, "sixml:AdditionalErrorInfo", item);
        return node;
    }
}
