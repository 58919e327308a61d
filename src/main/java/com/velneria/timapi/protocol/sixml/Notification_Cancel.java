/*
 * Cancel notification in the NonFinTransaction group with optional accessibility options and two
 * three-state flags, serialised as a sixml:Notification element identified by its FunctionGroup
 * and Function attributes. The default constructor presets those attributes, the XML constructor
 * reads them and the optional children, and toXmlNode writes back only the non-null values. Flags
 * travel as "1" or "0" child text rather than as attributes.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_Cancel  extends SixmlMessage {
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private AccessibilityOptionList m_AccessibilityOptionList = null;
    /**
     * Null means the flag is absent and is left out of the XML; true and false are written as "1"
     * and "0".
     */
    private Boolean m_RetainCardFlag = null;
    private Boolean m_SilentFlag = null;

    public Notification_Cancel() {
        setFunctionGroup("NonFinTransaction");
        setFunction("Cancel");
    }

    public Notification_Cancel(Notification_Cancel o) {
        super(o);
        this.m_FunctionGroup = o.m_FunctionGroup;
        this.m_Function = o.m_Function;
        // Accessibility options are rebuilt through their copy constructor; the Boolean flags are
        // copied as values.
        this.m_AccessibilityOptionList = o.m_AccessibilityOptionList != null ? new AccessibilityOptionList(o.m_AccessibilityOptionList) : null;
        this.m_RetainCardFlag = o.m_RetainCardFlag;
        this.m_SilentFlag = o.m_SilentFlag;
    }

    public Notification_Cancel(XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup")) this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function")) this.m_Function = xmlGetAttribute(node, "Function");
        if (xmlHasChild(node, "sixml:AccessibilityOptionList")) this.m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
        // Only the exact text "1" counts as true; "0", "true" or empty text all parse to false,
        // and a false flag is then written back as "0".
        if (xmlHasChild(node, "sixml:RetainCardFlag")) this.m_RetainCardFlag = xmlGetChild(node, "sixml:RetainCardFlag").getTextContent().equals("1");
        if (xmlHasChild(node, "sixml:SilentFlag")) this.m_SilentFlag = xmlGetChild(node, "sixml:SilentFlag").getTextContent().equals("1");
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

    public AccessibilityOptionList getAccessibilityOptionList() {
        return this.m_AccessibilityOptionList;
    }
    public void setAccessibilityOptionList(AccessibilityOptionList value) {
        this.m_AccessibilityOptionList = value;
    }

    public Boolean getRetainCardFlag() {
        return this.m_RetainCardFlag;
    }
    public void setRetainCardFlag(Boolean value) {
        this.m_RetainCardFlag = value;
    }

    public Boolean getSilentFlag() {
        return this.m_SilentFlag;
    }
    public void setSilentFlag(Boolean value) {
        this.m_SilentFlag = value;
    }

    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:Notification");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (this.m_FunctionGroup != null) xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        if (this.m_Function != null) xmlSetAttribute(node, "Function", this.m_Function);
        if (this.m_AccessibilityOptionList != null) xmlAddChild(node, "sixml:AccessibilityOptionList", this.m_AccessibilityOptionList);
        // Each flag becomes its own child element whose text is "1" or "0", the form the XML
        // constructor reads back.
        if (this.m_RetainCardFlag != null) xmlAddChild(node, "sixml:RetainCardFlag", this.m_RetainCardFlag ? "1" : "0");
        if (this.m_SilentFlag != null) xmlAddChild(node, "sixml:SilentFlag", this.m_SilentFlag ? "1" : "0");
        return node;
    }

    public static class Factory implements SixmlMessageFactories.Factory {
        public SixmlMessage createMessage(XmlNode node) {
            // Builds the message through the XML constructor for the node it is given.
            return new Notification_Cancel(node);
        }
    }
}
