/*
 * Models a response message whose function group is Admin and whose function is Reboot; it carries
 * only header attributes and no child elements. Its fields are filled by the default constructor's
 * fixed values plus setters, by copying another instance, or by reading a parsed XmlNode.
 * toXmlNode writes the non-null fields back as attributes of a sixml:Response root, and the nested
 * Factory exposes the XmlNode constructor to generic message creation.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Reboot  extends SixmlMessage
{
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;

    public Response_Reboot()
    {
        this.setFunctionGroup("Admin");
        this.setFunction("Reboot");
    }

    /**
     * Every field is assigned by reference, including the TimeDate, so both instances share the
     * same timestamp object.
     */
    public Response_Reboot(Response_Reboot other)
    {
        super(other);

        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_SequenceNumber = other.m_SequenceNumber;
        m_ResultCode = other.m_ResultCode;
        m_TimeStamp = other.m_TimeStamp;
    }

    /**
     * Missing attributes stay null and are later left out by toXmlNode, and unlike the default
     * constructor nothing is filled in. An empty SequenceNumber or ResultCode becomes 0, while
     * non-numeric text such as "x1" throws NumberFormatException.
     */
    public Response_Reboot(XmlNode xmlNode)
    {
        if( xmlHasAttribute(xmlNode, "FunctionGroup") )
        {
            m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
        }
        if( xmlHasAttribute(xmlNode, "Function") )
        {
            m_Function = xmlGetAttribute(xmlNode, "Function");
        }
        if( xmlHasAttribute(xmlNode, "SequenceNumber") )
        {
            m_SequenceNumber = (xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) : 0;
        }
        if( xmlHasAttribute(xmlNode, "ResultCode") )
        {
            m_ResultCode = (xmlGetAttribute(xmlNode, "ResultCode").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode")) : 0;
        }
        if( xmlHasAttribute(xmlNode, "TimeStamp") )
        {
            // Uses the same pattern as toXmlNode, so the two must change together.
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
        }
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

    @Override
    public Long getResultCode()
    {
        return m_ResultCode;
    }

    public void setResultCode(Long value)
    {
        m_ResultCode = value;
    }

    public TimeDate getTimeStamp()
    {
        return m_TimeStamp;
    }

    public void setTimeStamp(TimeDate value)
    {
        m_TimeStamp = value;
    }

    @Override
    public XmlNode toXmlNode()
    {
        // The element gets no children: the output consists only of the namespace declaration and
        // whichever header attributes are set.
        XmlNode xmlNode = new XmlNode("sixml:Response");
        xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");

        if(m_FunctionGroup != null)
        {
            xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
        }
        if(m_Function != null)
        {
            xmlSetAttribute(xmlNode, "Function", m_Function);
        }
        if(m_SequenceNumber != null)
        {
            xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
        }
        if(m_ResultCode != null)
        {
            xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());
        }
        if(m_TimeStamp != null)
        {
            xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ") );
        }

        return xmlNode;
    }

    /**
     * Stateless adapter that hands the parsed node to the XmlNode constructor.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode xmlNode)
        {
            return new Response_Reboot(xmlNode);
        }
    }
}
