/*
 * Holds one resource description and converts it to and from a sixml:ResourceData XmlNode. It
 * carries a numeric id, a timeout, a theme, a language, a placeholder list, a dynamic placeholder
 * and a QR code text. The id, the timeout and the theme travel as attributes, and the rest as
 * child elements. Every field is optional and stays null until it is set or read from a node, and
 * null fields are omitted on output.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class ResourceData extends SixmlContainer {

    private Integer m_ResourceId = null;
    private Long m_Timeout = null;
    private String m_Theme = null;
    private String m_Language = null;
    private PlaceholderItemList m_PlaceholderItemList = null;
    private String m_DynamicPlaceholder = null;
    private String m_QrCode = null;

    public ResourceData() {
        super();
    }

    /**
     * Only the placeholder list is duplicated, through its own copy constructor. The other fields
     * hold immutable values and are shared with the source.
     */
    public ResourceData(ResourceData src) {
        super(src);
        m_ResourceId = src.m_ResourceId;
        m_Timeout = src.m_Timeout;
        m_Theme = src.m_Theme;
        m_Language = src.m_Language;
        m_PlaceholderItemList = (src.m_PlaceholderItemList != null) ? new PlaceholderItemList(src.m_PlaceholderItemList ) : null;
        m_DynamicPlaceholder = src.m_DynamicPlaceholder;
        m_QrCode = src.m_QrCode;
    }

    /**
     * Reads only what the node contains, so a missing attribute or child leaves its field null.
     */
    public ResourceData(XmlNode node) {
        super();
        // An empty ResourceId becomes 0. Text outside the int range, such as "3000000000", makes
        // Integer.parseInt throw NumberFormatException, while Timeout below accepts the wider long
        // range.
        if (xmlHasAttribute(node, "ResourceId"))
            m_ResourceId = xmlGetAttribute(node, "ResourceId").isEmpty() ? 0 : Integer.parseInt(xmlGetAttribute(node, "ResourceId"));
        if (xmlHasAttribute(node, "Timeout"))
            m_Timeout = xmlGetAttribute(node, "Timeout").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "Timeout"));
        if (xmlHasAttribute(node, "Theme"))
            m_Theme = xmlGetAttribute(node, "Theme");
        // Language, DynamicPlaceholder and QrCode are each taken as the plain text content of
        // their child element.
        if (xmlHasChild(node, "sixml:Language"))
            m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
        if (xmlHasChild(node, "sixml:PlaceholderItemList"))
            m_PlaceholderItemList = new PlaceholderItemList(xmlGetChild(node, "sixml:PlaceholderItemList"));
        if (xmlHasChild(node, "sixml:DynamicPlaceholder"))
            m_DynamicPlaceholder = xmlGetChild(node, "sixml:DynamicPlaceholder").getTextContent();
        if (xmlHasChild(node, "sixml:QrCode"))
            m_QrCode = xmlGetChild(node, "sixml:QrCode").getTextContent();
    }

    public Integer getResourceId() {
        return m_ResourceId;
    }

    public void setResourceId(Integer ResourceId) {
        m_ResourceId = ResourceId;
    }

    public Long getTimeout() {
        return m_Timeout;
    }

    public void setTimeout(Long Timeout) {
        m_Timeout = Timeout;
    }

    public String getTheme() {
        return m_Theme;
    }

    public void setTheme(String Theme) {
        m_Theme = Theme;
    }

    public String getLanguage() {
        return m_Language;
    }

    public void setLanguage(String Language) {
        m_Language = Language;
    }

    public PlaceholderItemList getPlaceholderItemList() {
        return m_PlaceholderItemList;
    }

    public void setPlaceholderItemList(PlaceholderItemList PlaceholderItemList) {
        m_PlaceholderItemList = PlaceholderItemList;
    }

    public String getDynamicPlaceholder() {
        return m_DynamicPlaceholder;
    }

    public void setDynamicPlaceholder(String DynamicPlaceholder) {
        m_DynamicPlaceholder = DynamicPlaceholder;
    }

    public String getQrCode() {
        return m_QrCode;
    }

    public void setQrCode(String QrCode) {
        m_QrCode = QrCode;
    }

    /**
     * Writes no namespace declaration itself, unlike Request_Unload and Response in this package.
     * Children are emitted in the order Language, PlaceholderItemList, DynamicPlaceholder, QrCode.
     */
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:ResourceData");
        if (m_ResourceId != null)
            xmlSetAttribute(node, "ResourceId", m_ResourceId.toString());
        if (m_Timeout != null)
            xmlSetAttribute(node, "Timeout", m_Timeout.toString());
        if (m_Theme != null)
            xmlSetAttribute(node, "Theme", m_Theme);
        if (m_Language != null)
            xmlAddChild( node, "sixml:Language", m_Language);
        if (m_PlaceholderItemList != null)
            xmlAddChild( node, "sixml:PlaceholderItemList", m_PlaceholderItemList);
        if (m_DynamicPlaceholder != null)
            xmlAddChild( node, "sixml:DynamicPlaceholder", m_DynamicPlaceholder);
        if (m_QrCode != null)
            xmlAddChild( node, "sixml:QrCode", m_QrCode);
        return node;
    }

}
