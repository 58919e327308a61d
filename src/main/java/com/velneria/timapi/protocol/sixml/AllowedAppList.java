/*
 * Reads and writes a sixml:AllowedAppList as a list of plain strings, each taken from the text of
 * one sixml:AllowedApp child.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:AllowedAppList element.
 */
public class AllowedAppList extends SixmlContainer {

    private List<String> m_AllowedApp = new ArrayList<>();

    public AllowedAppList() {
        super();
    }

    public AllowedAppList(final AllowedAppList other) {
        super(other);
        // Strings are immutable, so copying the references yields a list that is independent of
        // the source.
        this.m_AllowedApp.addAll(other.m_AllowedApp);
    }

    public AllowedAppList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:AllowedApp"))
            this.m_AllowedApp.add(item.getTextContent());
    }

    /**
     * Returns the live list; changes made through it show up in the next toXmlNode output.
     */
    public List<String> getAllowedApp() {
        return this.m_AllowedApp;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:AllowedAppList");
        for (String item : this.m_AllowedApp)
            xmlAddChild(node, "sixml:AllowedApp", item);
        return node;
    }
}
