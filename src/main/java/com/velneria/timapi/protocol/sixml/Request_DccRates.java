package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

/**
 * The SIX DCC rates request.
 *
 */
public class Request_DccRates extends SixmlMessage {
    
    /**
     * This request carries only the three header attributes and no child elements.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;

    /**
     * Default constructor, creates a new FunctionGroup=Admin Function=DccRates request.
     */
    public Request_DccRates() {

        // set the function name
        setFunctionGroup("Admin");
        // These defaults apply only to the no-argument constructor; a parsed node without these
        // attributes leaves them null.
        setFunction("DccRates");
    }

    /**
     * Creates a deep copy of the passed instance.
     *
     * @param copy Object to copy
     */
    public Request_DccRates(final Request_DccRates copy) {
        super(copy);

        // All the fields are immutable String or Long values, so copying the references gives an
        // independent copy.
        m_FunctionGroup = copy.m_FunctionGroup;
        m_Function = copy.m_Function;
        m_SequenceNumber = copy.m_SequenceNumber;
    }

    /**
     * Create new instance based on the passed XML node.
     *
     * @param xmlNode SIXML request node
     */
    public Request_DccRates(final XmlNode xmlNode) {

        // get the function name
        if (xmlHasAttribute(xmlNode, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
        }

        if (xmlHasAttribute(xmlNode, "Function")) {
            m_Function = xmlGetAttribute(xmlNode, "Function");
        }

        if (xmlHasAttribute(xmlNode, "SequenceNumber")) {
            // An empty SequenceNumber attribute becomes 0, not null; text that is not a number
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
     * Create a dom structure from the message content.
     *
     * @return Request XML node
     */
    @Override
    public XmlNode toXmlNode() {
        final XmlNode xmlRequest = new XmlNode("sixml:Request");
        // The sixml namespace is declared here so that the prefixed element name resolves; a null
        // attribute value is never written.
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
     * Factory capable of creating Request_DccRates instances.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        /**
         * Create a subclass of SixmlMessage.
         *
         * @param xmlNode Node from which to create the message
         * @return Created SixmlMessage instance
         */
        @Override
        public SixmlMessage createMessage(final XmlNode xmlNode) {
            // The factory creates instances only from XML, without the default FunctionGroup and
            // Function values.
            return new Request_DccRates(xmlNode);
        }
    }    
}
