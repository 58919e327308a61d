/*
 * Holds the fields of a DCC rates response in the Admin function group and converts it to and from
 * an XML tree; print data is its only nested element. The message uses nullable fields where null
 * means absent, and its copy constructor skips null fields. A node constructor is used by the
 * nested Factory, and toXmlNode emits only what is set.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_DccRates extends SixmlMessage {
    /**
     * Presets the function group and function; the XML and copy constructors do not.
     */
    public Response_DccRates() {
        super();
        setFunctionGroup("Admin");
        setFunction("DccRates");
    }

    /**
     * Copies non-null fields only. The timestamp object is shared, while print data is rebuilt
     * through its own copy constructor.
     */
    public Response_DccRates(Response_DccRates request) {
        super(request);
        if (request.m_FunctionGroup != null)
            this.m_FunctionGroup = request.m_FunctionGroup;
        if (request.m_Function != null)
            this.m_Function = request.m_Function;
        if (request.m_SequenceNumber != null)
            this.m_SequenceNumber = request.m_SequenceNumber;
        if (request.m_ResultCode != null)
            this.m_ResultCode = request.m_ResultCode;
        if (request.m_TimeStamp != null)
            this.m_TimeStamp = request.m_TimeStamp;
        if (request.m_PrintData != null)
            this.m_PrintData = new PrintData(request.m_PrintData);
    }

    public Response_DccRates(XmlNode xml) {
        if (xmlHasAttribute(xml, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
        if (xmlHasAttribute(xml, "Function"))
            m_Function = xmlGetAttribute(xml, "Function");
        // An empty attribute yields 0. Other non-numeric text makes Long.parseLong throw
        // NumberFormatException, so a malformed node fails construction.
        if (xmlHasAttribute(xml, "SequenceNumber"))
            m_SequenceNumber = xmlGetAttribute(xml, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "SequenceNumber"));
        if (xmlHasAttribute(xml, "ResultCode"))
            m_ResultCode = xmlGetAttribute(xml, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "ResultCode"));
        // The timestamp pattern must match the one in toXmlNode for a round trip to keep the
        // value.
        if (xmlHasAttribute(xml, "TimeStamp"))
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xml, "TimeStamp"));
        if (xmlHasChild(xml, "sixml:PrintData"))
            m_PrintData = new PrintData(xmlGetChild(xml, "sixml:PrintData"));
    }

    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String functionGroup) {
        this.m_FunctionGroup = functionGroup;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String function) {
        this.m_Function = function;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long sequenceNumber) {
        this.m_SequenceNumber = sequenceNumber;
    }

    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }

    public void setResultCode(Long resultCode) {
        this.m_ResultCode = resultCode;
    }

    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    public void setTimeStamp(TimeDate timeStamp) {
        this.m_TimeStamp = timeStamp;
    }

    public PrintData getPrintData() {
        return m_PrintData;
    }

    public void setPrintData(PrintData printData) {
        this.m_PrintData = printData;
    }

    /**
     * Each call builds a new node. The fixed sixml:Response name means the FunctionGroup and
     * Function attributes identify the message.
     */
    @Override
    public XmlNode toXmlNode() {
        XmlNode xml = new XmlNode("sixml:Response");
        xmlSetAttribute(xml, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null)
            xmlSetAttribute(xml, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(xml, "Function", m_Function);
        if (m_SequenceNumber != null)
            xmlSetAttribute(xml, "SequenceNumber", m_SequenceNumber.toString());
        if (m_ResultCode != null)
            xmlSetAttribute(xml, "ResultCode", m_ResultCode.toString());
        if (m_TimeStamp != null)
            xmlSetAttribute(xml, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        // PrintData is the only child, and when it is null the element is left out entirely.
        if (m_PrintData != null)
            xmlAddChild(xml, "sixml:PrintData", m_PrintData);

        return xml;
    }

    /**
     * Parses incoming XML into this type through the node constructor.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {

        @Override
        public SixmlMessage createMessage(XmlNode xml) {
            return new Response_DccRates(xml);
        }
    }

    // attributes
    private String m_FunctionGroup = null;
    private String m_Function = null;
    /**
     * Null until set or parsed; parsing an empty attribute gives 0, not null.
     */
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;

    // elements
    private PrintData m_PrintData = null;
}
