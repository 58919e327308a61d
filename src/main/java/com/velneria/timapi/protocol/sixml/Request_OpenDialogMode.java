/*
 * Represents an Admin request that opens dialog mode. It carries a function group, a function
 * name, an optional sequence number and an optional silent flag. A message is built with defaults
 * through the no-argument constructor, copied from another, or parsed from an XmlNode. Setters
 * then adjust it, and toXmlNode turns it back into a sixml:Request element. Null fields are left
 * out of the output, and the nested Factory lets generic parsing code create this type from a
 * node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_OpenDialogMode extends SixmlMessage {
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Boolean m_SilentFlag = null;

    /**
     * Only the group and function are preset. The sequence number and silent flag stay null and
     * are not written until they are set.
     */
    public Request_OpenDialogMode()
    {
        setFunctionGroup("Admin");
        setFunction("OpenDialogMode");
    }

    public Request_OpenDialogMode(Request_OpenDialogMode _OpenDialogMode)
    {
        super(_OpenDialogMode);
        m_FunctionGroup = _OpenDialogMode.m_FunctionGroup;
        m_Function = _OpenDialogMode.m_Function;
        m_SequenceNumber = _OpenDialogMode.m_SequenceNumber;
        m_SilentFlag = _OpenDialogMode.m_SilentFlag;
    }

    /**
     * Unlike the no-argument constructor, this applies no defaults, so a node without
     * FunctionGroup or Function leaves that field null.
     */
    public Request_OpenDialogMode(XmlNode _node)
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
            // An empty attribute becomes 0, so "" is later written back as "0". Non-numeric text
            // makes Long.parseLong throw NumberFormatException.
            m_SequenceNumber = (xmlGetAttribute(_node, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(_node, "SequenceNumber")));
        }

        if (xmlHasChild(_node, "sixml:SilentFlag"))
        {
            // Only the exact text "1" yields true; "0", "true" or blank text all give false.
            m_SilentFlag = (xmlGetChild(_node, "sixml:SilentFlag").getTextContent().equals("1"));
        }
    }

    @Override
    public String getFunctionGroup()
    {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String _member)
    {
        m_FunctionGroup = _member;
    }

    @Override
    public String getFunction()
    {
        return m_Function;
    }

    public void setFunction(String _member)
    {
        m_Function = _member;
    }

    @Override
    public Long getSequenceNumber()
    {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long _member)
    {
        m_SequenceNumber = _member;
    }

    public Boolean getSilentFlag()
    {
        return m_SilentFlag;
    }

    public void setSilentFlag(Boolean _member)
    {
        m_SilentFlag = _member;
    }

    @Override
    public XmlNode toXmlNode()
    {
        XmlNode node;
        node = new XmlNode("sixml:Request");

        // The namespace declaration is written every time, even when no other field is set.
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

        if (m_SilentFlag != null)
        {
            // Writes the flag as "1" or "0", the same form the XML constructor reads back.
            xmlAddChild(node, "sixml:SilentFlag", m_SilentFlag ? "1" : "0");
        }

        return node;
    }

    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode _source)
        {
            return new Request_OpenDialogMode(_source);
        }
    }
}
