/*
 * Maps a sixml:CommandRequest element with OrderNumber and CardReader attributes, a CardCommand
 * child whose hex text holds bytes, and nested CommandResources and PositiveAnswerList objects.
 * The XmlNode constructor reads each part only when it is present and otherwise leaves the field
 * null. toXmlNode writes the attributes first, then the children in the fixed order CardCommand,
 * CommandResources, PositiveAnswerList. The byte field passes through ConversionHelper in both
 * directions, so hex text read in is hex text written out.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:CommandRequest element.
 */
public class CommandRequest extends SixmlContainer {

    /**
     * Null when the attribute is absent. Empty attribute text is read as 0L.
     */
    private Long m_OrderNumber = null;

    private String m_CardReader = null;

    /**
     * Decoded from the CardCommand child's hex text. Null when that child is missing, and
     * toXmlNode then writes no CardCommand child.
     */
    private byte[] m_CardCommand = null;

    private CommandResources m_CommandResources = null;

    private PositiveAnswerList m_PositiveAnswerList = null;

    public CommandRequest() {
        super();
    }

    public CommandRequest(final CommandRequest other) {
        super(other);
        this.m_OrderNumber = other.m_OrderNumber;
        this.m_CardReader = other.m_CardReader;
        // The array is shared with other, not cloned, so changing its bytes changes both requests.
        // The nested objects below are copied through their own copy constructors.
        this.m_CardCommand = other.m_CardCommand;
        this.m_CommandResources = other.m_CommandResources != null ? new CommandResources(other.m_CommandResources) : null;
        this.m_PositiveAnswerList = other.m_PositiveAnswerList != null ? new PositiveAnswerList(other.m_PositiveAnswerList) : null;
    }

    public CommandRequest(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "OrderNumber"))
            this.m_OrderNumber = (xmlGetAttribute(node, "OrderNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "OrderNumber")));
        if (xmlHasAttribute(node, "CardReader"))
            this.m_CardReader = xmlGetAttribute(node, "CardReader");
        if (xmlHasChild(node, "sixml:CardCommand"))
            this.m_CardCommand = ConversionHelper.hexStringToByte(xmlGetChild(node, "sixml:CardCommand").getTextContent());
        if (xmlHasChild(node, "sixml:CommandResources"))
            this.m_CommandResources = new CommandResources(xmlGetChild(node, "sixml:CommandResources"));
        if (xmlHasChild(node, "sixml:PositiveAnswerList"))
            this.m_PositiveAnswerList = new PositiveAnswerList(xmlGetChild(node, "sixml:PositiveAnswerList"));
    }

    public Long getOrderNumber() {
        return this.m_OrderNumber;
    }

    public void setOrderNumber(final Long value) {
        this.m_OrderNumber = value;
    }

    public String getCardReader() {
        return this.m_CardReader;
    }

    public void setCardReader(final String value) {
        this.m_CardReader = value;
    }

    /**
     * Returns the stored array itself, so callers can change its bytes in place.
     */
    public byte[] getCardCommand() {
        return this.m_CardCommand;
    }

    public void setCardCommand(final byte[] value) {
        this.m_CardCommand = value;
    }

    public CommandResources getCommandResources() {
        return this.m_CommandResources;
    }

    public void setCommandResources(final CommandResources value) {
        this.m_CommandResources = value;
    }

    public PositiveAnswerList getPositiveAnswerList() {
        return this.m_PositiveAnswerList;
    }

    public void setPositiveAnswerList(final PositiveAnswerList value) {
        this.m_PositiveAnswerList = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:CommandRequest");
        if (this.m_OrderNumber != null)
            xmlSetAttribute(node, "OrderNumber", this.m_OrderNumber.toString());
        if (this.m_CardReader != null)
            xmlSetAttribute(node, "CardReader", this.m_CardReader);
        if (this.m_CardCommand != null)
            xmlAddChild(node, "sixml:CardCommand", ConversionHelper.byteToHexString(this.m_CardCommand));
        // Unlike the fields above, these two are handed to xmlAddChild with no null check.
        xmlAddChild(node, "sixml:CommandResources", this.m_CommandResources);
        xmlAddChild(node, "sixml:PositiveAnswerList", this.m_PositiveAnswerList);
        return node;
    }
}
