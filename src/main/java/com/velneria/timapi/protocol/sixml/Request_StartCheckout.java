/*
 * Models the StartCheckout request of the NonFinTransaction group as a SixmlMessage with an
 * optional language string and an optional AccessibilityOptionList. Messages can be created with
 * preset identifiers, copied, parsed from an XmlNode and serialized back through toXmlNode. Each
 * optional part is read only when present and written only when non-null, so missing attributes
 * and children survive a parse-and-write cycle as missing. The language travels as the text
 * content of a child element rather than as an attribute.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_StartCheckout extends SixmlMessage {

    /**
     * Presets group and function; the language, option list and sequence number all stay null and
     * are therefore omitted from the XML until set.
     */
    public Request_StartCheckout() {
        setFunctionGroup("NonFinTransaction");
        setFunction("StartCheckout");
    }

    public Request_StartCheckout(final Request_StartCheckout message) {
        super(message);
        m_FunctionGroup = message.m_FunctionGroup;
        m_Function = message.m_Function;
        m_SequenceNumber = message.m_SequenceNumber;
        m_Language = message.m_Language;
        // The option list is rebuilt with its copy constructor so the copy owns a separate
        // instance, while the language string and sequence number are shared as immutable values.
        m_AccessibilityOptionList = (message.m_AccessibilityOptionList != null) ? new AccessibilityOptionList(message.m_AccessibilityOptionList) : null;
    }

    public Request_StartCheckout(final XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function")) {
            m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            // For example, SequenceNumber="" yields 0, SequenceNumber="15" yields 15, and an
            // attribute that is missing altogether leaves the field null.
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
        }
        if (xmlHasChild(node, "sixml:Language")) {
            // The language is taken as the child's text content, so an empty sixml:Language
            // element gives whatever getTextContent returns for no text rather than null.
            m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
        }
        if (xmlHasChild(node, "sixml:AccessibilityOptionList")) {
            m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
        }
    }

    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(final String value) {
        m_FunctionGroup = value;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(final String value) {
        m_Function = value;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(final Long value) {
        m_SequenceNumber = value;
    }

    public String getLanguage() {
        return m_Language;
    }

    public void setLanguage(final String value) {
        m_Language = value;
    }

    public AccessibilityOptionList getAccessibilityOptionList() {
        return m_AccessibilityOptionList;
    }

    public void setAccessibilityOptionList(final AccessibilityOptionList value) {
        m_AccessibilityOptionList = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:Request");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null) {
            xmlSetAttribute(node, "Function", m_Function);
        }
        if (m_SequenceNumber != null) {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }
        if (m_Language != null) {
            // The language string is written as the text of a sixml:Language child, matching how
            // the XmlNode constructor reads it back.
            xmlAddChild(node, "sixml:Language", m_Language);
        }
        if (m_AccessibilityOptionList != null) {
            // The option list is added after the language child, fixing that order in the output.
            xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
        }
        return node;
    }

    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private String m_Language = null;
    private AccessibilityOptionList m_AccessibilityOptionList = null;

    /**
     * Builds a message by parsing the given node with the XmlNode constructor.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        @Override
        public SixmlMessage createMessage(final XmlNode node) {
            return new Request_StartCheckout(node);
        }
    }
}
