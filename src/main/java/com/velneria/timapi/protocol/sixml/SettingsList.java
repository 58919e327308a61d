/*
 * Maps a sixml:SettingsList element to a list of Setting objects, one per sixml:Setting child,
 * read and written in the same order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:SettingsList element.
 */
public class SettingsList extends SixmlContainer {

    private List<Setting> m_Setting = new ArrayList<>();

    public SettingsList() {
        super();
    }

    public SettingsList(final SettingsList other) {
        super(other);
        // Copies each Setting rather than its reference, so the two lists share no items.
        for (Setting item : other.m_Setting)
            this.m_Setting.add(new Setting(item));
    }

    public SettingsList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:Setting"))
            this.m_Setting.add(new Setting(item));
    }

    /**
     * Returns the live list; add to it to put more settings in the output.
     */
    public List<Setting> getSetting() {
        return this.m_Setting;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:SettingsList");
        for (Setting item : this.m_Setting)
            xmlAddChild(node, "sixml:Setting", item);
        return node;
    }
}
