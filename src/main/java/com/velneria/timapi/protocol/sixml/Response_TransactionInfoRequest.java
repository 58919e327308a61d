/*
 * Maps a sixml:Response element for the Status/TransactionInfoRequest function to Java fields and
 * back. Instances come from the no-argument constructor, from the copy constructor, or from the
 * XmlNode constructor, which the nested Factory calls. toXmlNode writes the attributes and the two
 * optional child parts under one element and leaves out every null field.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_TransactionInfoRequest extends SixmlMessage
{

    /**
     * Presets the two routing attributes through the setters. The XML and copy constructors skip
     * this, so they take these values only from their source.
     */
    public Response_TransactionInfoRequest() {
        setFunctionGroup("Status");
        setFunction("TransactionInfoRequest");
    }
    
    /**
     * The TimeStamp is assigned by reference, so the copy and the source hold the same TimeDate
     * object. The Long and String fields are immutable, so sharing them is harmless.
     */
    public Response_TransactionInfoRequest(Response_TransactionInfoRequest copy) {
        super(copy);
        this.m_FunctionGroup = copy.m_FunctionGroup;
        this.m_Function = copy.m_Function;
        this.m_SequenceNumber = copy.m_SequenceNumber;
        this.m_ResultCode = copy.m_ResultCode;
        this.m_TimeStamp = copy.m_TimeStamp;
        // Each nested part is rebuilt through its own copy constructor, so replacing a part on the
        // copy leaves the source as it was. A null part stays null.
        this.m_OriginalTransactionResponse = (copy.m_OriginalTransactionResponse != null) ? new OriginalTransactionResponse(copy.m_OriginalTransactionResponse) : null;
        this.m_LastStatusReceipt = (copy.m_LastStatusReceipt != null) ? new LastStatusReceipt(copy.m_LastStatusReceipt) : null;
    }

    /**
     * Each attribute and child is read only when present, and anything missing leaves its field
     * null.
     */
    public Response_TransactionInfoRequest(XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup")) {
            this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function")) {
            this.m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            // An empty attribute becomes 0 instead of failing. For example, SequenceNumber=""
            // gives 0, and toXmlNode writes it back as "0". Any other non-numeric text makes
            // Long.parseLong throw NumberFormatException. ResultCode below follows the same rule.
            this.m_SequenceNumber = (xmlGetAttribute(node, "SequenceNumber").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : Long.parseLong("0");
        }
        if (xmlHasAttribute(node, "ResultCode")) {
            this.m_ResultCode = (xmlGetAttribute(node, "ResultCode").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : Long.parseLong("0");
        }
        if (xmlHasAttribute(node, "TimeStamp")) {
            // toXmlNode passes this same pattern string to format, so reading and writing use one
            // layout.
            this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        // Children are found by their prefixed sixml: name and passed to the nested type's XmlNode
        // constructor.
        if (xmlHasChild(node,"sixml:OriginalTransactionResponse")) {
            this.m_OriginalTransactionResponse = new OriginalTransactionResponse(xmlGetChild(node,"sixml:OriginalTransactionResponse"));
        }
        if (xmlHasChild(node,"sixml:LastStatusReceipt")) {
            this.m_LastStatusReceipt = new LastStatusReceipt(xmlGetChild(node,"sixml:LastStatusReceipt"));
        }
    }
    
    
    @Override
    public XmlNode toXmlNode() {
        // The element name is fixed, and the namespace declaration is set unconditionally before
        // any field.
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (this.m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        }
        if (this.m_Function != null) {
            xmlSetAttribute(node, "Function", this.m_Function);
        }
        // A field cleared to null through its setter produces no attribute rather than an empty
        // one.
        if (this.m_SequenceNumber != null) {
            xmlSetAttribute(node, "SequenceNumber", this.m_SequenceNumber.toString());
        }
        if (this.m_ResultCode != null) {
            xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString());
        }
        if (this.m_TimeStamp != null) {
            xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        if (this.m_OriginalTransactionResponse != null) {
            xmlAddChild(node,"sixml:OriginalTransactionResponse", this.m_OriginalTransactionResponse);
        }
        if (this.m_LastStatusReceipt != null) {
            xmlAddChild(node,"sixml:LastStatusReceipt", this.m_LastStatusReceipt);
        }
        return node;
    }
    
    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String m_FunctionGroup) {
        this.m_FunctionGroup = m_FunctionGroup;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String m_Function) {
        this.m_Function = m_Function;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long m_SequenceNumber) {
        this.m_SequenceNumber = m_SequenceNumber;
    }

    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }

    public void setResultCode(Long m_ResultCode) {
        this.m_ResultCode = m_ResultCode;
    }

    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    public void setTimeStamp(TimeDate m_TimeStamp) {
        this.m_TimeStamp = m_TimeStamp;
    }

    public OriginalTransactionResponse getOriginalTransactionResponse() {
        return m_OriginalTransactionResponse;
    }

    public void setOriginalTransactionResponse(OriginalTransactionResponse m_OriginalTransactionResponse) {
        this.m_OriginalTransactionResponse = m_OriginalTransactionResponse;
    }

    public LastStatusReceipt getLastStatusReceipt() {
        return m_LastStatusReceipt;
    }

    public void setLastStatusReceipt(LastStatusReceipt m_LastStatusReceipt) {
        this.m_LastStatusReceipt = m_LastStatusReceipt;
    }
    

    /**
     * All fields start null. Only the no-argument constructor fills the first two.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;
    private OriginalTransactionResponse m_OriginalTransactionResponse = null;
    private LastStatusReceipt m_LastStatusReceipt = null;
    /**
     * Serves the SixmlMessageFactories.Factory interface by delegating to the XmlNode constructor.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        @Override
        public SixmlMessage createMessage(XmlNode node) {
            return new Response_TransactionInfoRequest(node);
        }
    }
}
