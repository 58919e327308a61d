/*
 * Represents a Dialog request asking the terminal to print ticket data. It holds the header
 * attributes plus one optional TicketData text. Construction works like the other request types:
 * defaults through the no-argument constructor, a field-by-field copy, or parsing from an XmlNode,
 * with the ticket taken from the sixml:TicketData child. toXmlNode writes the header as attributes
 * of sixml:Request and the ticket as a child, each only when non-null. Factory hands the XML
 * constructor to generic parsing code.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_PrintOnTerminal extends SixmlMessage {
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private String m_TicketData = null;

    /**
     * Presets "Dialog" and "PrintOnTerminal". The ticket data stays null, so no TicketData child
     * is written until setTicketData is called.
     */
    public Request_PrintOnTerminal()
    {
        setFunctionGroup("Dialog");
        setFunction("PrintOnTerminal");
    }

    public Request_PrintOnTerminal(Request_PrintOnTerminal _PrintOnTerminal)
    {
        super(_PrintOnTerminal);
        m_FunctionGroup = _PrintOnTerminal.m_FunctionGroup;
        m_Function = _PrintOnTerminal.m_Function;
        m_SequenceNumber = _PrintOnTerminal.m_SequenceNumber;
        // Strings and Long are immutable, so copying the references is enough for an independent
        // copy.
        m_TicketData = _PrintOnTerminal.m_TicketData;
    }

    /**
     * No defaults apply here, and a missing TicketData child leaves the field null rather than
     * empty.
     */
    public Request_PrintOnTerminal(XmlNode _node)
    {
        if (xmlHasAttribute(_node, "FunctionGroup"))
        {
            m_FunctionGroup = xmlGetAttribute(_node, "FunctionGroup");
        }

        if (xmlHasAttribute(_node, "Function"))
        {
            m_Function = xmlGetAttribute(_node, "Function");
        }

        if (xmlHasAttribute(_node, "SequenceNumber"))
        {
            // An empty SequenceNumber parses as 0. For instance, "7" gives 7, while "" gives 0,
            // which toXmlNode later writes as "0".
            m_SequenceNumber = xmlGetAttribute(_node, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(_node, "SequenceNumber"));
        }

        if (xmlHasChild(_node, "sixml:TicketData"))
        {
            m_TicketData = xmlGetChild(_node, "sixml:TicketData").getTextContent();
        }
    }

    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String m_FunctionGroup) {
        this.m_FunctionGroup = m_FunctionGroup;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String m_Function) {
        this.m_Function = m_Function;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long m_SequenceNumber) {
        this.m_SequenceNumber = m_SequenceNumber;
    }

    public String getTicketData() {
        return m_TicketData;
    }

    public void setTicketData(String m_TicketData) {
        this.m_TicketData = m_TicketData;
    }

    @Override
    public XmlNode toXmlNode()
    {
        XmlNode node;
        node = new XmlNode("sixml:Request");

        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null)
        {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }

        if (m_Function != null)
        {
            xmlSetAttribute(node, "Function", m_Function);
        }

        if (m_SequenceNumber != null)
        {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }

        // An empty string is not null, so it still produces an empty TicketData child; only null
        // leaves the child out.
        if (m_TicketData != null)
        {
            xmlAddChild(node, "sixml:TicketData", m_TicketData);
        }

        return node;
    }

    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode _source)
        {
            return new Request_PrintOnTerminal(_source);
        }
    }
}
