/*
 * Models the response to the Remote:DeviceMaintenance exchange as a SixmlMessage that has only the
 * five common response attributes and no child elements. It can be created empty with function
 * group and function preset, copied, or parsed from an XmlNode, and toXmlNode writes it back as a
 * sixml:Response element containing only the attributes whose fields are non-null. The nested
 * Factory exposes the parsing constructor through the SixmlMessageFactories.Factory interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * The fields are initialised to null at their declarations, so none of the constructors has to
 * null them before use.
 */
public class Response_DeviceMaintenance extends SixmlMessage
{
    /* Attributes */
    /** FunctionGroup */
    private String m_FunctionGroup = null;
    /** Function */
    private String m_Function = null;
    /** SequenceNumber */
    private Long m_SequenceNumber = null;
    /** ResultCode */
    private Long m_ResultCode = null;
    /** TimeStamp */
    private TimeDate m_TimeStamp = null;


    /**Consturctors
     * Empty message, function group and function set to Remote:DeviceMaintenance automatically.
     */
    public Response_DeviceMaintenance()
    {
        // These setters override the null declaration defaults, so a new empty instance reports
        // Remote and DeviceMaintenance.
        setFunctionGroup("Remote");
        setFunction("DeviceMaintenance");
    }
    
    /** Copy constructor Response_DeviceMaintenance */
    public Response_DeviceMaintenance(Response_DeviceMaintenance rhs)
    {
        // All five fields are assigned by reference, including the TimeDate, so the copy and rhs
        // hold the same TimeStamp object.
        super(rhs);
        m_FunctionGroup = rhs.m_FunctionGroup;
        m_Function = rhs.m_Function;
        m_SequenceNumber = rhs.m_SequenceNumber;
        m_ResultCode = rhs.m_ResultCode;
        m_TimeStamp = rhs.m_TimeStamp;
    }
    
    /** Constructor that parse the Response_DeviceMaintenance from an XML node */
    public Response_DeviceMaintenance(XmlNode Node)
    {
        // No Remote or DeviceMaintenance defaults are set here; both stay null unless the node
        // supplies the attributes.
        super();
        //FunctionGroups
        if (xmlHasAttribute(Node, "FunctionGroup"))
        {
            m_FunctionGroup = xmlGetAttribute(Node, "FunctionGroup");
        }
        //Functions
        if (xmlHasAttribute(Node, "Function"))
        {
            m_Function = xmlGetAttribute(Node, "Function");
        }
        //SequenceNumbers
        if (xmlHasAttribute(Node, "SequenceNumber"))
        {
            // An empty attribute yields 0 rather than null, e.g. SequenceNumber="" gives 0 and "5"
            // gives 5; non-numeric text throws NumberFormatException from Long.parseLong, as it
            // does for ResultCode below.
            m_SequenceNumber = (!xmlGetAttribute(Node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(Node, "SequenceNumber")) : 0);
        }
        //ResultCodes
        if (xmlHasAttribute(Node, "ResultCode"))
        {
            m_ResultCode = (!xmlGetAttribute(Node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(Node, "ResultCode")) : 0);
        }
        //TimeStamps
        if (xmlHasAttribute(Node, "TimeStamp"))
        {
            // The pattern must stay identical to the one in toXmlNode so that a parsed timestamp
            // is written back in the same form.
            m_TimeStamp = new TimeDate ("yyyyMMdd'T'HHmmssZ", (xmlGetAttribute(Node, "TimeStamp")));
        }
    }
    
    /* Getters / Setters */
    /** FunctionGroup */
    @Override
    public String getFunctionGroup()
    {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String FunctionGroup)
    {
        this.m_FunctionGroup = FunctionGroup;
    }

    /** Function */
    @Override
    public String getFunction()
    {
        return m_Function;
    }    

    public void setFunction(String Function)
    {
        this.m_Function = Function;
    }

    /** SequenceNumber */
    @Override
    public Long getSequenceNumber()
    {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long SequenceNumber)
    {
        this.m_SequenceNumber = SequenceNumber;
    }

    /** ResultCode */
    @Override
    public Long getResultCode()
    {
        return m_ResultCode;
    }

    public void setResultCode(Long ResultCode)
    {
        this.m_ResultCode = ResultCode;
    }

    /** TimeStamp */
    public TimeDate getTimeStamp()
    {
        return m_TimeStamp;
    }
    
    public void setTimeStamp(TimeDate TimeStamp)
    {
        this.m_TimeStamp = TimeStamp;
    }
    

    @Override
    public XmlNode toXmlNode()
    {
        // The namespace declaration is added to each generated node, and no child elements are
        // added because this response defines none.
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null) xmlSetAttribute(node, "Function", m_Function);
        if (m_SequenceNumber != null) xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        if (m_ResultCode != null) xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        if (m_TimeStamp != null) xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        
        return node;
    }
    
    /**
     * Delegates to the XmlNode constructor, so missing attributes leave the matching getters
     * returning null.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode node)
        {
            return new Response_DeviceMaintenance(node);
        }
    }
}
