/*
 * Generic notification message carrying only a function group, a function and a numeric result
 * code, read from and written to a sixml:Notification element. The nested Factory builds one from
 * a parsed node. The no-argument constructor presets nothing, so a fresh instance serialises with
 * just the namespace attribute until setters fill the other fields.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification  extends SixmlMessage {
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_ResultCode = null;

    public Notification() {
    }

    public Notification(Notification o) {
        super(o);
        this.m_FunctionGroup = o.m_FunctionGroup;
        this.m_Function = o.m_Function;
        this.m_ResultCode = o.m_ResultCode;
    }

    public Notification(XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup")) this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function")) this.m_Function = xmlGetAttribute(node, "Function");
        // An empty ResultCode attribute yields 0 rather than null; otherwise the text goes through
        // Long.parseLong, so "42" gives 42 and a non-numeric value throws NumberFormatException.
        if (xmlHasAttribute(node, "ResultCode")) this.m_ResultCode = xmlGetAttribute(node, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "ResultCode"));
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

    public Long getResultCode() {
        return this.m_ResultCode;
    }
    public void setResultCode(Long value) {
        this.m_ResultCode = value;
    }

    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:Notification");
        // The namespace declaration is set on the message element itself so the sixml prefix used
        // by the element and its children resolves when this node is sent on its own.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (this.m_FunctionGroup != null) xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        if (this.m_Function != null) xmlSetAttribute(node, "Function", this.m_Function);
        if (this.m_ResultCode != null) xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString());
        return node;
    }

    /**
     * Creates the message through the XML constructor for whatever node SixmlMessageFactories
     * passes in.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        public SixmlMessage createMessage(XmlNode node) {
            return new Notification(node);
        }
    }
}
