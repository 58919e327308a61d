/*
 * Maps a sixml:PrintOptionList element to an ordered list of PrintOptions objects. There is one
 * object per sixml:PrintOptions child, read in document order and written back in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:PrintOptionList element.
 */
public class PrintOptionList extends SixmlContainer {

    private List<PrintOptions> m_PrintOptions = new ArrayList<>();

    public PrintOptionList() {
        super();
    }

    public PrintOptionList(final PrintOptionList other) {
        super(other);
        // Items are copied one by one through the PrintOptions copy constructor rather than
        // sharing references.
        for (PrintOptions item : other.m_PrintOptions)
            this.m_PrintOptions.add(new PrintOptions(item));
    }

    public PrintOptionList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:PrintOptions"))
            this.m_PrintOptions.add(new PrintOptions(item));
    }

    /**
     * Returns the live list, which toXmlNode reads directly.
     */
    public List<PrintOptions> getPrintOptions() {
        return this.m_PrintOptions;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:PrintOptionList");
        for (PrintOptions item : this.m_PrintOptions)
            xmlAddChild(node, "sixml:PrintOptions", item);
        return node;
    }
}
