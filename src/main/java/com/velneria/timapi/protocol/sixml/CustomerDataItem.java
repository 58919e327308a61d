/*
 * Maps a sixml:CustomerDataItem element to its text and an optional CustomerDataType attribute.
 * Both are read by the XmlNode constructor and written back by toXmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:CustomerDataItem element.
 */
public class CustomerDataItem extends SixmlContainer {

    /**
     * Starts empty. A null set through setValue is written as empty text.
     */
    private String m_value = "";

    /**
     * Null when the attribute is absent, and toXmlNode then omits it. Any non-null string, even an
     * empty one, is passed to xmlSetAttribute.
     */
    private String m_CustomerDataType = null;

    public CustomerDataItem() {
        super();
    }

    public CustomerDataItem(final CustomerDataItem other) {
        super(other);
        this.m_value = other.m_value;
        this.m_CustomerDataType = other.m_CustomerDataType;
    }

    public CustomerDataItem(final XmlNode node) {
        super();
        // The text is taken as is, with no trimming or parsing.
        this.m_value = node.getTextContent();
        if (xmlHasAttribute(node, "CustomerDataType"))
            this.m_CustomerDataType = xmlGetAttribute(node, "CustomerDataType");
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }

    public String getCustomerDataType() {
        return this.m_CustomerDataType;
    }

    public void setCustomerDataType(final String value) {
        this.m_CustomerDataType = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:CustomerDataItem");
        node.setTextContent(this.m_value == null ? "" : this.m_value);
        if (this.m_CustomerDataType != null)
            xmlSetAttribute(node, "CustomerDataType", this.m_CustomerDataType);
        return node;
    }
}
