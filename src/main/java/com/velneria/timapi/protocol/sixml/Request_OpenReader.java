/*
 * Represents an Admin request that opens the reader. Like the other attribute-only requests, it
 * holds a function group, a function name and an optional sequence number. Instances come from the
 * defaulting constructor, the copy constructor or the XML constructor. toXmlNode writes them back
 * as a sixml:Request element without child elements, and Factory wraps the XML constructor for
 * generic message creation.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_OpenReader extends SixmlMessage {
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;

    /**
     * Presets "Admin" and "OpenReader" through the setters. The sequence number must be set
     * separately if it is to appear.
     */
    public Request_OpenReader()
    {
        setFunctionGroup("Admin");
        setFunction("OpenReader");
    }

    public Request_OpenReader(Request_OpenReader _OpenReader)
    {
        super(_OpenReader);
        m_FunctionGroup = _OpenReader.m_FunctionGroup;
        m_Function = _OpenReader.m_Function;
        m_SequenceNumber = _OpenReader.m_SequenceNumber;
    }

    /**
     * Reads only the node's attributes and ignores any child elements. Missing attributes leave
     * their fields null.
     */
    public Request_OpenReader(XmlNode _node)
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
            // An empty value maps to 0, and text that is not a valid long throws
            // NumberFormatException from Long.parseLong.
            m_SequenceNumber = xmlGetAttribute(_node, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(_node, "SequenceNumber"));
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

    @Override
    public XmlNode toXmlNode()
    {
        XmlNode node;
        node = new XmlNode("sixml:Request");

        // Always emitted, so even a message whose fields are all null yields a namespaced element.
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

        return node;
    }

    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode _source)
        {
            return new Request_OpenReader(_source);
        }
    }
}
