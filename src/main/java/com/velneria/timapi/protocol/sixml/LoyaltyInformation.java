/*
 * Maps a sixml:LoyaltyInformation element that carries two hex-encoded binary values, the element
 * text and the optional LoyaltyNumber attribute, plus optional LoyaltyInfoType and
 * LoyaltyFunctionType strings. The XmlNode constructor decodes hex with
 * ConversionHelper.hexStringToByte, and toXmlNode encodes with byteToHexString. Binary fields are
 * therefore held as bytes in memory and as hex only in the XML.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:LoyaltyInformation element.
 */
public class LoyaltyInformation extends SixmlContainer {

    /**
     * Decoded text bytes. Null serializes as empty text, and the text is decoded even when empty.
     */
    private byte[] m_value = null;

    private String m_LoyaltyInfoType = null;

    private String m_LoyaltyFunctionType = null;

    /**
     * Decoded from hex only when the attribute exists; null means the attribute is omitted on
     * output.
     */
    private byte[] m_LoyaltyNumber = null;

    public LoyaltyInformation() {
        super();
    }

    public LoyaltyInformation(final LoyaltyInformation other) {
        super(other);
        // Both byte arrays are shared with other, so changing an array's contents affects both
        // objects.
        this.m_value = other.m_value;
        this.m_LoyaltyInfoType = other.m_LoyaltyInfoType;
        this.m_LoyaltyFunctionType = other.m_LoyaltyFunctionType;
        this.m_LoyaltyNumber = other.m_LoyaltyNumber;
    }

    public LoyaltyInformation(final XmlNode node) {
        super();
        this.m_value = ConversionHelper.hexStringToByte(node.getTextContent());
        if (xmlHasAttribute(node, "LoyaltyInfoType"))
            this.m_LoyaltyInfoType = xmlGetAttribute(node, "LoyaltyInfoType");
        if (xmlHasAttribute(node, "LoyaltyFunctionType"))
            this.m_LoyaltyFunctionType = xmlGetAttribute(node, "LoyaltyFunctionType");
        if (xmlHasAttribute(node, "LoyaltyNumber"))
            this.m_LoyaltyNumber = ConversionHelper.hexStringToByte(xmlGetAttribute(node, "LoyaltyNumber"));
    }

    public byte[] getValue() {
        return this.m_value;
    }

    public void setValue(final byte[] value) {
        this.m_value = value;
    }

    public String getLoyaltyInfoType() {
        return this.m_LoyaltyInfoType;
    }

    public void setLoyaltyInfoType(final String value) {
        this.m_LoyaltyInfoType = value;
    }

    public String getLoyaltyFunctionType() {
        return this.m_LoyaltyFunctionType;
    }

    public void setLoyaltyFunctionType(final String value) {
        this.m_LoyaltyFunctionType = value;
    }

    public byte[] getLoyaltyNumber() {
        return this.m_LoyaltyNumber;
    }

    public void setLoyaltyNumber(final byte[] value) {
        // Keeps the caller's array reference.
        this.m_LoyaltyNumber = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:LoyaltyInformation");
        node.setTextContent(this.m_value == null ? "" : ConversionHelper.byteToHexString(this.m_value));
        if (this.m_LoyaltyInfoType != null)
            xmlSetAttribute(node, "LoyaltyInfoType", this.m_LoyaltyInfoType);
        if (this.m_LoyaltyFunctionType != null)
            xmlSetAttribute(node, "LoyaltyFunctionType", this.m_LoyaltyFunctionType);
        if (this.m_LoyaltyNumber != null)
            xmlSetAttribute(node, "LoyaltyNumber", ConversionHelper.byteToHexString(this.m_LoyaltyNumber));
        return node;
    }
}
