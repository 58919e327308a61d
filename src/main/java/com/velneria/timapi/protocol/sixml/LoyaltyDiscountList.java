/*
 * Holds an ordered list of LoyaltyDiscount objects, filled from the node's sixml:LoyaltyDiscount
 * children and serialized back as children in the same order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:LoyaltyDiscountList element.
 */
public class LoyaltyDiscountList extends SixmlContainer {

    /**
     * The getter returns this same list, so edits to it change what toXmlNode writes. It starts
     * empty and is never replaced.
     */
    private List<LoyaltyDiscount> m_LoyaltyDiscount = new ArrayList<>();

    public LoyaltyDiscountList() {
        super();
    }

    public LoyaltyDiscountList(final LoyaltyDiscountList other) {
        super(other);
        // Each discount is copied through LoyaltyDiscount's copy constructor, so the new list owns
        // its own objects.
        for (LoyaltyDiscount item : other.m_LoyaltyDiscount)
            this.m_LoyaltyDiscount.add(new LoyaltyDiscount(item));
    }

    public LoyaltyDiscountList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:LoyaltyDiscount"))
            this.m_LoyaltyDiscount.add(new LoyaltyDiscount(item));
    }

    public List<LoyaltyDiscount> getLoyaltyDiscount() {
        return this.m_LoyaltyDiscount;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:LoyaltyDiscountList");
        for (LoyaltyDiscount item : this.m_LoyaltyDiscount)
            xmlAddChild(node, "sixml:LoyaltyDiscount", item);
        return node;
    }
}
