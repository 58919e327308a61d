/*
 * Models a ShowSignatureCapture request in the Dialog function group as a SixmlMessage that can be
 * built empty, copied, parsed from an XmlNode, and written back with toXmlNode. Parsing and
 * writing mirror each other: each attribute or child is read only when the node has it and written
 * only when the field is non-null. As a result, parts that are absent stay null through a round
 * trip. The optional SignatureData and BrandBar children are built through their own XmlNode
 * constructors when parsed and through their copy constructors when the message is copied.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_ShowSignatureCapture extends SixmlMessage {

    /**
     * Only the function group and function are preset, through the setters; the sequence number
     * stays null, so toXmlNode leaves that attribute out until setSequenceNumber is called.
     */
    public Request_ShowSignatureCapture() {
        setFunctionGroup("Dialog");
        setFunction("ShowSignatureCapture");
    }

    public Request_ShowSignatureCapture(final Request_ShowSignatureCapture message) {
        super(message);
        m_FunctionGroup = message.m_FunctionGroup;
        m_Function = message.m_Function;
        m_SequenceNumber = message.m_SequenceNumber;
        // SignatureData and BrandBar are rebuilt with their copy constructors, so later changes
        // made through the copy's getters do not reach the source's objects; the strings and the
        // Long are immutable and are simply shared.
        m_SignatureData = (message.m_SignatureData != null) ? new SignatureData(message.m_SignatureData) : null;
        m_BrandBar = (message.m_BrandBar != null) ? new BrandBar(message.m_BrandBar) : null;
    }

    public Request_ShowSignatureCapture(final XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function")) {
            m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            // An empty attribute gives 0 and "42" gives 42, while text that Long.parseLong cannot
            // read throws NumberFormatException; the long or int branch result is boxed to Long.
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
        }
        if (xmlHasChild(node, "sixml:SignatureData")) {
            m_SignatureData = new SignatureData(xmlGetChild(node, "sixml:SignatureData"));
        }
        if (xmlHasChild(node, "sixml:BrandBar")) {
            m_BrandBar = new BrandBar(xmlGetChild(node, "sixml:BrandBar"));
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

    public SignatureData getSignatureData() {
        return m_SignatureData;
    }

    public void setSignatureData(final SignatureData value) {
        m_SignatureData = value;
    }

    public BrandBar getBrandBar() {
        return m_BrandBar;
    }

    public void setBrandBar(final BrandBar value) {
        m_BrandBar = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:Request");
        // The namespace declaration is written every time, even when every field is null, so the
        // sixml-prefixed element and child names stay bound.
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
        if (m_SignatureData != null) {
            xmlAddChild(node, "sixml:SignatureData", m_SignatureData);
        }
        // BrandBar is always written after SignatureData, whatever order the setters were called
        // in.
        if (m_BrandBar != null) {
            xmlAddChild(node, "sixml:BrandBar", m_BrandBar);
        }
        return node;
    }

    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private SignatureData m_SignatureData = null;
    private BrandBar m_BrandBar = null;

    /**
     * Creates messages through the XmlNode constructor, so a factory-built message parses exactly
     * as a direct constructor call would.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        @Override
        public SixmlMessage createMessage(final XmlNode node) {
            return new Request_ShowSignatureCapture(node);
        }
    }
}
