package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

/**
 * The SIX Deactivate request.
 */
public class Request_Deactivate extends SixmlMessage {

    /**
     * Like the DccRates request, this message carries only the header attributes and has no child
     * elements.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;

    /**
     * Default constructor, creates a new FunctionGroup=Admin Function=Deactivate
     * request.
     */
    public Request_Deactivate() {

        // set the function name
        setFunctionGroup("Admin");
        // These defaults apply only when the object is built in code; the XML constructor does not
        // fill them in.
        setFunction("Deactivate");
    }

    /**
     * Creates a deep copy of the passed instance.
     *
     * @param copy Object to copy
     */
    public Request_Deactivate(final Request_Deactivate copy) {
        super(copy);

        m_FunctionGroup = copy.m_FunctionGroup;
        m_Function = copy.m_Function;
        // A reference copy is enough here because String and Long are immutable.
        m_SequenceNumber = copy.m_SequenceNumber;
    }

    /**
     * Create new instance based on the passed XML node.
     *
     * @param xmlNode SIXML document node
     */
    public Request_Deactivate(final XmlNode xmlNode) {

        // get the function name
        if (xmlHasAttribute(xmlNode, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
        }

        if (xmlHasAttribute(xmlNode, "Function")) {
            m_Function = xmlGetAttribute(xmlNode, "Function");
        }

        if (xmlHasAttribute(xmlNode, "SequenceNumber")) {
            // An empty attribute becomes 0 and is written back as "0"; text that is not a number
            // throws NumberFormatException.
            m_SequenceNumber = (xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")));
        }
    }

    /**
     * The optional function group of this request.
     *
     * @return Function group
     */
    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    /**
     * The optional function group of this request.
     *
     * @param value Function group
     */
    public void setFunctionGroup(final String value) {
        m_FunctionGroup = value;
    }

    /**
     * The name of the encapsulated function.
     *
     * @return Function name
     */
    @Override
    public String getFunction() {
        return m_Function;
    }

    /**
     * The name of the encapsulated function.
     *
     * @param value Function name
     */
    public void setFunction(final String value) {
        m_Function = value;
    }

    /**
     * The optional sequence number of this request.
     *
     * @return Sequence number
     */
    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    /**
     * The optional sequence number of this request.
     *
     * @param value Sequence number
     */
    public void setSequenceNumber(final Long value) {
        m_SequenceNumber = value;
    }

    /**
     * Create a XML document for this request.
     *
     * @return XML node
     */
    @Override
    public XmlNode toXmlNode() {
        final XmlNode xmlRequest = new XmlNode("sixml:Request");
        // The sixml namespace is declared on the root so that the prefixed name resolves; null
        // fields are left out of the output.
        xmlSetAttribute(xmlRequest, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) {
            xmlSetAttribute(xmlRequest, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null) {
            xmlSetAttribute(xmlRequest, "Function", m_Function);
        }
        if (m_SequenceNumber != null) {
            xmlSetAttribute(xmlRequest, "SequenceNumber", m_SequenceNumber.toString());
        }
        return xmlRequest;
    }

    /**
     * Factory capable of creating Request_Deactivate instances.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        /**
         * Create a sub-class of SixmlMessage.
         *
         * @param xmlNode Node from which to create the message
         * @return Created SixmlMessage instance
         */
        @Override
        public SixmlMessage createMessage(final XmlNode xmlNode) {
            // The factory builds the message only through the XML constructor, with no default
            // values applied.
            return new Request_Deactivate(xmlNode);
        }
    }
}
