/*
 * Models the Status-group SystemInformation request as a SixmlMessage whose single optional
 * payload is an EcrData child. Instances come from the default constructor, a copy constructor, or
 * an XmlNode parse, and toXmlNode writes the same attributes and child back out. Reading and
 * writing are symmetric: a field is filled only when its attribute or child exists, and it is
 * serialized only when it is non-null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_SystemInformation extends SixmlMessage {

    /**
     * No EcrData and no sequence number are set here, so both are absent from the XML that
     * toXmlNode produces for a fresh instance.
     */
    public Request_SystemInformation() {
        setFunctionGroup("Status");
        setFunction("SystemInformation");
    }

    public Request_SystemInformation(final Request_SystemInformation message) {
        super(message);
        m_FunctionGroup = message.m_FunctionGroup;
        m_Function = message.m_Function;
        m_SequenceNumber = message.m_SequenceNumber;
        // EcrData is copied through its own copy constructor, so the two messages do not share
        // that object; a null source value stays null.
        m_EcrData = (message.m_EcrData != null) ? new EcrData(message.m_EcrData) : null;
    }

    public Request_SystemInformation(final XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function")) {
            m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            // An empty string maps to 0 instead of failing in Long.parseLong, while malformed
            // digits still throw NumberFormatException.
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
        }
        if (xmlHasChild(node, "sixml:EcrData")) {
            // The EcrData child is parsed by EcrData's XmlNode constructor; a missing child leaves
            // the field null.
            m_EcrData = new EcrData(xmlGetChild(node, "sixml:EcrData"));
        }
    }

    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(final String value) {
        m_FunctionGroup = value;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(final String value) {
        m_Function = value;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(final Long value) {
        m_SequenceNumber = value;
    }

    public EcrData getEcrData() {
        return m_EcrData;
    }

    public void setEcrData(final EcrData value) {
        m_EcrData = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:Request");
        // The namespace declaration is always present, so the prefixed element names are valid
        // even when no other attribute is set.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null) {
            xmlSetAttribute(node, "Function", m_Function);
        }
        if (m_SequenceNumber != null) {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }
        if (m_EcrData != null) {
            xmlAddChild(node, "sixml:EcrData", m_EcrData);
        }
        return node;
    }

    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private EcrData m_EcrData = null;

    /**
     * Returns a new message parsed with the XmlNode constructor.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        @Override
        public SixmlMessage createMessage(final XmlNode node) {
            return new Request_SystemInformation(node);
        }
    }
}
