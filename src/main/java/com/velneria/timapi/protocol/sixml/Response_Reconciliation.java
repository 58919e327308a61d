/*
 * Models the administrative reconciliation response as a SIXml message carrying a result code, a
 * timestamp, optional Counters and optional PrintData. It is built empty with Admin/Reconciliation
 * defaults, copied from another instance, or read from an XmlNode, and toXmlNode turns it back
 * into a sixml:Response element. The nested Factory is the hook the SixmlMessageFactories registry
 * uses to create it from a parsed node. A null field always means "not present": it is skipped on
 * output and stays null when its attribute or child is missing on input.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Reconciliation extends SixmlMessage
{
    /**
     * Creates the message through the XmlNode constructor, so no Admin defaults are applied and
     * values absent from the node stay null.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode node)
        {
            return new Response_Reconciliation(node);
        }
    }

    /**
     * Only FunctionGroup "Admin" and Function "Reconciliation" get values; the result code,
     * timestamp, counters and print data must be set before output if wanted.
     */
    public Response_Reconciliation()
    {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_Counters = null;
        m_PrintData = null;

        setFunctionGroup("Admin");
        setFunction("Reconciliation");
    }

    /**
     * Counters and PrintData get new instances built by their copy constructors. The other fields,
     * including the TimeDate object, are the same references other holds.
     */
    public Response_Reconciliation(Response_Reconciliation other)
    {
        super(other);

        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_Counters = null;
        m_PrintData = null;

        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_SequenceNumber = other.m_SequenceNumber;
        m_ResultCode = other.m_ResultCode;
        m_TimeStamp = other.m_TimeStamp;
        m_Counters = other.m_Counters != null ? new Counters(other.m_Counters) : null;
        m_PrintData = other.m_PrintData != null ? new PrintData(other.m_PrintData) : null;
    }

    /**
     * Fields are filled only from attributes or children that exist. An empty numeric attribute
     * becomes 0, and non-numeric text makes Long.parseLong throw NumberFormatException.
     */
    public Response_Reconciliation(XmlNode node)
    {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_Counters = null;
        m_PrintData = null;

        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        // ResultCode="" and SequenceNumber="" both turn into 0L. Once written back they appear as
        // "0", not as empty.
        if (xmlHasAttribute(node, "SequenceNumber"))
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
        if (xmlHasAttribute(node, "ResultCode"))
            m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
        if (xmlHasAttribute(node, "TimeStamp"))
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        // Counters and PrintData are built from the child elements by their own XmlNode
        // constructors.
        if (xmlHasChild(node, "sixml:Counters"))
            m_Counters = new Counters(xmlGetChild(node, "sixml:Counters"));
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
         * Null means the node had no ResultCode attribute. An empty attribute reads as 0.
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
    /**
     * Returns the stored instance itself, so changes made through it show up in toXmlNode.
     */
    public Counters getCounters()
    {
        return m_Counters;
    }
        public void setCounters(Counters value)
        {
            m_Counters = value;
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
     * Every field is nullable, and null marks an attribute or child that is absent.
     */
    private String m_FunctionGroup;
    private String m_Function;
    private Long m_SequenceNumber;
    private Long m_ResultCode;
    private TimeDate m_TimeStamp;
    private Counters m_Counters;
    private PrintData m_PrintData;

    /**
     * Always declares the sixml namespace. Each non-null field is then written in a fixed order,
     * with the attributes first and then Counters before PrintData. Example: a default instance
     * with ResultCode 0 gives FunctionGroup="Admin", Function="Reconciliation" and ResultCode="0",
     * and no children.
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
        // Uses the same pattern the XmlNode constructor parses with, so a timestamp comes back in
        // the layout it was read in.
        if (m_TimeStamp != null)
            xmlSetAttribute(result, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        if (m_Counters != null)
            xmlAddChild(result, "sixml:Counters", m_Counters);
        if (m_PrintData != null)
            xmlAddChild(result, "sixml:PrintData", m_PrintData);

        return result;
    }

}
