/*
 * Models a SIXML response whose FunctionGroup and Function attributes default to NonFinTransaction
 * and FinishCheckout. It carries the header attributes plus an optional VasCheckoutInformation
 * child. An instance is created empty, copied, or parsed from an XmlNode, either directly or
 * through the nested Factory. toXmlNode writes back only the non-null fields, using the same names
 * and timestamp pattern that parsing reads.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_FinishCheckout extends SixmlMessage {

    /**
     * Only the two identifying attributes are set here; every other field stays null, and
     * toXmlNode omits it, until a setter assigns it.
     */
    public Response_FinishCheckout() {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_VasCheckoutInformation = null;

        setFunctionGroup("NonFinTransaction");
        setFunction("FinishCheckout");
    }

    /**
     * VasCheckoutInformation is rebuilt through its copy constructor, so the copy can change it
     * independently. The TimeDate object is shared with the source, and the remaining fields are
     * immutable values.
     */
    public Response_FinishCheckout(final Response_FinishCheckout other) {
        super(other);

        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_VasCheckoutInformation = null;

        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_SequenceNumber = other.m_SequenceNumber;
        m_ResultCode = other.m_ResultCode;
        m_TimeStamp = other.m_TimeStamp;
        m_VasCheckoutInformation = other.m_VasCheckoutInformation != null ? new VasCheckoutInformation(other.m_VasCheckoutInformation) : null;
    }

    /**
     * Attributes or a child missing from the node leave the matching field null rather than
     * defaulted.
     */
    public Response_FinishCheckout(final XmlNode node) {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_VasCheckoutInformation = null;

        if (xmlHasAttribute(node, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function")) {
            m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            // A numeric attribute that is present but empty becomes 0L, while text such as "abc"
            // makes Long.parseLong throw NumberFormatException.
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
        }
        if (xmlHasAttribute(node, "ResultCode")) {
            m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
        }
        if (xmlHasAttribute(node, "TimeStamp")) {
            // This pattern must match the one used in toXmlNode so that timestamps round-trip in
            // the same textual form.
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        if (xmlHasChild(node, "sixml:VasCheckoutInformation")) {
            m_VasCheckoutInformation = new VasCheckoutInformation(xmlGetChild(node, "sixml:VasCheckoutInformation"));
        }

    }

    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String value) {
        m_FunctionGroup = value;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String value) {
        m_Function = value;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long value) {
        m_SequenceNumber = value;
    }

    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }

    public void setResultCode(Long value) {
        m_ResultCode = value;
    }

    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    public void setTimeStamp(TimeDate value) {
        m_TimeStamp = value;
    }

    public VasCheckoutInformation getVasCheckoutInformation() {
        return m_VasCheckoutInformation;
    }

    public void setVasCheckoutInformation(VasCheckoutInformation value) {
        m_VasCheckoutInformation = value;
    }

    /**
     * Builds the message through the XmlNode constructor, so it follows the same null and
     * empty-attribute rules.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        @Override
        public SixmlMessage createMessage(final XmlNode node) {
            return new Response_FinishCheckout(node);
        }
    }

    @Override
    public XmlNode toXmlNode() {
        // The element name is shared with other responses; the FunctionGroup and Function
        // attributes identify this one.
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null) {
            xmlSetAttribute(node, "Function", m_Function);
        }
        // Because parsing turns an empty attribute into 0L, a round trip of ResultCode="" outputs
        // ResultCode="0" rather than an empty value.
        if (m_SequenceNumber != null) {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }
        if (m_ResultCode != null) {
            xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        }
        if (m_TimeStamp != null) {
            xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        if (m_VasCheckoutInformation != null) {
            xmlAddChild(node, "sixml:VasCheckoutInformation", m_VasCheckoutInformation);
        }
        return node;
    }

    /**
     * A null value in any of these fields means the item was absent when parsed or never set, and
     * it is left out of serialization.
     */
    private String m_FunctionGroup;
    private String m_Function;
    private Long m_SequenceNumber;
    private Long m_ResultCode;
    private TimeDate m_TimeStamp;
    private VasCheckoutInformation m_VasCheckoutInformation;
}
