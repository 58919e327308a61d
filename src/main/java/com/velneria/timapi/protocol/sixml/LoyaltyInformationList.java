/*
 * Holds an ordered list of LoyaltyInformation objects, built from the node's
 * sixml:LoyaltyInformation children and written back as children in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:LoyaltyInformationList element.
 */
public class LoyaltyInformationList extends SixmlContainer {

    /**
     * The getter returns this same list, so callers change the content by editing it. It starts
     * empty and is never replaced.
     */
    private List<LoyaltyInformation> m_LoyaltyInformation = new ArrayList<>();

    public LoyaltyInformationList() {
        super();
    }

    public LoyaltyInformationList(final LoyaltyInformationList other) {
        super(other);
        // Each entry goes through LoyaltyInformation's copy constructor, so the list objects are
        // new. The byte arrays inside them are still shared, as that constructor shows.
        for (LoyaltyInformation item : other.m_LoyaltyInformation)
            this.m_LoyaltyInformation.add(new LoyaltyInformation(item));
    }

    public LoyaltyInformationList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:LoyaltyInformation"))
            this.m_LoyaltyInformation.add(new LoyaltyInformation(item));
    }

    public List<LoyaltyInformation> getLoyaltyInformation() {
        return this.m_LoyaltyInformation;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:LoyaltyInformationList");
        for (LoyaltyInformation item : this.m_LoyaltyInformation)
            xmlAddChild(node, "sixml:LoyaltyInformation", item);
        return node;
    }
}
