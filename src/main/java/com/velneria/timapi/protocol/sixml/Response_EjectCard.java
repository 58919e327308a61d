/*
 * Models a response message whose function group and function default to "Admin" and "EjectCard".
 * It can be built empty, copied from another instance, or read from a parsed XmlNode, and
 * toXmlNode writes it back out. The XML constructor and toXmlNode handle the same attributes, each
 * optional. An absent attribute leaves its field null, and a null field is left out of the output.
 * Only the no-argument constructor presets the function group and function; the XML constructor
 * takes them from the node alone.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_EjectCard extends SixmlMessage
{
    public Response_EjectCard()
    {
        setFunctionGroup("Admin");
        setFunction("EjectCard");
    }

    public Response_EjectCard(final Response_EjectCard o)
    {
        // The base class takes its own state from o first, and then the five fields here are
        // assigned. The TimeDate reference is therefore shared with o rather than rebuilt.
        super(o);
        m_FunctionGroup = o.m_FunctionGroup;
        m_Function = o.m_Function;
        m_SequenceNumber = o.m_SequenceNumber;
        m_ResultCode = o.m_ResultCode;
        m_TimeStamp = o.m_TimeStamp;
    }

    public Response_EjectCard(final XmlNode node)
    {
        if (xmlHasAttribute(node, "FunctionGroup"))
        {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function"))
        {
            m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber"))
        {
            // An empty attribute maps to 0 instead of throwing. Otherwise Long.parseLong applies,
            // so "42" gives 42, and a non-numeric value throws NumberFormatException out of the
            // constructor.
            m_SequenceNumber = xmlGetAttribute(node, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "SequenceNumber"));
        }
        if (xmlHasAttribute(node, "ResultCode"))
        {
            m_ResultCode = xmlGetAttribute(node, "ResultCode").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ResultCode"));
        }
        if (xmlHasAttribute(node, "TimeStamp"))
        {
            // toXmlNode uses the same pattern string, so a stamp read here is written back in the
            // same layout.
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
    }

    @Override
    public String getFunctionGroup()
    {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(final String functionGroup)
    {
        m_FunctionGroup = functionGroup;
    }

    @Override
    public String getFunction()
    {
        return m_Function;
    }

    public void setFunction(final String function)
    {
        m_Function = function;
    }

    @Override
    public Long getSequenceNumber()
    {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(final Long sequenceNumber)
    {
        m_SequenceNumber = sequenceNumber;
    }

    @Override
    public Long getResultCode()
    {
        return m_ResultCode;
    }

    public void setResultCode(final Long resultCode)
    {
        m_ResultCode = resultCode;
    }

    public TimeDate getTimeStamp()
    {
        return m_TimeStamp;
    }

    public void setTimeStamp(final TimeDate timeStamp)
    {
        m_TimeStamp = timeStamp;
    }

    @Override
    public XmlNode toXmlNode()
    {
        final XmlNode node = new XmlNode("sixml:Response");
        // The namespace declaration is written on every call. Even when all fields are null, the
        // result is an element carrying just that attribute.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null)
        {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null)
        {
            xmlSetAttribute(node, "Function", m_Function);
        }
        // An empty SequenceNumber that was read in as 0 is written back as "0", so a
        // read-then-write round trip does not reproduce the empty attribute.
        if (m_SequenceNumber != null)
        {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }
        if (m_ResultCode != null)
        {
            xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        }
        if (m_TimeStamp != null)
        {
            xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        return node;
    }

    /**
     * Builds this message from a node for code that works only through the
     * SixmlMessageFactories.Factory interface.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(final XmlNode node)
        {
            return new Response_EjectCard(node);
        }
    }

    /**
     * Each field is null when its value is absent, and toXmlNode omits null fields.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;
}
