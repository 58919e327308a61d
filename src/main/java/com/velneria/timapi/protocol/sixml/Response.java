/*
 * Represents a response message made only of attributes: function group, function, sequence
 * number, result code, time stamp and a repeat value, with no child elements. It can be built
 * empty, copied from another response, or parsed from an XmlNode. toXmlNode writes a
 * sixml:Response element that carries the namespace declaration plus each non-null attribute. The
 * nested Factory builds instances from parsed nodes.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response extends SixmlMessage {

    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;
    private Long m_Repeat = null;

    public Response() {
        super();
    }

    /**
     * The copy shares the source's TimeDate object rather than building a new one. The other
     * fields are strings or Long values.
     */
    public Response(Response src) {
        super(src);
        m_FunctionGroup = src.m_FunctionGroup;
        m_Function = src.m_Function;
        m_SequenceNumber = src.m_SequenceNumber;
        m_ResultCode = src.m_ResultCode;
        m_TimeStamp = src.m_TimeStamp;
        m_Repeat = src.m_Repeat;
    }

    /**
     * Applies no defaults, so a field missing from the node stays null and is omitted again by
     * toXmlNode.
     */
    public Response(XmlNode node) {
        super();
        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        if (xmlHasAttribute(node, "SequenceNumber"))
            m_SequenceNumber = xmlGetAttribute(node, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "SequenceNumber"));
        // An empty ResultCode is read as 0, the same as an empty SequenceNumber or Repeat.
        // Non-numeric text throws NumberFormatException.
        if (xmlHasAttribute(node, "ResultCode"))
            m_ResultCode = xmlGetAttribute(node, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "ResultCode"));
        // Uses the same pattern string that toXmlNode passes to format, so reading and writing the
        // attribute agree on one layout.
        if (xmlHasAttribute(node, "TimeStamp"))
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        if (xmlHasAttribute(node, "Repeat"))
            m_Repeat = xmlGetAttribute(node, "Repeat").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "Repeat"));
    }

    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String FunctionGroup) {
        m_FunctionGroup = FunctionGroup;
    }

    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String Function) {
        m_Function = Function;
    }

    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long SequenceNumber) {
        m_SequenceNumber = SequenceNumber;
    }

    public Long getResultCode() {
        return m_ResultCode;
    }

    public void setResultCode(Long ResultCode) {
        m_ResultCode = ResultCode;
    }

    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    public void setTimeStamp(TimeDate TimeStamp) {
        m_TimeStamp = TimeStamp;
    }

    public Long getRepeat() {
        return m_Repeat;
    }

    public void setRepeat(Long Repeat) {
        m_Repeat = Repeat;
    }

    /**
     * Emits attributes only, after the namespace declaration that every response carries. They
     * come in the order FunctionGroup, Function, SequenceNumber, ResultCode, TimeStamp, Repeat.
     */
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null)
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(node, "Function", m_Function);
        if (m_SequenceNumber != null)
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        if (m_ResultCode != null)
            xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        if (m_TimeStamp != null)
            xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        if (m_Repeat != null)
            xmlSetAttribute(node, "Repeat", m_Repeat.toString());
        return node;
    }

    public static class Factory implements SixmlMessageFactories.Factory {
        public SixmlMessage createMessage(XmlNode node) {
            return new Response(node);
        }
    }
}
