/*
 * Holds a response carrying the common header attributes plus optional Features, a terminal id
 * string and LogProviders. An instance comes from one of three constructors. The no-argument one
 * presets function group "Status" and function "FeatureRequest", the second copies another
 * instance, and the third reads a parsed XmlNode. toXmlNode turns the current fields back into a
 * sixml:Response element. Absent attributes and children leave fields null, and null fields are
 * omitted on output, so a read-then-write round trip keeps only what was present.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_FeatureRequest extends SixmlMessage
{
    public Response_FeatureRequest()
    {
        // These defaults apply only here. The XML constructor does not set them, so a node without
        // those attributes yields a null function group and function.
        setFunctionGroup("Status");
        setFunction("FeatureRequest");
    }

    public Response_FeatureRequest(final Response_FeatureRequest o)
    {
        super(o);
        m_FunctionGroup = o.m_FunctionGroup;
        m_Function = o.m_Function;
        m_SequenceNumber = o.m_SequenceNumber;
        m_ResultCode = o.m_ResultCode;
        m_TimeStamp = o.m_TimeStamp;
        // Features and LogProviders are rebuilt through their constructors that take an instance,
        // while TerminalId and the TimeStamp are assigned by reference.
        m_Features = o.m_Features != null ? new Features(o.m_Features) : null;
        m_TerminalId = o.m_TerminalId;
        m_LogProviders = o.m_LogProviders != null ? new LogProviders(o.m_LogProviders) : null;
    }

    public Response_FeatureRequest(final XmlNode node)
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
            // SequenceNumber "7" gives 7 and "" gives 0. A value with non-digits, or outside the
            // long range, throws NumberFormatException.
            m_SequenceNumber = xmlGetAttribute(node, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "SequenceNumber"));
        }
        if (xmlHasAttribute(node, "ResultCode"))
        {
            m_ResultCode = xmlGetAttribute(node, "ResultCode").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ResultCode"));
        }
        if (xmlHasAttribute(node, "TimeStamp"))
        {
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        if (xmlHasChild(node, "sixml:Features"))
        {
            m_Features = new Features(xmlGetChild(node, "sixml:Features"));
        }
        if (xmlHasChild(node, "sixml:TerminalId"))
        {
            // TerminalId is stored from the child's text rather than from an attribute, and
            // toXmlNode writes it back as a text child.
            m_TerminalId = xmlGetChild(node, "sixml:TerminalId").getTextContent();
        }
        if (xmlHasChild(node, "sixml:LogProviders"))
        {
            m_LogProviders = new LogProviders(xmlGetChild(node, "sixml:LogProviders"));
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

    public Features getFeatures()
    {
        return m_Features;
    }

    public void setFeatures(final Features features)
    {
        m_Features = features;
    }

    public String getTerminalId()
    {
        return m_TerminalId;
    }

    public void setTerminalId(final String terminalId)
    {
        m_TerminalId = terminalId;
    }

    public LogProviders getLogProviders()
    {
        return m_LogProviders;
    }

    public void setLogProviders(final LogProviders logProviders)
    {
        m_LogProviders = logProviders;
    }

    @Override
    public XmlNode toXmlNode()
    {
        final XmlNode node = new XmlNode("sixml:Response");
        // This declaration is added unconditionally, before any of the optional attributes.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null)
        {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null)
        {
            xmlSetAttribute(node, "Function", m_Function);
        }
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
        // Features is written first, then TerminalId, then LogProviders. The order of these checks
        // fixes the output order.
        if (m_Features != null)
        {
            xmlAddChild(node, "sixml:Features", m_Features);
        }
        if (m_TerminalId != null)
        {
            xmlAddChild(node, "sixml:TerminalId", m_TerminalId);
        }
        if (m_LogProviders != null)
        {
            xmlAddChild(node, "sixml:LogProviders", m_LogProviders);
        }
        return node;
    }

    /**
     * Builds a Response_FeatureRequest from a node for callers that hold only the
     * SixmlMessageFactories.Factory interface.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(final XmlNode node)
        {
            return new Response_FeatureRequest(node);
        }
    }

    /**
     * Each field stays null unless it is set by a setter, a copied instance or a matching XML
     * attribute or child.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;
    private Features m_Features = null;
    private String m_TerminalId = null;
    private LogProviders m_LogProviders = null;
}
