/*
 * Models the response to the Admin:Deactivate exchange as a SixmlMessage. An instance can be built
 * empty with its function group and function preset, copied from another instance, or parsed from
 * an XmlNode, and toXmlNode turns it back into a sixml:Response element. Parsing and serialising
 * mirror each other: an attribute or child is read only when the node has it and written only when
 * its field is non-null, so a null field is simply absent from the XML. The nested Factory gives
 * callers that hold only an XmlNode a parsed instance through the SixmlMessageFactories.Factory
 * interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * The five attribute fields map to XML attributes of the response element, and the two child
 * fields map to nested sixml elements; every field may be null, and null means absent.
 */
public class Response_Deactivate extends SixmlMessage
{
    /* Attributes */
    /** FunctionGroup */
    private String m_FunctionGroup;
    /** Function */
    private String m_Function;
    /** SequenceNumber */
    private Long m_SequenceNumber;
    /** ResultCode */
    private Long m_ResultCode;
    /** TimeStamp */
    private TimeDate m_TimeStamp;

    /* Children */
    /** PrintData */
    private PrintData m_PrintData;
    /** Counters */
    private Counters m_Counters;

    /**Consturctors
     * Empty message, function group and function set to Admin:Deactivate automatically.
     */
    public Response_Deactivate()
    {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;
        m_Counters = null;
        // The defaults are applied through the setters after the fields are nulled, so a new empty
        // instance reports Admin and Deactivate instead of null.
        setFunctionGroup("Admin");
        setFunction("Deactivate");
    }
    
    /** Copy constructor Response_Deactivate */
    public Response_Deactivate(Response_Deactivate rhs)
    {
        // Attribute fields are assigned by reference, including the TimeDate, while PrintData and
        // Counters are wrapped in new instances from their own copy constructors, so the copy and
        // rhs hold distinct child objects.
        super(rhs);
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;
        m_Counters = null;
        m_FunctionGroup = rhs.m_FunctionGroup;
        m_Function = rhs.m_Function;
        m_SequenceNumber = rhs.m_SequenceNumber;
        m_ResultCode = rhs.m_ResultCode;
        m_TimeStamp = rhs.m_TimeStamp;
        m_PrintData = (rhs.m_PrintData != null ? new PrintData(rhs.m_PrintData) : null);
        m_Counters = (rhs.m_Counters != null ? new Counters(rhs.m_Counters) : null);
    }
    
    /** Constructor that parse the Response_Deactivate from an XML node */
    public Response_Deactivate(XmlNode Node)
    {
        // Unlike the no-argument constructor, this one does not preset Admin and Deactivate;
        // FunctionGroup and Function come only from the node and stay null when it lacks them.
        super();
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;
        m_Counters = null;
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
            // An empty attribute yields 0 rather than null, so SequenceNumber="" parses to 0 and
            // "42" to 42; text that is not a valid long makes Long.parseLong throw
            // NumberFormatException out of this constructor.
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
            // This pattern must match the one used in toXmlNode, otherwise a parsed TimeStamp
            // would not be written back in the same form.
            m_TimeStamp = new TimeDate ("yyyyMMdd'T'HHmmssZ", (xmlGetAttribute(Node, "TimeStamp")));
        }
                
        //Children
        //PrintData
        if (xmlHasChild(Node, "sixml:PrintData"))
        {
            // The child element is handed to PrintData's own XmlNode constructor, which parses its
            // contents.
            m_PrintData = new PrintData(xmlGetChild(Node, "sixml:PrintData"));
        }
        //Counters
        if (xmlHasChild(Node, "sixml:Counters"))
        {
            m_Counters = new Counters(xmlGetChild(Node, "sixml:Counters"));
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
    
    /** PrintData */
    public PrintData getPrintData()
    {
        return m_PrintData;
    }
    
    public void setPrintData(PrintData PrintData)
    {
        this.m_PrintData = PrintData;
    }
    
    /** Counters */
    public Counters getCounters()
    {
        return m_Counters;
    }
    
    public void setCounters(Counters Counters)
    {
        this.m_Counters = Counters;
    }

    @Override
    public XmlNode toXmlNode()
    {
        // The namespace declaration is added to each generated node, and each later attribute or
        // child is emitted only for a non-null field.
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null) xmlSetAttribute(node, "Function", m_Function);
        if (m_SequenceNumber != null) xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        if (m_ResultCode != null) xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        if (m_TimeStamp != null) xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        
        if (m_PrintData != null) xmlAddChild(node, "sixml:PrintData", m_PrintData);
        if (m_Counters != null) xmlAddChild(node, "sixml:Counters", m_Counters);
        return node;
    }
    
    /**
     * Delegates to the XmlNode constructor, so a node lacking FunctionGroup or Function yields a
     * message whose getters return null for them.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode node)
        {
            return new Response_Deactivate(node);
        }
    }
}
