/*
 * Maps a sixml:ProtocolOptionList element to a list of ProtocolOption objects. Reading makes one
 * object per sixml:ProtocolOption child, and writing makes one child per item, in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:ProtocolOptionList element.
 */
public class ProtocolOptionList extends SixmlContainer {

    private List<ProtocolOption> m_ProtocolOption = new ArrayList<>();

    public ProtocolOptionList() {
        super();
    }

    public ProtocolOptionList(final ProtocolOptionList other) {
        super(other);
        // Copies deeply: each option goes through the ProtocolOption copy constructor, so edits to
        // one list's items leave the other's alone.
        for (ProtocolOption item : other.m_ProtocolOption)
            this.m_ProtocolOption.add(new ProtocolOption(item));
    }

    public ProtocolOptionList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:ProtocolOption"))
            this.m_ProtocolOption.add(new ProtocolOption(item));
    }

    /**
     * Returns the live list for callers to fill.
     */
    public List<ProtocolOption> getProtocolOption() {
        return this.m_ProtocolOption;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:ProtocolOptionList");
        for (ProtocolOption item : this.m_ProtocolOption)
            xmlAddChild(node, "sixml:ProtocolOption", item);
        return node;
    }
}
