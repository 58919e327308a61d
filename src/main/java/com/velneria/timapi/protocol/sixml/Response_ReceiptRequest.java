/*
 * Models the administrative receipt-request response as a SIXml message that can be created empty,
 * copied, read from an XmlNode or written back to one by toXmlNode. The nested Factory lets the
 * SixmlMessageFactories registry build an instance straight from a parsed node. Each field is
 * optional. Null means the attribute or child was absent when read and is left out when written,
 * so a node that is read and then written again keeps the same attributes and children.
 * HasMoreReceipts travels as child text "1" or "0" and is held as a Boolean.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_ReceiptRequest extends SixmlMessage
{
    /**
     * Goes only through the XmlNode constructor, so a node without FunctionGroup or Function gives
     * null for them, not the Admin defaults.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode node)
        {
            return new Response_ReceiptRequest(node);
        }
    }

    /**
     * Only FunctionGroup "Admin" and Function "ReceiptRequest" are set here, so toXmlNode on a
     * fresh instance writes just those two attributes plus the namespace declaration.
     */
    public Response_ReceiptRequest()
    {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;
        m_HasMoreReceipts = null;

        setFunctionGroup("Admin");
        setFunction("ReceiptRequest");
    }

    /**
     * Strings, Longs and the Boolean are immutable and shared by reference. PrintData is rebuilt
     * through its own copy constructor, while the TimeDate reference is shared with other.
     */
    public Response_ReceiptRequest(Response_ReceiptRequest other)
    {
        super(other);

        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;
        m_HasMoreReceipts = null;

        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_SequenceNumber = other.m_SequenceNumber;
        m_ResultCode = other.m_ResultCode;
        m_TimeStamp = other.m_TimeStamp;
        m_PrintData = other.m_PrintData != null ? new PrintData(other.m_PrintData) : null;
        m_HasMoreReceipts = other.m_HasMoreReceipts;
    }

    /**
     * Each value is read only when its attribute or child exists; otherwise it stays null.
     * Long.parseLong throws NumberFormatException on text such as "12a".
     */
    public Response_ReceiptRequest(XmlNode node)
    {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;
        m_HasMoreReceipts = null;

        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        // SequenceNumber="42" gives 42L, SequenceNumber="" gives 0L, and a missing attribute
        // leaves null.
        if (xmlHasAttribute(node, "SequenceNumber"))
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
        if (xmlHasAttribute(node, "ResultCode"))
            m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
        // toXmlNode uses the same pattern: eight date digits, a literal T, six time digits and a
        // zone offset.
        if (xmlHasAttribute(node, "TimeStamp"))
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        if (xmlHasChild(node, "sixml:PrintData"))
            m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
        // Only the exact text "1" counts as true. "0", "true" or an empty element all give false.
        if (xmlHasChild(node, "sixml:HasMoreReceipts"))
            m_HasMoreReceipts = xmlGetChild(node, "sixml:HasMoreReceipts").getTextContent().equals("1");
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
     * Null when the flag was never set or read, which is different from false.
     */
    public Boolean getHasMoreReceipts()
    {
        return m_HasMoreReceipts;
    }
    public void setHasMoreReceipts(Boolean value)
    {
        m_HasMoreReceipts = value;
    }

    /**
     * All fields start null and stay null until set or read; toXmlNode skips any null one.
     */
    private String m_FunctionGroup;
    private String m_Function;
    private Long m_SequenceNumber;
    private Long m_ResultCode;
    private TimeDate m_TimeStamp;
    private PrintData m_PrintData;
    private Boolean m_HasMoreReceipts;

    /**
     * Always declares the sixml namespace, then adds attributes and children in a fixed order, one
     * for each non-null field. Example: SequenceNumber 7, ResultCode 0 and HasMoreReceipts true
     * give SequenceNumber="7", ResultCode="0" and a HasMoreReceipts child holding "1".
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
        // The "1"/"0" form matches what the XmlNode constructor reads back as true or false.
        if (m_HasMoreReceipts != null)
            xmlAddChild(result, "sixml:HasMoreReceipts", m_HasMoreReceipts ? "1" : "0");

        return result;
    }

}
