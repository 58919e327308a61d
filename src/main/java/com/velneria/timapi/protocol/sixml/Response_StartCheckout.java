/*
 * Represents the response to a start-checkout request, which carries only header attributes and no
 * child elements. The no-argument constructor presets the NonFinTransaction function group and the
 * StartCheckout function. The XmlNode constructor copies whichever of the five attributes the node
 * holds, and toXmlNode writes the non-null ones back inside a sixml:Response element. A parse
 * followed by a serialize keeps absent attributes absent but turns an empty numeric attribute into
 * "0".
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_StartCheckout extends SixmlMessage 
{
    // attributes
private String m_FunctionGroup = null;
private String m_Function = null;
private Long m_SequenceNumber = null;
private Long m_ResultCode = null;
/**
 * Parsed and formatted with the pattern yyyyMMdd'T'HHmmssZ in both directions, so a change to one
 * side must be mirrored on the other.
 */
private TimeDate m_TimeStamp = null;
    
public Response_StartCheckout()
{
    super();
    this.setFunctionGroup("NonFinTransaction");
    this.setFunction("StartCheckout");
}

public Response_StartCheckout(Response_StartCheckout src)
{
    super(src);
    
    this.m_FunctionGroup = src.m_FunctionGroup;
    this.m_Function = src.m_Function;
    this.m_SequenceNumber = src.m_SequenceNumber;
    this.m_ResultCode = src.m_ResultCode;
    // All five fields are plain assignments; there is no nested element to rebuild, so src and the
    // copy share the same TimeDate object.
    this.m_TimeStamp = src.m_TimeStamp;
}

public Response_StartCheckout(XmlNode node)
{
    if (this.xmlHasAttribute(node, "FunctionGroup")) this.m_FunctionGroup = this.xmlGetAttribute(node, "FunctionGroup");
    if (this.xmlHasAttribute(node, "Function")) this.m_Function = this.xmlGetAttribute(node, "Function");
    if (this.xmlHasAttribute(node, "SequenceNumber")) this.m_SequenceNumber = Long.parseLong(this.xmlGetAttribute(node, "SequenceNumber").isEmpty() == false ? this.xmlGetAttribute(node, "SequenceNumber") : "0");
    // ResultCode="" becomes 0 and ResultCode="5" becomes 5; any value that is not decimal or lies
    // outside the Long range makes Long.parseLong throw NumberFormatException.
    if (this.xmlHasAttribute(node, "ResultCode")) this.m_ResultCode = Long.parseLong(this.xmlGetAttribute(node, "ResultCode").isEmpty() == false ? this.xmlGetAttribute(node, "ResultCode") : "0");
    if (this.xmlHasAttribute(node, "TimeStamp")) this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", this.xmlGetAttribute(node, "TimeStamp"));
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

public XmlNode toXmlNode()
{
    XmlNode node = new XmlNode("sixml:Response");
    {
        // Always written first; every other attribute is written only when its own field is
        // non-null.
        this.xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (this.m_FunctionGroup != null) this.xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        if (this.m_Function != null) this.xmlSetAttribute(node, "Function", this.m_Function);
        if (this.m_SequenceNumber != null) this.xmlSetAttribute(node, "SequenceNumber", this.m_SequenceNumber.toString());
        if (this.m_ResultCode != null) this.xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString());
        if (this.m_TimeStamp != null) this.xmlSetAttribute(node, "TimeStamp", this.m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
    }
    
    return node;
}

// static factory

public static class Factory implements SixmlMessageFactories.Factory
{
    public SixmlMessage createMessage(XmlNode node)
    {
        // Lets code that holds only the factory interface build this response from a received
        // node.
        return new Response_StartCheckout(node);
    }
}
}
