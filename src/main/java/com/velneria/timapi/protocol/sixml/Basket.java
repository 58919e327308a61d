/*
 * Holds a basket made of an optional LoyaltyAuthResult attribute and an ordered list of Item
 * children, parsed from and written back to a sixml:Basket node.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:Basket element.
 */
public class Basket extends SixmlContainer {

    /**
     * Null means the attribute is absent, and toXmlNode then leaves it out.
     */
    private String m_LoyaltyAuthResult = null;

    private List<Item> m_Item = new ArrayList<>();

    public Basket() {
        super();
    }

    public Basket(final Basket other) {
        super(other);
        this.m_LoyaltyAuthResult = other.m_LoyaltyAuthResult;
        // Items are copied one by one through the Item copy constructor, so the new basket shares
        // no item objects with the source.
        for (Item item : other.m_Item)
            this.m_Item.add(new Item(item));
    }

    public Basket(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "LoyaltyAuthResult"))
            this.m_LoyaltyAuthResult = xmlGetAttribute(node, "LoyaltyAuthResult");
        // Items keep the order in which xmlGetChildren returns them, and toXmlNode writes them
        // back in list order.
        for (XmlNode item : xmlGetChildren(node, "sixml:Item"))
            this.m_Item.add(new Item(item));
    }

    public String getLoyaltyAuthResult() {
        return this.m_LoyaltyAuthResult;
    }

    public void setLoyaltyAuthResult(final String value) {
        this.m_LoyaltyAuthResult = value;
    }

    /**
     * Returns the live list; with no setter, items are added or removed through it.
     */
    public List<Item> getItem() {
        return this.m_Item;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:Basket");
        if (this.m_LoyaltyAuthResult != null)
            xmlSetAttribute(node, "LoyaltyAuthResult", this.m_LoyaltyAuthResult);
        for (Item item : this.m_Item)
            xmlAddChild(node, "sixml:Item", item);
        return node;
    }
}
