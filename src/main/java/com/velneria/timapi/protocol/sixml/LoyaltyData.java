/*
 * Maps a sixml:LoyaltyData element whose text is hex-encoded binary. The XmlNode constructor
 * decodes it with ConversionHelper.hexStringToByte, and toXmlNode encodes the bytes back with
 * byteToHexString. LoyaltyDataType and LoyaltyFunctionType are plain optional attribute strings.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:LoyaltyData element.
 */
public class LoyaltyData extends SixmlContainer {

    /**
     * Decoded bytes of the element text; null is written as empty text.
     */
    private byte[] m_value = null;

    private String m_LoyaltyDataType = null;

    private String m_LoyaltyFunctionType = null;

    public LoyaltyData() {
        super();
    }

    public LoyaltyData(final LoyaltyData other) {
        super(other);
        // The copy holds the same byte array as other, so a change to its contents through one
        // object shows in both.
        this.m_value = other.m_value;
        this.m_LoyaltyDataType = other.m_LoyaltyDataType;
        this.m_LoyaltyFunctionType = other.m_LoyaltyFunctionType;
    }

    public LoyaltyData(final XmlNode node) {
        super();
        // The text is always passed to the decoder, even when empty, so what an empty element
        // yields depends on ConversionHelper.
        this.m_value = ConversionHelper.hexStringToByte(node.getTextContent());
        if (xmlHasAttribute(node, "LoyaltyDataType"))
            this.m_LoyaltyDataType = xmlGetAttribute(node, "LoyaltyDataType");
        if (xmlHasAttribute(node, "LoyaltyFunctionType"))
            this.m_LoyaltyFunctionType = xmlGetAttribute(node, "LoyaltyFunctionType");
    }

    public byte[] getValue() {
        return this.m_value;
    }

    /**
     * Stores the caller's array reference, so later changes to that array alter what toXmlNode
     * writes.
     */
    public void setValue(final byte[] value) {
        this.m_value = value;
    }

    public String getLoyaltyDataType() {
        return this.m_LoyaltyDataType;
    }

    public void setLoyaltyDataType(final String value) {
        this.m_LoyaltyDataType = value;
    }

    public String getLoyaltyFunctionType() {
        return this.m_LoyaltyFunctionType;
    }

    public void setLoyaltyFunctionType(final String value) {
        this.m_LoyaltyFunctionType = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:LoyaltyData");
        node.setTextContent(this.m_value == null ? "" : ConversionHelper.byteToHexString(this.m_value));
        if (this.m_LoyaltyDataType != null)
            xmlSetAttribute(node, "LoyaltyDataType", this.m_LoyaltyDataType);
        if (this.m_LoyaltyFunctionType != null)
            xmlSetAttribute(node, "LoyaltyFunctionType", this.m_LoyaltyFunctionType);
        return node;
    }
}
