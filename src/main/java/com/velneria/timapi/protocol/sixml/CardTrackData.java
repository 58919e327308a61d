/*
 * Maps a sixml:CardTrackData element to its text and an optional numeric TrackNum attribute. The
 * attribute is parsed to a Long on read and written back with toString.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:CardTrackData element.
 */
public class CardTrackData extends SixmlContainer {

    private String m_value = "";

    /**
     * Null when the attribute is absent, so toXmlNode leaves it out.
     */
    private Long m_TrackNum = null;

    public CardTrackData() {
        super();
    }

    public CardTrackData(final CardTrackData other) {
        super(other);
        this.m_value = other.m_value;
        this.m_TrackNum = other.m_TrackNum;
    }

    public CardTrackData(final XmlNode node) {
        super();
        this.m_value = node.getTextContent();
        // An empty attribute becomes 0L, so TrackNum="" is written back as "0". A value of "2"
        // becomes 2L. Non-numeric text makes Long.parseLong throw NumberFormatException.
        if (xmlHasAttribute(node, "TrackNum"))
            this.m_TrackNum = (xmlGetAttribute(node, "TrackNum").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "TrackNum")));
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public Long getTrackNum() {
        return this.m_TrackNum;
    }

    public void setTrackNum(final Long value) {
        this.m_TrackNum = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:CardTrackData");
        // Text set to null through setValue is emitted as an empty string.
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_TrackNum != null)
            xmlSetAttribute(node, "TrackNum", this.m_TrackNum.toString());
        return node;
    }
}
