/*
 * Holds an ordered list of LoyaltyItem objects, built from the node's sixml:LoyaltyItem children
 * and written back as children in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:LoyaltyBasket element.
 */
public class LoyaltyBasket extends SixmlContainer {

    /**
     * The getter returns this same list, so callers edit the basket through it. It starts empty
     * and is never replaced.
     */
    private List<LoyaltyItem> m_LoyaltyItem = new ArrayList<>();

    public LoyaltyBasket() {
        super();
    }

    public LoyaltyBasket(final LoyaltyBasket other) {
        super(other);
        // Each item goes through LoyaltyItem's copy constructor, so the copy and other share no
        // item objects.
        for (LoyaltyItem item : other.m_LoyaltyItem)
            this.m_LoyaltyItem.add(new LoyaltyItem(item));
    }

    public LoyaltyBasket(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:LoyaltyItem"))
            this.m_LoyaltyItem.add(new LoyaltyItem(item));
    }

    public List<LoyaltyItem> getLoyaltyItem() {
        return this.m_LoyaltyItem;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:LoyaltyBasket");
        for (LoyaltyItem item : this.m_LoyaltyItem)
            xmlAddChild(node, "sixml:LoyaltyItem", item);
        return node;
    }
}
