/*
 * Represents an Admin request that opens a maintenance window and holds only a function group, a
 * function name and an optional sequence number. It is created with defaults, copied field by
 * field, or parsed from an XmlNode. toXmlNode writes it back as a sixml:Request element that has
 * attributes but no children. The nested Factory hands the XML constructor to code that builds
 * messages generically.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_OpenMaintenanceWindow extends SixmlMessage {
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;

    /**
     * The sequence number is left null, so it is omitted from the output until setSequenceNumber
     * is called.
     */
    public Request_OpenMaintenanceWindow()
    {
        setFunctionGroup("Admin");
        setFunction("OpenMaintenanceWindow");
    }

    /**
     * All copied fields are immutable String and Long values, so sharing the references gives an
     * independent copy.
     */
    public Request_OpenMaintenanceWindow(Request_OpenMaintenanceWindow _OpenMaintenanceWindow)
    {
        super(_OpenMaintenanceWindow);
        m_FunctionGroup = _OpenMaintenanceWindow.m_FunctionGroup;
        m_Function = _OpenMaintenanceWindow.m_Function;
        m_SequenceNumber = _OpenMaintenanceWindow.m_SequenceNumber;
    }

    /**
     * Attributes missing from the node keep their null values, because no defaults are applied
     * here.
     */
    public Request_OpenMaintenanceWindow(XmlNode _node)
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
            // For example, SequenceNumber="42" gives 42, while SequenceNumber="" gives 0 rather
            // than null.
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

        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null)
        {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }

        if (m_Function != null)
        {
            xmlSetAttribute(node, "Function", m_Function);
        }

        // Null means the value was never set or parsed, and the attribute is then left out rather
        // than written empty.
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
            return new Request_OpenMaintenanceWindow(_source);
        }
    }
}
