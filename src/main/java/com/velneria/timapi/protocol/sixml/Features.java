/*
 * Wraps an ordered list of Feature entries. One entry is read per sixml:Feature child, each is
 * copied on copy construction, and all are written in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:Features element.
 */
public class Features extends SixmlContainer {

    /**
     * Starts empty and is never reassigned. getFeature exposes it.
     */
    private List<Feature> m_Feature = new ArrayList<>();

    public Features() {
        super();
    }

    public Features(final Features other) {
        super(other);
        for (Feature item : other.m_Feature)
            this.m_Feature.add(new Feature(item));
    }

    public Features(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:Feature"))
            this.m_Feature.add(new Feature(item));
    }

    /**
     * Returns the live list, so edits change the next toXmlNode output.
     */
    public List<Feature> getFeature() {
        return this.m_Feature;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:Features");
        for (Feature item : this.m_Feature)
            xmlAddChild(node, "sixml:Feature", item);
        return node;
    }
}
