/*
 * Represents the response to a software update request: the usual header attributes plus an update
 * status carried as the text of a child element. The no-argument constructor presets the Admin
 * function group and the SoftwareUpdate function for outgoing use. The XmlNode constructor fills
 * fields only from what the node holds, and toXmlNode emits each non-null field again. The status
 * is a plain String, so parsing, copying and serializing all handle it as text rather than as a
 * nested object.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_SoftwareUpdate extends SixmlMessage 
{
    // attributes
private String m_FunctionGroup = null;
private String m_Function = null;
private Long m_SequenceNumber = null;
private Long m_ResultCode = null;
private TimeDate m_TimeStamp = null;
    // elements
private String m_UpdateStatus = null;    

public Response_SoftwareUpdate()
{
    super();
    this.setFunctionGroup("Admin");
    this.setFunction("SoftwareUpdate");
}

public Response_SoftwareUpdate(Response_SoftwareUpdate src)
{
    super(src);
    
    this.m_FunctionGroup = src.m_FunctionGroup;
    this.m_Function = src.m_Function;
    this.m_SequenceNumber = src.m_SequenceNumber;
    this.m_ResultCode = src.m_ResultCode;
    this.m_TimeStamp = src.m_TimeStamp;
    // Every field is assigned by reference; with no nested message object there is nothing to
    // rebuild, so src and the copy share the same TimeDate object.
    this.m_UpdateStatus = src.m_UpdateStatus;
}

public Response_SoftwareUpdate(XmlNode node)
{
    if (this.xmlHasAttribute(node, "FunctionGroup")) this.m_FunctionGroup = this.xmlGetAttribute(node, "FunctionGroup");
    if (this.xmlHasAttribute(node, "Function")) this.m_Function = this.xmlGetAttribute(node, "Function");
    // An empty SequenceNumber is treated as 0 rather than left null, so "" parses to 0 and "128"
    // to 128; other non-numeric text throws NumberFormatException.
    if (this.xmlHasAttribute(node, "SequenceNumber")) this.m_SequenceNumber = Long.parseLong(this.xmlGetAttribute(node, "SequenceNumber").isEmpty() == false ? this.xmlGetAttribute(node, "SequenceNumber") : "0");
    if (this.xmlHasAttribute(node, "ResultCode")) this.m_ResultCode = Long.parseLong(this.xmlGetAttribute(node, "ResultCode").isEmpty() == false ? this.xmlGetAttribute(node, "ResultCode") : "0");
    if (this.xmlHasAttribute(node, "TimeStamp")) this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", this.xmlGetAttribute(node, "TimeStamp"));
    // Only the text of the child is kept; attributes on the child element are not read.
    if (this.xmlHasChild(node, "sixml:UpdateStatus")) this.m_UpdateStatus = this.xmlGetChild(node, "sixml:UpdateStatus").getTextContent();
}

public String getFunctionGroup()
{
    return this.m_FunctionGroup;
}

public void setFunctionGroup(String value)
{
    this.m_FunctionGroup = value;
}

public String getFunction()
{
    return this.m_Function;
}

public void setFunction(String value)
{
    this.m_Function = value;
}

public Long getSequenceNumber()
{
    return this.m_SequenceNumber;
}

public void setSequenceNumber(Long value)
{
    this.m_SequenceNumber = value;
}

public Long getResultCode()
{
    return this.m_ResultCode;
}

public void setResultCode(Long value)
{
    this.m_ResultCode = value;
}

public TimeDate getTimeStamp()
{
    return this.m_TimeStamp;
}

public void setTimeStamp(TimeDate value)
{
    this.m_TimeStamp = value;
}

public String getUpdateStatus()
{
    return this.m_UpdateStatus;
}

public void setUpdateStatus(String value)
{
    this.m_UpdateStatus = value;
}

public XmlNode toXmlNode()
{
    XmlNode node = new XmlNode("sixml:Response");
    {
        this.xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (this.m_FunctionGroup != null) this.xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        if (this.m_Function != null) this.xmlSetAttribute(node, "Function", this.m_Function);
        if (this.m_SequenceNumber != null) this.xmlSetAttribute(node, "SequenceNumber", this.m_SequenceNumber.toString());
        if (this.m_ResultCode != null) this.xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString());
        if (this.m_TimeStamp != null) this.xmlSetAttribute(node, "TimeStamp", this.m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        // Written after the header attributes and only when set, so a response parsed without the
        // child also serializes without it.
        if (this.m_UpdateStatus != null) this.xmlAddChild(node, "sixml:UpdateStatus", this.m_UpdateStatus);
    }
    
    return node;
}

// static factory

public static class Factory implements SixmlMessageFactories.Factory
{
    public SixmlMessage createMessage(XmlNode node)
    {
        return new Response_SoftwareUpdate(node);
    }
}
}
