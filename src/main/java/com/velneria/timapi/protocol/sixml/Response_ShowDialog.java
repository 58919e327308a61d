/*
 * Represents the response to a dialog request as a message object that can be parsed from XML,
 * edited field by field, and turned back into XML. The no-argument constructor fills in the fixed
 * function group and function. The XmlNode constructor reads whichever attributes and child the
 * node carries. toXmlNode writes back only the non-null fields, so a missing attribute stays null
 * through parsing and is left out again on output. The nested ResourceInformation travels as a
 * child element.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_ShowDialog extends SixmlMessage 
{
    // attributes
private String m_FunctionGroup = null;
private String m_Function = null;
/**
 * Boxed rather than primitive so that null can mean the attribute was absent, which toXmlNode
 * relies on to skip it.
 */
private Long m_SequenceNumber = null;
private Long m_ResultCode = null;
private TimeDate m_TimeStamp = null;
    // elements
private ResourceInformation m_ResourceInformation = null;    

public Response_ShowDialog()
{
    super();
    // Only this constructor seeds these two values; the copy and XML constructors take them from
    // their source, so a node lacking them yields nulls.
    this.setFunctionGroup("Dialog");
    this.setFunction("ShowDialog");
}

public Response_ShowDialog(Response_ShowDialog src)
{
    super(src);
    
    this.m_FunctionGroup = src.m_FunctionGroup;
    this.m_Function = src.m_Function;
    this.m_SequenceNumber = src.m_SequenceNumber;
    this.m_ResultCode = src.m_ResultCode;
    this.m_TimeStamp = src.m_TimeStamp;
    // Strings, Longs and the TimeDate reference are shared with src, but the resource information
    // gets its own instance built from the source one, so the copy does not hold the same
    // ResourceInformation object as src.
    this.m_ResourceInformation = src.m_ResourceInformation != null ? new ResourceInformation(src.m_ResourceInformation) : null;
}

public Response_ShowDialog(XmlNode node)
{
    if (this.xmlHasAttribute(node, "FunctionGroup")) this.m_FunctionGroup = this.xmlGetAttribute(node, "FunctionGroup");
    if (this.xmlHasAttribute(node, "Function")) this.m_Function = this.xmlGetAttribute(node, "Function");
    // An empty attribute is read as "0", so SequenceNumber="" gives 0 and SequenceNumber="17"
    // gives 17; any other non-numeric text makes Long.parseLong throw NumberFormatException and
    // the constructor fails.
    if (this.xmlHasAttribute(node, "SequenceNumber")) this.m_SequenceNumber = Long.parseLong(this.xmlGetAttribute(node, "SequenceNumber").isEmpty() == false ? this.xmlGetAttribute(node, "SequenceNumber") : "0");
    if (this.xmlHasAttribute(node, "ResultCode")) this.m_ResultCode = Long.parseLong(this.xmlGetAttribute(node, "ResultCode").isEmpty() == false ? this.xmlGetAttribute(node, "ResultCode") : "0");
    // Uses the same pattern that toXmlNode formats with, so a parsed timestamp is written back in
    // the same layout.
    if (this.xmlHasAttribute(node, "TimeStamp")) this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", this.xmlGetAttribute(node, "TimeStamp"));
    if (this.xmlHasChild(node, "sixml:ResourceInformation")) this.m_ResourceInformation = new ResourceInformation(this.xmlGetChild(node, "sixml:ResourceInformation"));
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

public ResourceInformation getResourceInformation()
{
    return this.m_ResourceInformation;
}

public void setResourceInformation(ResourceInformation value)
{
    this.m_ResourceInformation = value;
}

public XmlNode toXmlNode()
{
    XmlNode node = new XmlNode("sixml:Response");
    {
        // The namespace declaration is added on every call, even when all fields are null.
        this.xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (this.m_FunctionGroup != null) this.xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        if (this.m_Function != null) this.xmlSetAttribute(node, "Function", this.m_Function);
        if (this.m_SequenceNumber != null) this.xmlSetAttribute(node, "SequenceNumber", this.m_SequenceNumber.toString());
        if (this.m_ResultCode != null) this.xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString());
        if (this.m_TimeStamp != null) this.xmlSetAttribute(node, "TimeStamp", this.m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        if (this.m_ResourceInformation != null) this.xmlAddChild(node, "sixml:ResourceInformation", this.m_ResourceInformation);
    }
    
    return node;
}

// static factory

public static class Factory implements SixmlMessageFactories.Factory
{
    public SixmlMessage createMessage(XmlNode node)
    {
        return new Response_ShowDialog(node);
    }
}
}
