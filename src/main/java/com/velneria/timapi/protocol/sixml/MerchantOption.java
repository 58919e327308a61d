/*
 * Maps a sixml:MerchantOption element to its text as a string plus an optional MerchantOptionType
 * attribute, read by the XmlNode constructor and written back by toXmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:MerchantOption element.
 */
public class MerchantOption extends SixmlContainer {

    /**
     * Defaults to empty text. Unlike the numeric elements here, the text is kept as given with no
     * parsing, so no input text can make construction fail.
     */
    private String m_value = "";

    private String m_MerchantOptionType = null;

    public MerchantOption() {
        super();
    }

    public MerchantOption(final MerchantOption other) {
        super(other);
        this.m_value = other.m_value;
        this.m_MerchantOptionType = other.m_MerchantOptionType;
    }

    public MerchantOption(final XmlNode node) {
        super();
        this.m_value = node.getTextContent();
        if (xmlHasAttribute(node, "MerchantOptionType"))
            this.m_MerchantOptionType = xmlGetAttribute(node, "MerchantOptionType");
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public String getMerchantOptionType() {
        return this.m_MerchantOptionType;
    }

    public void setMerchantOptionType(final String value) {
        this.m_MerchantOptionType = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:MerchantOption");
        // Null is written as empty text, so after a round trip a null value comes back as an empty
        // string.
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_MerchantOptionType != null)
            xmlSetAttribute(node, "MerchantOptionType", this.m_MerchantOptionType);
        return node;
    }
}
