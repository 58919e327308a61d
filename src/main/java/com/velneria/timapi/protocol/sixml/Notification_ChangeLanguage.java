/*
 * Status-group notification carrying one language value as the text of a child element inside a
 * sixml:Notification element. The default constructor presets FunctionGroup "Status" and Function
 * "ChangeLanguage", the XML constructor reads those attributes and the optional sixml:Language
 * child, leaving any missing value null, and toXmlNode writes back only non-null values. The
 * nested Factory creates an instance from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_ChangeLanguage  extends SixmlMessage {
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private String m_Language = null;

    public Notification_ChangeLanguage() {
        setFunctionGroup("Status");
        setFunction("ChangeLanguage");
    }

    public Notification_ChangeLanguage(Notification_ChangeLanguage o) {
        super(o);
        this.m_FunctionGroup = o.m_FunctionGroup;
        this.m_Function = o.m_Function;
        this.m_Language = o.m_Language;
    }

    public Notification_ChangeLanguage(XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup")) this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function")) this.m_Function = xmlGetAttribute(node, "Function");
        // The child's text is taken as it stands, so an empty element gives an empty string rather
        // than null.
        if (xmlHasChild(node, "sixml:Language")) this.m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
    }

    public String getFunctionGroup() {
        return this.m_FunctionGroup;
    }
    public void setFunctionGroup(String value) {
        this.m_FunctionGroup = value;
    }

    public String getFunction() {
        return this.m_Function;
    }
    public void setFunction(String value) {
        this.m_Function = value;
    }

    public String getLanguage() {
        return this.m_Language;
    }
    public void setLanguage(String value) {
        this.m_Language = value;
    }

    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:Notification");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (this.m_FunctionGroup != null) xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        if (this.m_Function != null) xmlSetAttribute(node, "Function", this.m_Function);
        // Language is written as element text, not as an attribute like FunctionGroup and
        // Function, which matches how the XML constructor reads it.
        if (this.m_Language != null) xmlAddChild(node, "sixml:Language", this.m_Language);
        return node;
    }

    public static class Factory implements SixmlMessageFactories.Factory {
        public SixmlMessage createMessage(XmlNode node) {
            // Builds the message through the XML constructor for the node it is given.
            return new Notification_ChangeLanguage(node);
        }
    }
}
