/*
 * Maps a sixml:CommandResponse element with OrderNumber and ResponseType attributes, plus
 * CardResponse, Uid and ATR children whose hex text is decoded into byte arrays. Every field is
 * optional and is null when missing. toXmlNode emits only the non-null fields: attributes first,
 * then the three children in a fixed order. It re-encodes the bytes with
 * ConversionHelper.byteToHexString.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:CommandResponse element.
 */
public class CommandResponse extends SixmlContainer {

    /**
     * Parsed like the other numeric attributes: empty text gives 0L, and non-numeric text throws
     * NumberFormatException.
     */
    private Long m_OrderNumber = null;

    private String m_ResponseType = null;

    /**
     * Null unless a CardResponse child was read or setCardResponse was called. Only non-null
     * arrays are written.
     */
    private byte[] m_CardResponse = null;

    private byte[] m_Uid = null;

    private byte[] m_ATR = null;

    public CommandResponse() {
        super();
    }

    public CommandResponse(final CommandResponse other) {
        super(other);
        this.m_OrderNumber = other.m_OrderNumber;
        this.m_ResponseType = other.m_ResponseType;
        // The three arrays are shared with other, not cloned, so byte changes made in place show
        // up in both responses.
        this.m_CardResponse = other.m_CardResponse;
        this.m_Uid = other.m_Uid;
        this.m_ATR = other.m_ATR;
    }

    public CommandResponse(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "OrderNumber"))
            this.m_OrderNumber = (xmlGetAttribute(node, "OrderNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "OrderNumber")));
        if (xmlHasAttribute(node, "ResponseType"))
            this.m_ResponseType = xmlGetAttribute(node, "ResponseType");
        // Each child's text is decoded by ConversionHelper.hexStringToByte. A missing child leaves
        // its field null, and toXmlNode then skips that child.
        if (xmlHasChild(node, "sixml:CardResponse"))
            this.m_CardResponse = ConversionHelper.hexStringToByte(xmlGetChild(node, "sixml:CardResponse").getTextContent());
        if (xmlHasChild(node, "sixml:Uid"))
            this.m_Uid = ConversionHelper.hexStringToByte(xmlGetChild(node, "sixml:Uid").getTextContent());
        if (xmlHasChild(node, "sixml:ATR"))
            this.m_ATR = ConversionHelper.hexStringToByte(xmlGetChild(node, "sixml:ATR").getTextContent());
    }

    public Long getOrderNumber() {
        return this.m_OrderNumber;
    }

    public void setOrderNumber(final Long value) {
        this.m_OrderNumber = value;
    }

    public String getResponseType() {
        return this.m_ResponseType;
    }

    public void setResponseType(final String value) {
        this.m_ResponseType = value;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getCardResponse() {
        return this.m_CardResponse;
    }

    public void setCardResponse(final byte[] value) {
        this.m_CardResponse = value;
    }

    public byte[] getUid() {
        return this.m_Uid;
    }

    public void setUid(final byte[] value) {
        this.m_Uid = value;
    }

    public byte[] getATR() {
        return this.m_ATR;
    }

    public void setATR(final byte[] value) {
        this.m_ATR = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:CommandResponse");
        if (this.m_OrderNumber != null)
            xmlSetAttribute(node, "OrderNumber", this.m_OrderNumber.toString());
        if (this.m_ResponseType != null)
            xmlSetAttribute(node, "ResponseType", this.m_ResponseType);
        if (this.m_CardResponse != null)
            xmlAddChild(node, "sixml:CardResponse", ConversionHelper.byteToHexString(this.m_CardResponse));
        if (this.m_Uid != null)
            xmlAddChild(node, "sixml:Uid", ConversionHelper.byteToHexString(this.m_Uid));
        if (this.m_ATR != null)
            xmlAddChild(node, "sixml:ATR", ConversionHelper.byteToHexString(this.m_ATR));
        return node;
    }
}
