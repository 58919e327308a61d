/*
 * Models the administrative reconfiguration response as a SIXml message holding the function
 * identifiers, sequence number, result code, timestamp and optional PrintData. Instances are
 * created empty with Admin/Reconfig defaults, copied, or read from an XmlNode, and toXmlNode
 * serialises them as a sixml:Response element. The nested Factory lets the SixmlMessageFactories
 * registry build one from a parsed node. Null fields mark absent values on both input and output.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Reconfig extends SixmlMessage
{
    /**
     * Uses the XmlNode constructor, so Function and FunctionGroup come only from the node and are
     * null if it lacks them.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode node)
        {
            return new Response_Reconfig(node);
        }
    }

    /**
     * Sets only FunctionGroup "Admin" and Function "Reconfig", leaving every other field null
     * until assigned.
     */
    public Response_Reconfig()
    {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;

        setFunctionGroup("Admin");
        setFunction("Reconfig");
    }

    /**
     * PrintData is rebuilt by its copy constructor. The TimeDate and the immutable String and Long
     * values are shared references with other.
     */
    public Response_Reconfig(Response_Reconfig other)
    {
        super(other);

        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;

        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_SequenceNumber = other.m_SequenceNumber;
        m_ResultCode = other.m_ResultCode;
        m_TimeStamp = other.m_TimeStamp;
        m_PrintData = other.m_PrintData != null ? new PrintData(other.m_PrintData) : null;
    }

    /**
     * Attributes and the PrintData child are read only when present. A missing one leaves its
     * field null.
     */
    public Response_Reconfig(XmlNode node)
    {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;

        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        // "15" gives 15L, "" gives 0L, and any non-numeric text such as "x1" throws
        // NumberFormatException.
        if (xmlHasAttribute(node, "SequenceNumber"))
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
        if (xmlHasAttribute(node, "ResultCode"))
            m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
        // TimeDate parses with the same pattern toXmlNode writes.
        if (xmlHasAttribute(node, "TimeStamp"))
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        if (xmlHasChild(node, "sixml:PrintData"))
            m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
    }

        @Override public String getFunctionGroup()
        {
            return m_FunctionGroup;
        }
        public void setFunctionGroup(String value)
        {
            m_FunctionGroup = value;
        }

        @Override public String getFunction()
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
        /**
         * setter for the SequenceNumber
         *
         * @param value the new sequence number
         */
        public void setSequenceNumber(Long value)
        {
            m_SequenceNumber = value;
        }

        /**
         * Null when no ResultCode attribute was read or set. An empty attribute reads as 0.
         */
        @Override public Long getResultCode()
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
    public PrintData getPrintData()
    {
        return m_PrintData;
    }
    public void setPrintData(PrintData value)
    {
        m_PrintData = value;
    }

    /**
     * All fields are nullable, and null means "leave out of the XML".
     */
    private String m_FunctionGroup;
    private String m_Function;
    private Long m_SequenceNumber;
    private Long m_ResultCode;
    private TimeDate m_TimeStamp;
    private PrintData m_PrintData;

    /**
     * Always declares the sixml namespace first, then adds attributes in a fixed order followed by
     * the PrintData child, each only when its field is non-null. Example: a default instance with
     * SequenceNumber 3 gives FunctionGroup="Admin", Function="Reconfig" and SequenceNumber="3".
     */
    @Override
    public XmlNode toXmlNode()
    {
        XmlNode result = new XmlNode("sixml:Response");
        xmlSetAttribute(result, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null)
            xmlSetAttribute(result, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(result, "Function", m_Function);
        if (m_SequenceNumber != null)
            xmlSetAttribute(result, "SequenceNumber", m_SequenceNumber.toString());
        if (m_ResultCode != null)
            xmlSetAttribute(result, "ResultCode", m_ResultCode.toString());
        if (m_TimeStamp != null)
            xmlSetAttribute(result, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        if (m_PrintData != null)
            xmlAddChild(result, "sixml:PrintData", m_PrintData);

        return result;
    }

}
