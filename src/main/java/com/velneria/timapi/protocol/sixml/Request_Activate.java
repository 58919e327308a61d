/*
 * Models the activation request, a sixml:Request element that its default constructor labels
 * Admin/Activate. It has an optional sequence number attribute, an optional UsrId child element
 * holding a number as text, and an optional merchant option list container. Parsing and
 * serializing mirror each other field for field. The copy constructor clones the merchant option
 * list and shares the immutable scalar values. The nested Factory builds an instance from a parsed
 * node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Activate extends SixmlMessage
{
    private String m_FunctionGroup;  /*identification of the command group.  */
    private String m_Function;       /*identification of the command.  */
    private Long m_SequenceNumber;
    private Long m_UsrId;          /*optional.  */
    private MerchantOptionList m_MerchantOptionList;    /*optional.  */

    /* Default constructor */
    public Request_Activate()
    {
        super();
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_UsrId = null;
        m_MerchantOptionList = null;
        // Sets the command identity for a new request. The XML constructor does not do this, so a
        // parsed node without these attributes keeps them null.
        setFunctionGroup("Admin");
        setFunction("Activate");
    }

    /* Copy constructor - performs a deep copy */
    public Request_Activate(Request_Activate that) {
        super(that);
        m_FunctionGroup = that.m_FunctionGroup;
        m_Function = that.m_Function;
        m_SequenceNumber = that.m_SequenceNumber;
        // UsrId is an immutable Long, so sharing the reference is enough; only the merchant option
        // list gets its own copy.
        m_UsrId = that.m_UsrId;
        m_MerchantOptionList = that.m_MerchantOptionList != null ? new MerchantOptionList(that.m_MerchantOptionList) : null;
    }

    /* Constructor for reading from its XML node */
    public Request_Activate(XmlNode xmlDocSubNode)
    {
        super();
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_UsrId = null;
        m_MerchantOptionList = null;
        if (xmlHasAttribute(xmlDocSubNode, "FunctionGroup")) m_FunctionGroup = xmlGetAttribute(xmlDocSubNode, "FunctionGroup");
        if (xmlHasAttribute(xmlDocSubNode, "Function")) m_Function = xmlGetAttribute(xmlDocSubNode, "Function");
        if (xmlHasAttribute(xmlDocSubNode, "SequenceNumber")) m_SequenceNumber = (xmlGetAttribute(xmlDocSubNode, "SequenceNumber").isEmpty()) ? (long)0 : Long.parseLong(xmlGetAttribute(xmlDocSubNode, "SequenceNumber"));
        // Unlike SequenceNumber, UsrId comes from the text of a child element, not an attribute.
        // An empty element gives 0, "42" gives 42, and non-numeric text throws
        // NumberFormatException.
        if (xmlHasChild(xmlDocSubNode, "sixml:UsrId")) m_UsrId = (xmlGetChild(xmlDocSubNode, "sixml:UsrId").getTextContent().isEmpty()) ? (long)0 : Long.parseLong(xmlGetChild(xmlDocSubNode, "sixml:UsrId").getTextContent());
        if (xmlHasChild(xmlDocSubNode, "sixml:MerchantOptionList")) m_MerchantOptionList = new MerchantOptionList(xmlGetChild(xmlDocSubNode, "sixml:MerchantOptionList"));
    }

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

    public Long getUsrId()
    {
        return m_UsrId;
    }
    public void setUsrId(Long value)
    {
        m_UsrId = value;
    }

    public MerchantOptionList getMerchantOptionList()
    {
        return m_MerchantOptionList;
    }
    public void setMerchantOptionList(MerchantOptionList value)
    {
        m_MerchantOptionList = value;
    }

    @Override
    public XmlNode toXmlNode()
    {
        XmlNode xmlNode = new XmlNode("sixml:Request");
        xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null) xmlSetAttribute(xmlNode, "Function", m_Function);
        if (m_SequenceNumber != null) xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
        // Written as a text child holding the decimal form of the value, the same form the parser
        // reads back.
        if (m_UsrId != null) xmlAddChild(xmlNode, "sixml:UsrId", m_UsrId.toString());
        // Placed after UsrId, and left out when null.
        if (m_MerchantOptionList != null) xmlAddChild(xmlNode, "sixml:MerchantOptionList", m_MerchantOptionList);
        return xmlNode;
    }

    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode node)
        {
            return new Request_Activate(node);
        }
    }
}
