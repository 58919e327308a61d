/*
 * Models the non-financial HoldCommit notification, whose only payload is an optional
 * accessibility option list. It can be built with its NonFinTransaction group and HoldCommit
 * function preset, deep-copied, or parsed from an XmlNode through the nested Factory. toXmlNode
 * writes it back as a sixml:Notification element and leaves out null fields.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_HoldCommit extends SixmlMessage {

    private String m_FunctionGroup = null;
    @Override public String getFunctionGroup() { return m_FunctionGroup; }
    public void setFunctionGroup(String param) { m_FunctionGroup = param; }

    private String m_Function = null;
    @Override public String getFunction() { return m_Function; }
    public void setFunction(String param) { m_Function = param; }


    private AccessibilityOptionList m_AccessibilityOptionList = null;
    public AccessibilityOptionList getAccessibilityOptionList() { return m_AccessibilityOptionList; }
    public void setAccessibilityOptionList(AccessibilityOptionList param) { m_AccessibilityOptionList = param; }


    /**
     * Creates the message from a parsed node, so generic factory code can produce this type.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        public SixmlMessage createMessage(XmlNode node) {
            return new Notification_HoldCommit(node);
        }
    }

    /**
     * Presets the identifiers so a new instance serialises as a HoldCommit notification straight
     * away.
     */
    public Notification_HoldCommit() {
         setFunctionGroup("NonFinTransaction");
        setFunction("HoldCommit");
    }

    /**
     * The option list is rebuilt through its copy constructor, so the copy does not share it with
     * the source.
     */
    public Notification_HoldCommit(Notification_HoldCommit other) {
        super(other);
        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_AccessibilityOptionList = other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null;
    }

    /**
     * Applies no defaults, so absent attributes stay null. Only the AccessibilityOptionList child
     * is read, and others are ignored.
     */
    public Notification_HoldCommit(XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        
            if (xmlHasChild(node, "sixml:AccessibilityOptionList"))
                m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));

    }

    /**
     * Always emits sixml:Notification with the sixml prefix declared, and adds the option list
     * only when it is set.
     */
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:Notification");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null)
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(node, "Function", m_Function);

        if (m_AccessibilityOptionList != null)
            xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);


        return node;
    }

}
