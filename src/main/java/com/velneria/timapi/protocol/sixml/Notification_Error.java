/*
 * Models the status error notification. It carries a numeric result code as an attribute, plus
 * optional error-info list, PpInfo, print data, a text error message and a native error block. It
 * can be created empty with Status and Error preset, deep-copied, or parsed from an XmlNode
 * through the Factory. toXmlNode writes it back as a sixml:Notification element. Null fields are
 * omitted both ways, so parsing and then serialising keeps only what was present.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_Error extends SixmlMessage {

    private String m_FunctionGroup = null;
    @Override public String getFunctionGroup() { return m_FunctionGroup; }
    public void setFunctionGroup(String param) { m_FunctionGroup = param; }

    private String m_Function = null;
    @Override public String getFunction() { return m_Function; }
    public void setFunction(String param) { m_Function = param; }

    /**
     * A Long rather than a primitive, so an absent result code (null) stays distinct from zero. It
     * overrides the base getter, so generic handling can read the code.
     */
    private Long m_ResultCode = null;
    @Override public Long getResultCode() { return m_ResultCode; }
    public void setResultCode(Long param) { m_ResultCode = param; }


    private AdditionalErrorInfoList m_AdditionalErrorInfoList = null;
    public AdditionalErrorInfoList getAdditionalErrorInfoList() { return m_AdditionalErrorInfoList; }
    public void setAdditionalErrorInfoList(AdditionalErrorInfoList param) { m_AdditionalErrorInfoList = param; }

    private PpInfo m_PpInfo = null;
    public PpInfo getPpInfo() { return m_PpInfo; }
    public void setPpInfo(PpInfo param) { m_PpInfo = param; }

    private PrintData m_PrintData = null;
    public PrintData getPrintData() { return m_PrintData; }
    public void setPrintData(PrintData param) { m_PrintData = param; }

    private String m_ErrorMessage = null;
    public String getErrorMessage() { return m_ErrorMessage; }
    public void setErrorMessage(String param) { m_ErrorMessage = param; }

    private NativeError m_NativeError = null;
    public NativeError getNativeError() { return m_NativeError; }
    public void setNativeError(NativeError param) { m_NativeError = param; }


    /**
     * Gives factory-based code a way to turn a parsed node into this message type.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        public SixmlMessage createMessage(XmlNode node) {
            return new Notification_Error(node);
        }
    }

    /**
     * Presets the identifiers; the result code and payload stay null until set.
     */
    public Notification_Error()
    {
        setFunctionGroup("Status");
        setFunction("Error");
    }

    /**
     * Typed blocks are rebuilt through their copy constructors. ResultCode and ErrorMessage are
     * immutable, so the references are shared.
     */
    public Notification_Error(Notification_Error other)
    {
        super(other);
        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_ResultCode = other.m_ResultCode;
        m_AdditionalErrorInfoList = other.m_AdditionalErrorInfoList != null ? new AdditionalErrorInfoList(other.m_AdditionalErrorInfoList) : null;
        m_PpInfo = other.m_PpInfo != null ? new PpInfo(other.m_PpInfo) : null;
        m_PrintData = other.m_PrintData != null ? new PrintData(other.m_PrintData) : null;
        m_ErrorMessage = other.m_ErrorMessage;
        m_NativeError = other.m_NativeError != null ? new NativeError(other.m_NativeError) : null;
    }

    /**
     * Only present attributes and children are read, and no identifiers are preset, so a missing
     * Function attribute leaves it null.
     */
    public Notification_Error(XmlNode node)
    {
        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        // An empty attribute becomes 0 instead of failing: ResultCode="" gives 0 and "12" gives
        // 12. A non-numeric value such as "x" makes Long.parseLong throw NumberFormatException out
        // of this constructor.
        if (xmlHasAttribute(node, "ResultCode"))
            m_ResultCode = xmlGetAttribute(node, "ResultCode").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ResultCode"));
        
            if (xmlHasChild(node, "sixml:AdditionalErrorInfoList"))
                m_AdditionalErrorInfoList = new AdditionalErrorInfoList(xmlGetChild(node, "sixml:AdditionalErrorInfoList"));
            if (xmlHasChild(node, "sixml:PpInfo"))
                m_PpInfo = new PpInfo(xmlGetChild(node, "sixml:PpInfo"));
            if (xmlHasChild(node, "sixml:PrintData"))
                m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
        // Read as the child's text content rather than as a typed block.
        if (xmlHasChild(node, "sixml:ErrorMessage"))
                m_ErrorMessage = xmlGetChild(node, "sixml:ErrorMessage").getTextContent();
            if (xmlHasChild(node, "sixml:NativeError"))
                m_NativeError = new NativeError(xmlGetChild(node, "sixml:NativeError"));

    }

    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:Notification");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null)
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(node, "Function", m_Function);
        // Written back with toString, so a parsed empty attribute comes back out as "0".
        if (m_ResultCode != null)
            xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());

        if (m_AdditionalErrorInfoList != null)
            xmlAddChild(node, "sixml:AdditionalErrorInfoList", m_AdditionalErrorInfoList);
        if (m_PpInfo != null)
            xmlAddChild(node, "sixml:PpInfo", m_PpInfo);
        if (m_PrintData != null)
            xmlAddChild(node, "sixml:PrintData", m_PrintData);
        // Added as a string child, mirroring the text read in the node constructor.
        if (m_ErrorMessage != null)
            xmlAddChild(node, "sixml:ErrorMessage", m_ErrorMessage);
        if (m_NativeError != null)
            xmlAddChild(node, "sixml:NativeError", m_NativeError);


        return node;
    }

}
