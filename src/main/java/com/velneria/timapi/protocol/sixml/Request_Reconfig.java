/*
 * Represents the Admin/Reconfig request. An instance can be created empty, copied from another
 * request or read from an XML node, and toXmlNode turns it back into a sixml:Request element. Any
 * field that is null is left out of the output. As a result, serializing a parsed request
 * reproduces only the attributes and the child element that the input contained.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Reconfig extends SixmlMessage {
    
    private String m_FunctionGroup;
    private String m_Function;
    private Long m_SequenceNumber;
    private ReconfigParameters m_ReconfigParameters;
    
    /**
     * Presets the function group and function to Admin and Reconfig. The sequence number and
     * parameters stay null until the caller sets them.
     */
    public Request_Reconfig(){
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ReconfigParameters = null;
        
        setFunctionGroup("Admin");
        setFunction("Reconfig");
    }
    
    /**
     * The strings and the Long are shared because they are immutable. The parameters get their own
     * copy, so changing one request's parameters leaves the other request unchanged.
     */
    public Request_Reconfig(Request_Reconfig source){
        super(source);
        
        m_FunctionGroup = source.m_FunctionGroup;
        m_Function = source.m_Function;
        m_SequenceNumber = source.m_SequenceNumber;
        m_ReconfigParameters = (source.m_ReconfigParameters != null) ? new ReconfigParameters(source.m_ReconfigParameters) : null;
    }
    
    /**
     * Applies no defaults. An element without FunctionGroup or Function leaves that field null,
     * and toXmlNode then omits the attribute.
     */
    public Request_Reconfig(XmlNode xml){
        super();
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ReconfigParameters = null;
        
        if (xmlHasAttribute(xml, "FunctionGroup")){
            m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
        }
        if (xmlHasAttribute(xml, "Function")){
            m_Function = xmlGetAttribute(xml, "Function");
        }
        if (xmlHasAttribute(xml, "SequenceNumber")){
            // An empty attribute becomes 0 and a present value is parsed, so "42" gives 42. Text
            // that is not a decimal long makes Long.parseLong throw NumberFormatException.
            m_SequenceNumber = !xmlGetAttribute(xml, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(xml, "SequenceNumber")) : 0;
        }
        if (xmlHasChild(xml, "sixml:ReconfigParameters")){
            m_ReconfigParameters = new ReconfigParameters(xmlGetChild(xml, "sixml:ReconfigParameters"));
        }
    }
    
    public String getFunctionGroup(){
        return m_FunctionGroup;
    }
    
    public void setFunctionGroup(final String value){
        m_FunctionGroup = value;
    }
    
    public String getFunction(){
        return m_Function;
    }
    
    public void setFunction(final String value){
        m_Function = value;
    }
    
    public Long getSequenceNumber(){
        return m_SequenceNumber;
    }
    
    public void setSequenceNumber(final Long value){
        m_SequenceNumber = value;
    }
    
    public ReconfigParameters getReconfigParameters(){
        return m_ReconfigParameters;
    }
    
    public void setReconfigParameters(final ReconfigParameters value){
        m_ReconfigParameters = value;
    }
    
    @Override
    public XmlNode toXmlNode() {
        // Writes only non-null fields. A null sequence number omits the attribute, while 0 writes
        // "0".
        XmlNode xml = new XmlNode("sixml:Request");
        xmlSetAttribute(xml, "xmlns:sixml", "http://www.worldline.com/");
        
        if (m_FunctionGroup != null){
            xmlSetAttribute(xml, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null){
            xmlSetAttribute(xml, "Function", m_Function);
        }
        if (m_SequenceNumber != null){
            xmlSetAttribute(xml, "SequenceNumber", m_SequenceNumber.toString());
        }
        if (m_ReconfigParameters != null){
            xmlAddChild(xml, "sixml:ReconfigParameters", m_ReconfigParameters);
        }
        
        return xml;
    }
    
    /**
     * Builds the request from XML through the shared factory interface, so callers can create it
     * without naming this class.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        @Override
        public SixmlMessage createMessage(XmlNode xml) {
            return new Request_Reconfig(xml);
        }
    }
}
