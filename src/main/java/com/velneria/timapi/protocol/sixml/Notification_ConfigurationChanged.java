/*
 * Models the status notification that reports a configuration change, with optional Features and
 * LogProviders blocks. An instance can be built empty with its function group and function preset,
 * deep-copied from another instance, or parsed from an XmlNode through the nested Factory.
 * toXmlNode turns it back into a sixml:Notification element. Every field stays null until it is
 * set or found in the node, and null fields are left out of the output.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_ConfigurationChanged extends SixmlMessage {

    /**
     * Returned through an override of the base getter, so code holding a plain SixmlMessage reads
     * this value.
     */
    private String m_FunctionGroup = null;
    @Override public String getFunctionGroup() { return m_FunctionGroup; }
    public void setFunctionGroup(String param) { m_FunctionGroup = param; }

    private String m_Function = null;
    @Override public String getFunction() { return m_Function; }
    public void setFunction(String param) { m_Function = param; }


    private Features m_Features = null;
    public Features getFeatures() { return m_Features; }
    public void setFeatures(Features param) { m_Features = param; }

    private LogProviders m_LogProviders = null;
    public LogProviders getLogProviders() { return m_LogProviders; }
    public void setLogProviders(LogProviders param) { m_LogProviders = param; }


    /**
     * Builds the message from a parsed node, so factory-based code can create this type without
     * calling its constructor directly.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        public SixmlMessage createMessage(XmlNode node) {
            return new Notification_ConfigurationChanged(node);
        }
    }

    public Notification_ConfigurationChanged() {
         setFunctionGroup("Status");
        setFunction("ConfigurationChanged");
    }

    /**
     * Nested blocks are rebuilt through their own copy constructors, so the copy does not hold the
     * source's instances; strings are shared, as they are immutable.
     */
    public Notification_ConfigurationChanged(Notification_ConfigurationChanged other) {
        super(other);
        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_Features = other.m_Features != null ? new Features(other.m_Features) : null;
        m_LogProviders = other.m_LogProviders != null ? new LogProviders(other.m_LogProviders) : null;
    }

    /**
     * Reads only the attributes and children that are present. Unlike the no-argument constructor
     * it applies no defaults, so a node without Function leaves that field null. Children other
     * than the two named ones are ignored.
     */
    public Notification_ConfigurationChanged(XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        
            if (xmlHasChild(node, "sixml:Features"))
                m_Features = new Features(xmlGetChild(node, "sixml:Features"));
        if (xmlHasChild(node, "sixml:LogProviders"))
                m_LogProviders = new LogProviders(xmlGetChild(node, "sixml:LogProviders"));

    }

    /**
     * The element name is always sixml:Notification, and the FunctionGroup and Function attributes
     * mark its kind. Children are written in this fixed order, whatever their order was in a
     * parsed node.
     */
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:Notification");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null)
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(node, "Function", m_Function);

        if (m_Features != null)
            xmlAddChild(node, "sixml:Features", m_Features);
        if (m_LogProviders != null)
            xmlAddChild(node, "sixml:LogProviders", m_LogProviders);


        return node;
    }

}
