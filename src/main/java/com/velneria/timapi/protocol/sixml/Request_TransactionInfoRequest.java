/*
 * Models the TransactionInfoRequest request of the Status group as a SixmlMessage with only the
 * function group, function and sequence number attributes. It can be created with default
 * identifiers, copied, read from an XmlNode or written to a sixml:Request node. Reading fills only
 * the attributes that exist, and writing emits only those that are non-null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_TransactionInfoRequest extends SixmlMessage {

    /**
     * Leaves the sequence number null, which makes toXmlNode omit that attribute for a freshly
     * built request.
     */
    public Request_TransactionInfoRequest() {
        setFunctionGroup("Status");
        setFunction("TransactionInfoRequest");
    }

    public Request_TransactionInfoRequest(final Request_TransactionInfoRequest message) {
        super(message);
        m_FunctionGroup = message.m_FunctionGroup;
        m_Function = message.m_Function;
        // Reference copies are enough here because String and Long cannot be modified after
        // creation.
        m_SequenceNumber = message.m_SequenceNumber;
    }

    public Request_TransactionInfoRequest(final XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function")) {
            m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            // A present but empty SequenceNumber becomes 0, "128" becomes 128, and text that is
            // not a valid long throws NumberFormatException.
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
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

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:Request");
        // The namespace declaration is always written, so the result stays well-formed even when
        // every other field is null.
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
        return node;
    }

    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;

    /**
     * Parses the node with the XmlNode constructor and returns the result as a SixmlMessage.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        @Override
        public SixmlMessage createMessage(final XmlNode node) {
            return new Request_TransactionInfoRequest(node);
        }
    }
}
