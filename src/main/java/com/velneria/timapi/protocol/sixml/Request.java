/*
 * Represents a generic sixml:Request message whose content is only its FunctionGroup, Function,
 * SequenceNumber and Repeat attributes, with no child elements. The XML constructor reads
 * whichever of these attributes exist, and toXmlNode writes back the non-null ones. The nested
 * Factory builds a Request from a parsed node. The default constructor leaves FunctionGroup and
 * Function null, so they are left out of the output until a caller sets them.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request extends SixmlMessage
{
    private String m_FunctionGroup;         /*identification of the command group.  */
    private String m_Function;              /*identification of the command.  */
    private Long m_SequenceNumber;
    private Long m_Repeat;

    /* Default constructor */
    public Request()
    {
        super();
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_Repeat = null;
    }

    /* Copy constructor */
    public Request(Request that) {
        super(that);
        m_FunctionGroup = that.m_FunctionGroup;
        m_Function = that.m_Function;
        m_SequenceNumber = that.m_SequenceNumber;
        m_Repeat = that.m_Repeat;
    }

    /* Constructor for reading from its XML node */
    public Request(XmlNode xmlDocSubNode)
    {
        super();
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_Repeat = null;
        if (xmlHasAttribute(xmlDocSubNode, "FunctionGroup")) m_FunctionGroup = xmlGetAttribute(xmlDocSubNode, "FunctionGroup");
        if (xmlHasAttribute(xmlDocSubNode, "Function")) m_Function = xmlGetAttribute(xmlDocSubNode, "Function");
        // An empty attribute is read as 0, and other text goes through Long.parseLong, so
        // SequenceNumber="7" gives 7 and a non-numeric value throws NumberFormatException. Repeat
        // below follows the same rule.
        if (xmlHasAttribute(xmlDocSubNode, "SequenceNumber")) m_SequenceNumber = (xmlGetAttribute(xmlDocSubNode, "SequenceNumber").isEmpty()) ? (long)0 : Long.parseLong(xmlGetAttribute(xmlDocSubNode, "SequenceNumber"));
        if (xmlHasAttribute(xmlDocSubNode, "Repeat")) m_Repeat = (xmlGetAttribute(xmlDocSubNode, "Repeat").isEmpty()) ? (long)0 : Long.parseLong(xmlGetAttribute(xmlDocSubNode, "Repeat"));
    }

    /**
     * Overrides the SixmlMessage accessor, so code holding only the base type can read the group.
     */
    @Override
    public String getFunctionGroup()
    {
        return m_FunctionGroup;
    }
    public void setFunctionGroup(String value)
    {
        m_FunctionGroup = value;
    }

    @Override
    public String getFunction()
    {
        return m_Function;
    }
    public void setFunction(String value)
    {
        m_Function = value;
    }

    @Override
    public Long getSequenceNumber()
    {
        return m_SequenceNumber;
    }
    public void setSequenceNumber(Long value)
    {
        m_SequenceNumber = value;
    }

    public Long getRepeat()
    {
        return m_Repeat;
    }
    public void setRepeat(Long value)
    {
        m_Repeat = value;
    }

    @Override
    public XmlNode toXmlNode()
    {
        XmlNode xmlNode = new XmlNode("sixml:Request");
        // The namespace declaration for the sixml prefix is set on every serialized request,
        // before the optional attributes, because the element and attribute names use that prefix.
        xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null) xmlSetAttribute(xmlNode, "Function", m_Function);
        if (m_SequenceNumber != null) xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
        if (m_Repeat != null) xmlSetAttribute(xmlNode, "Repeat", m_Repeat.toString());
        return xmlNode;
    }

    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode node)
        {
            // Parses the node with the XML constructor, so any number-format failure there
            // propagates out of createMessage.
            return new Request(node);
        }
    }
}
