/*
 * Represents the ActivateServiceMenu reply of the Admin function group as a Sixml message that
 * carries only header attributes and no child elements. Its values live in five nullable fields.
 * The XmlNode constructor fills those whose attributes are present, toXmlNode writes the non-null
 * ones as attributes of a sixml:Response root, and the nested Factory builds an instance from a
 * parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_ActivateServiceMenu extends SixmlMessage {

    // Attributes
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;

    // Constructor for type
    public Response_ActivateServiceMenu() {
        // Only this constructor presets the function group and function. Instances parsed from XML
        // keep them null when those attributes are missing.
        setFunctionGroup("Admin");
        setFunction("ActivateServiceMenu");
    }
    
    // Copy Constructor for type
    public Response_ActivateServiceMenu(Response_ActivateServiceMenu message) {
        // All five fields are copied by reference, so the TimeDate instance ends up shared by both
        // messages.
        super(message);
        m_FunctionGroup = message.m_FunctionGroup;
        m_Function = message.m_Function;
        m_SequenceNumber = message.m_SequenceNumber;
        m_ResultCode = message.m_ResultCode;
        m_TimeStamp = message.m_TimeStamp;
    }

    // Constructor for element
    public Response_ActivateServiceMenu(XmlNode xmlNode) {
        if (xmlHasAttribute(xmlNode, "FunctionGroup")) {
        	m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
        }
        if (xmlHasAttribute(xmlNode, "Function")) {
        	m_Function = xmlGetAttribute(xmlNode, "Function");
        }
        if (xmlHasAttribute(xmlNode, "SequenceNumber")) {
        	// An empty attribute is read as 0: ResultCode="" gives 0 and "3" gives 3. Non-numeric
        	// text makes Long.parseLong throw NumberFormatException.
        	m_SequenceNumber = !xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) : 0L;
        }
        if (xmlHasAttribute(xmlNode, "ResultCode")) {
        	m_ResultCode = !xmlGetAttribute(xmlNode, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode")) : 0L;
        }
        if (xmlHasAttribute(xmlNode, "TimeStamp")) {
        	// toXmlNode formats with the same pattern, so the value keeps its layout across a read
        	// and a write.
        	m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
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

    // Convert to xml
    @Override
    public XmlNode toXmlNode() {
    	XmlNode xmlNode = new XmlNode("sixml:Response");

        // The namespace declaration is always written, even when every field is null and the root
        // has no other attributes.
        xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) {
			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
		}
        if (m_Function != null) {
			xmlSetAttribute(xmlNode, "Function", m_Function);
		}
        if (m_SequenceNumber != null) {
			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
		}
        if (m_ResultCode != null) {
			xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());
		}
        if (m_TimeStamp != null) {
			xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
        return xmlNode;
    }

    /**
     * Lets code that holds only a SixmlMessageFactories.Factory create this type from an already
     * parsed XmlNode.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        @Override
        public SixmlMessage createMessage(XmlNode xmlNode) {
            return new Response_ActivateServiceMenu(xmlNode);
        }
    }
}
