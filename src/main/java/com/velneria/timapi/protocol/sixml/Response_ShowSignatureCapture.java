/*
 * Represents the response to a signature capture request: it is parsed from an XmlNode, edited
 * through getters and setters, and serialized back to a sixml:Response element. FunctionGroup and
 * Function are fixed only by the no-argument constructor; parsing takes them from the node. The
 * captured signature data sits in a nested SignatureInformation child that is read and written
 * alongside the header attributes. Every field left null is omitted from the produced node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_ShowSignatureCapture extends SixmlMessage 
{
    // attributes
private String m_FunctionGroup = null;
private String m_Function = null;
private Long m_SequenceNumber = null;
/**
 * Null when the node lacked the attribute; an empty attribute parses to 0 instead, and toXmlNode
 * then writes ResultCode="0" rather than an empty value.
 */
private Long m_ResultCode = null;
private TimeDate m_TimeStamp = null;
    // elements
private SignatureInformation m_SignatureInformation = null;    

public Response_ShowSignatureCapture()
{
    super();
    this.setFunctionGroup("Dialog");
    this.setFunction("ShowSignatureCapture");
}

public Response_ShowSignatureCapture(Response_ShowSignatureCapture src)
{
    super(src);
    
    this.m_FunctionGroup = src.m_FunctionGroup;
    this.m_Function = src.m_Function;
    this.m_SequenceNumber = src.m_SequenceNumber;
    this.m_ResultCode = src.m_ResultCode;
    this.m_TimeStamp = src.m_TimeStamp;
    // A new SignatureInformation is built from the source one instead of being shared, while the
    // TimeDate and the immutable String and Long values are shared references.
    this.m_SignatureInformation = src.m_SignatureInformation != null ? new SignatureInformation(src.m_SignatureInformation) : null;
}

/**
 * Does not apply the defaults of the no-argument constructor, so FunctionGroup and Function stay
 * null when the node does not carry them.
 */
public Response_ShowSignatureCapture(XmlNode node)
{
    if (this.xmlHasAttribute(node, "FunctionGroup")) this.m_FunctionGroup = this.xmlGetAttribute(node, "FunctionGroup");
    if (this.xmlHasAttribute(node, "Function")) this.m_Function = this.xmlGetAttribute(node, "Function");
    if (this.xmlHasAttribute(node, "SequenceNumber")) this.m_SequenceNumber = Long.parseLong(this.xmlGetAttribute(node, "SequenceNumber").isEmpty() == false ? this.xmlGetAttribute(node, "SequenceNumber") : "0");
    // For example, ResultCode="" yields 0 and ResultCode="3" yields 3; text that is not a decimal
    // long, such as "3a", throws NumberFormatException out of the constructor.
    if (this.xmlHasAttribute(node, "ResultCode")) this.m_ResultCode = Long.parseLong(this.xmlGetAttribute(node, "ResultCode").isEmpty() == false ? this.xmlGetAttribute(node, "ResultCode") : "0");
    if (this.xmlHasAttribute(node, "TimeStamp")) this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", this.xmlGetAttribute(node, "TimeStamp"));
    // Only the presence of the prefixed child name is checked; the child node itself is handed to
    // the SignatureInformation constructor, which reads its contents.
    if (this.xmlHasChild(node, "sixml:SignatureInformation")) this.m_SignatureInformation = new SignatureInformation(this.xmlGetChild(node, "sixml:SignatureInformation"));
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

public SignatureInformation getSignatureInformation()
{
    return this.m_SignatureInformation;
}

public void setSignatureInformation(SignatureInformation value)
{
    this.m_SignatureInformation = value;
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
        // The nested object is appended last, after all header attributes, and only when set.
        if (this.m_SignatureInformation != null) this.xmlAddChild(node, "sixml:SignatureInformation", this.m_SignatureInformation);
    }
    
    return node;
}

// static factory

public static class Factory implements SixmlMessageFactories.Factory
{
    public SixmlMessage createMessage(XmlNode node)
    {
        return new Response_ShowSignatureCapture(node);
    }
}
}
