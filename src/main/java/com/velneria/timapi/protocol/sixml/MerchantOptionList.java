/*
 * Holds an ordered list of MerchantOption objects, built from the node's sixml:MerchantOption
 * children and serialized as children in the same order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:MerchantOptionList element.
 */
public class MerchantOptionList extends SixmlContainer {

    /**
     * The getter returns this same list, so options are added or removed by editing it. It starts
     * empty and is never replaced.
     */
    private List<MerchantOption> m_MerchantOption = new ArrayList<>();

    public MerchantOptionList() {
        super();
    }

    public MerchantOptionList(final MerchantOptionList other) {
        super(other);
        // Each option is copied through MerchantOption's copy constructor, so the two lists share
        // no option objects.
        for (MerchantOption item : other.m_MerchantOption)
            this.m_MerchantOption.add(new MerchantOption(item));
    }

    public MerchantOptionList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:MerchantOption"))
            this.m_MerchantOption.add(new MerchantOption(item));
    }

    public List<MerchantOption> getMerchantOption() {
        return this.m_MerchantOption;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:MerchantOptionList");
        for (MerchantOption item : this.m_MerchantOption)
            xmlAddChild(node, "sixml:MerchantOption", item);
        return node;
    }
}
