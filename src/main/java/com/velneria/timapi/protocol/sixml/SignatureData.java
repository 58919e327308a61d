/*
 * Maps a sixml:SignatureData element made of ten optional attributes and an optional
 * sixml:WatermarkItemList child. The node constructor reads each attribute only when it is
 * present, parses the four numeric ones, and builds the watermark list from the child. toXmlNode
 * writes every non-null attribute back and then passes the watermark list to xmlAddChild. The copy
 * constructor copies the immutable values by reference and the watermark list through its own copy
 * constructor, so copies share no mutable state.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:SignatureData element.
 */
public class SignatureData extends SixmlContainer {

    private String m_ImageFileFormat = null;

    private Long m_ImageWidth = null;

    private Long m_ImageHeight = null;

    private Long m_Timeout = null;

    /**
     * This is the only Integer field and is parsed with Integer.parseInt. A value beyond the int
     * range therefore makes the node constructor throw, while the Long fields accept 64-bit
     * values.
     */
    private Integer m_ResourceId = null;

    private String m_Theme = null;

    private String m_Language = null;

    private String m_BackgroundColor = null;

    private String m_SignatureColor = null;

    private String m_WatermarkColor = null;

    /**
     * Null when the element had no sixml:WatermarkItemList child.
     */
    private WatermarkItemList m_WatermarkItemList = null;

    public SignatureData() {
        super();
    }

    public SignatureData(final SignatureData other) {
        super(other);
        this.m_ImageFileFormat = other.m_ImageFileFormat;
        this.m_ImageWidth = other.m_ImageWidth;
        this.m_ImageHeight = other.m_ImageHeight;
        this.m_Timeout = other.m_Timeout;
        this.m_ResourceId = other.m_ResourceId;
        this.m_Theme = other.m_Theme;
        this.m_Language = other.m_Language;
        this.m_BackgroundColor = other.m_BackgroundColor;
        this.m_SignatureColor = other.m_SignatureColor;
        this.m_WatermarkColor = other.m_WatermarkColor;
        // A null list stays null. Otherwise it is deep-copied, so editing the copy's watermarks
        // leaves other unchanged.
        this.m_WatermarkItemList = other.m_WatermarkItemList != null ? new WatermarkItemList(other.m_WatermarkItemList) : null;
    }

    public SignatureData(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "ImageFileFormat"))
            this.m_ImageFileFormat = xmlGetAttribute(node, "ImageFileFormat");
        // Empty numeric attributes read as 0. For example, ImageWidth="" gives 0L and is written
        // back as "0", while ImageWidth="320" gives 320L.
        if (xmlHasAttribute(node, "ImageWidth"))
            this.m_ImageWidth = (xmlGetAttribute(node, "ImageWidth").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ImageWidth")));
        if (xmlHasAttribute(node, "ImageHeight"))
            this.m_ImageHeight = (xmlGetAttribute(node, "ImageHeight").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ImageHeight")));
        // Same rule for Timeout: present but empty means 0, and absent means null. Text that is
        // not a decimal number makes Long.parseLong throw NumberFormatException.
        if (xmlHasAttribute(node, "Timeout"))
            this.m_Timeout = (xmlGetAttribute(node, "Timeout").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "Timeout")));
        // ResourceId="" gives 0, while ResourceId="3000000000" exceeds the int range and throws
        // NumberFormatException.
        if (xmlHasAttribute(node, "ResourceId"))
            this.m_ResourceId = (xmlGetAttribute(node, "ResourceId").isEmpty() ? 0 : Integer.parseInt(xmlGetAttribute(node, "ResourceId")));
        // The remaining attributes are kept as raw strings; colour and language values are not
        // checked here.
        if (xmlHasAttribute(node, "Theme"))
            this.m_Theme = xmlGetAttribute(node, "Theme");
        if (xmlHasAttribute(node, "Language"))
            this.m_Language = xmlGetAttribute(node, "Language");
        if (xmlHasAttribute(node, "BackgroundColor"))
            this.m_BackgroundColor = xmlGetAttribute(node, "BackgroundColor");
        if (xmlHasAttribute(node, "SignatureColor"))
            this.m_SignatureColor = xmlGetAttribute(node, "SignatureColor");
        if (xmlHasAttribute(node, "WatermarkColor"))
            this.m_WatermarkColor = xmlGetAttribute(node, "WatermarkColor");
        // The child is parsed into a WatermarkItemList only when present, which leaves the field
        // null otherwise.
        if (xmlHasChild(node, "sixml:WatermarkItemList"))
            this.m_WatermarkItemList = new WatermarkItemList(xmlGetChild(node, "sixml:WatermarkItemList"));
    }

    public String getImageFileFormat() {
        return this.m_ImageFileFormat;
    }

    public void setImageFileFormat(final String value) {
        this.m_ImageFileFormat = value;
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

    public Integer getResourceId() {
        return this.m_ResourceId;
    }

    public void setResourceId(final Integer value) {
        this.m_ResourceId = value;
    }

    public String getTheme() {
        return this.m_Theme;
    }

    public void setTheme(final String value) {
        this.m_Theme = value;
    }

    public String getLanguage() {
        return this.m_Language;
    }

    public void setLanguage(final String value) {
        this.m_Language = value;
    }

    public String getBackgroundColor() {
        return this.m_BackgroundColor;
    }

    public void setBackgroundColor(final String value) {
        this.m_BackgroundColor = value;
    }

    public String getSignatureColor() {
        return this.m_SignatureColor;
    }

    public void setSignatureColor(final String value) {
        this.m_SignatureColor = value;
    }

    public String getWatermarkColor() {
        return this.m_WatermarkColor;
    }

    public void setWatermarkColor(final String value) {
        this.m_WatermarkColor = value;
    }

    public WatermarkItemList getWatermarkItemList() {
        return this.m_WatermarkItemList;
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show in the
     * toXmlNode output.
     */
    public void setWatermarkItemList(final WatermarkItemList value) {
        this.m_WatermarkItemList = value;
    }

    @Override
    public XmlNode toXmlNode() {
        // Attributes are set only for non-null fields, so a default-built SignatureData writes an
        // element with no attributes.
        final XmlNode node = new XmlNode("sixml:SignatureData");
        if (this.m_ImageFileFormat != null)
            xmlSetAttribute(node, "ImageFileFormat", this.m_ImageFileFormat);
        if (this.m_ImageWidth != null)
            xmlSetAttribute(node, "ImageWidth", this.m_ImageWidth.toString());
        if (this.m_ImageHeight != null)
            xmlSetAttribute(node, "ImageHeight", this.m_ImageHeight.toString());
        if (this.m_Timeout != null)
            xmlSetAttribute(node, "Timeout", this.m_Timeout.toString());
        if (this.m_ResourceId != null)
            xmlSetAttribute(node, "ResourceId", this.m_ResourceId.toString());
        if (this.m_Theme != null)
            xmlSetAttribute(node, "Theme", this.m_Theme);
        if (this.m_Language != null)
            xmlSetAttribute(node, "Language", this.m_Language);
        if (this.m_BackgroundColor != null)
            xmlSetAttribute(node, "BackgroundColor", this.m_BackgroundColor);
        if (this.m_SignatureColor != null)
            xmlSetAttribute(node, "SignatureColor", this.m_SignatureColor);
        if (this.m_WatermarkColor != null)
            xmlSetAttribute(node, "WatermarkColor", this.m_WatermarkColor);
        // This call is made even when the list is null, so the null case is decided by xmlAddChild
        // itself.
        xmlAddChild(node, "sixml:WatermarkItemList", this.m_WatermarkItemList);
        return node;
    }
}
