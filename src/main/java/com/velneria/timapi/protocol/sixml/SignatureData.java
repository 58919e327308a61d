package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:SignatureData element.
 */
public class SignatureData extends SixmlContainer {

    private Long m_ImageWidth = null;

    private Long m_ImageHeight = null;

    private Long m_Timeout = null;

    private WatermarkItemList m_WatermarkItemList = null;

    public SignatureData() {
        super();
    }

    public SignatureData(final SignatureData other) {
        super(other);
        this.m_ImageWidth = other.m_ImageWidth;
        this.m_ImageHeight = other.m_ImageHeight;
        this.m_Timeout = other.m_Timeout;
        this.m_WatermarkItemList = other.m_WatermarkItemList != null ? new WatermarkItemList(other.m_WatermarkItemList) : null;
    }

    public SignatureData(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "ImageWidth"))
            this.m_ImageWidth = (xmlGetAttribute(node, "ImageWidth").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ImageWidth")));
        if (xmlHasAttribute(node, "ImageHeight"))
            this.m_ImageHeight = (xmlGetAttribute(node, "ImageHeight").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ImageHeight")));
        if (xmlHasAttribute(node, "Timeout"))
            this.m_Timeout = (xmlGetAttribute(node, "Timeout").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Timeout")));
        if (xmlHasChild(node, "sixml:WatermarkItemList"))
            this.m_WatermarkItemList = new WatermarkItemList(xmlGetChild(node, "sixml:WatermarkItemList"));
    }

    public Long getImageWidth() {
        return this.m_ImageWidth;
    }

    public void setImageWidth(final Long value) {
        this.m_ImageWidth = value;
    }

    public Long getImageHeight() {
        return this.m_ImageHeight;
    }

    public void setImageHeight(final Long value) {
        this.m_ImageHeight = value;
    }

    public Long getTimeout() {
        return this.m_Timeout;
    }

    public void setTimeout(final Long value) {
        this.m_Timeout = value;
    }

    public WatermarkItemList getWatermarkItemList() {
        return this.m_WatermarkItemList;
    }

    public void setWatermarkItemList(final WatermarkItemList value) {
        this.m_WatermarkItemList = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:SignatureData");
        if (this.m_ImageWidth != null)
            xmlSetAttribute(node, "ImageWidth", this.m_ImageWidth.toString());
        if (this.m_ImageHeight != null)
            xmlSetAttribute(node, "ImageHeight", this.m_ImageHeight.toString());
        if (this.m_Timeout != null)
            xmlSetAttribute(node, "Timeout", this.m_Timeout.toString());
        xmlAddChild(node, "sixml:WatermarkItemList", this.m_WatermarkItemList);
        return node;
    }
}
