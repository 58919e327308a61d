/*
 * Models an administrative balance response as a SIXml message that can be built empty, copied,
 * parsed from an XmlNode or written back to one. Five scalar fields become attributes of a
 * sixml:Response element, and PrintData and Counters become child elements. A null field means the
 * attribute or child is absent: the XML constructor leaves it null when the node lacks it, and
 * toXmlNode skips it. Parsing and writing use the same timestamp pattern, so a parsed TimeStamp is
 * written back in the same layout. The nested Factory lets a message registry create this type
 * from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Balance Response to Balance
 */
public class Response_Balance extends SixmlMessage {
    
    /**
     * Presets the function group and function that identify this response type; every other field
     * stays null until set.
     */
    public Response_Balance() {
        super();
        setFunctionGroup("Admin");
        setFunction("Balance");
    }

    /**
     * Strings and Longs are shared, which is harmless because they are immutable, and the same
     * TimeDate instance is shared with the source. PrintData and Counters are rebuilt through
     * their own copy constructors, so the new message holds its own instances rather than the
     * source's.
     */
    public Response_Balance(final Response_Balance src) {
    	super(src);
    	m_FunctionGroup = src.m_FunctionGroup;
    	m_Function = src.m_Function;
    	m_SequenceNumber = src.m_SequenceNumber;
    	m_ResultCode = src.m_ResultCode;
    	m_TimeStamp = src.m_TimeStamp;
    	m_PrintData = src.m_PrintData != null ? new PrintData(src.m_PrintData) : null;
    	m_Counters = src.m_Counters != null ? new Counters(src.m_Counters) : null;
    }

    /**
     * Unlike the no-argument constructor, this one presets nothing: a node without FunctionGroup
     * or Function leaves those fields null.
     */
    public Response_Balance(final XmlNode node) {

        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        // An empty attribute yields 0 rather than null, and a non-numeric value makes
        // Long.parseLong throw NumberFormatException; for example SequenceNumber="" gives 0 and
        // "12" gives 12. ResultCode below follows the same rule.
        if (xmlHasAttribute(node, "SequenceNumber"))
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
        if (xmlHasAttribute(node, "ResultCode"))
            m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0;
        // The pattern expects eight date digits, a literal T, six time digits and a zone offset,
        // which is the same layout toXmlNode writes.
        if (xmlHasAttribute(node, "TimeStamp"))
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));

        // Children are looked up by name, so their order in the incoming XML does not matter.
        if (xmlHasChild(node, "sixml:PrintData"))
            m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
        if (xmlHasChild(node, "sixml:Counters"))
            m_Counters = new Counters(xmlGetChild(node, "sixml:Counters"));
    }

    /**
     * @return the functionGroup
     */
    @Override
	public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    /**
     * @param functionGroup the functionGroup to set
     */
    public void setFunctionGroup(String functionGroup) {
        this.m_FunctionGroup = functionGroup;
    }

    /**
     * @return the function
     */
    @Override
	public String getFunction() {
        return m_Function;
    }

    /**
     * @param function the function to set
     */
    public void setFunction(String function) {
        this.m_Function = function;
    }

    /**
     * @return the sequenceNumber
     */
    @Override
	public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    /**
     * @param sequenceNumber the sequenceNumber to set
     */
    public void setSequenceNumber(Long sequenceNumber) {
        // Setting null removes the SequenceNumber attribute from the next toXmlNode output.
        this.m_SequenceNumber = sequenceNumber;
    }

    /**
     * @return the resultCode
     */
    @Override
	public Long getResultCode() {
        return m_ResultCode;
    }

    /**
     * @param resultCode the resultCode to set
     */
    public void setResultCode(Long resultCode) {
        this.m_ResultCode = resultCode;
    }

    /**
     * @return the timeStamp
     */
    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    /**
     * @param timeStamp the timeStamp to set
     */
    public void setTimeStamp(TimeDate timeStamp) {
        this.m_TimeStamp = timeStamp;
    }

    /**
     * @return the PrintData
     */
    public PrintData getPrintData() {
        return m_PrintData;
    }

    /**
     * @param printData the PrintData to set
     */
    public void setPrintData(PrintData printData) {
        this.m_PrintData = printData;
    }

    /**
     * @return the Counters
     */
    public Counters getCounters() {
        return m_Counters;
    }

    /**
     * @param counters the Counters to set
     */
    public void setCounters(Counters counters) {
        this.m_Counters = counters;
    }
    
    @Override
    public XmlNode toXmlNode() {
        // Each call builds a new tree and always declares the sixml namespace prefix used by the
        // element and child names.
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

        // Children are appended in a fixed order, PrintData before Counters, whatever order they
        // were read in.
        if (m_PrintData != null)
            xmlAddChild(node, "sixml:PrintData", m_PrintData);
        if (m_Counters != null)
            xmlAddChild(node, "sixml:Counters", m_Counters);

        return node;
    }

    /**
     * createMessage only delegates to the XML constructor, so it inherits that constructor's
     * defaults and parse failures.
     */
    static public class Factory implements SixmlMessageFactories.Factory {
        @Override
		public SixmlMessage createMessage(final XmlNode node) {
            return new Response_Balance(node);
        }
    }

    /**
     * Null in any of these fields means not present. Only the no-argument constructor gives the
     * first two a default; the copy and XML constructors take them from their source.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;
    private PrintData m_PrintData = null;
    private Counters m_Counters = null;
}
