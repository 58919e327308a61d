/*
 * Maps a sixml Response element for a non-financial CancelReservation between an XmlNode tree and
 * typed fields. The XmlNode constructor fills five attributes and up to four child elements, each
 * only when it is present. toXmlNode builds a new element that holds only the non-null fields. The
 * nested Factory exposes the XmlNode constructor through SixmlMessageFactories.Factory. The copy
 * constructor rebuilds the Amount, TransactionInformation and PrintData children but shares the
 * string, Long and TimeDate references.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

@SuppressWarnings("unused")
public class Response_CancelReservation extends SixmlMessage {

    /**
     * For building a response in code: every field starts null, then only FunctionGroup and
     * Function get their defaults. A fresh instance therefore serializes to just those two
     * attributes until the setters fill the rest.
     */
    public Response_CancelReservation() {
        super();
        this.m_FunctionGroup = null;
        this.m_Function = null;
        this.m_SequenceNumber = null;
        this.m_ResultCode = null;
        this.m_TimeStamp = null;
        this.m_Amount = null;
        this.m_TransactionInformation = null;
        this.m_Disclaimer = null;
        this.m_PrintData = null;

        // Element default values
        setFunctionGroup("NonFinTransaction");
        setFunction("CancelReservation");
    }

    /**
     * Amount, TransactionInformation and PrintData go through their own copy constructors, so
     * later edits to y's children do not reach this copy. m_TimeStamp refers to the same TimeDate
     * object as y's.
     */
    public Response_CancelReservation(Response_CancelReservation y) {
        super(y);
        this.m_FunctionGroup = null;
        this.m_Function = null;
        this.m_SequenceNumber = null;
        this.m_ResultCode = null;
        this.m_TimeStamp = null;
        this.m_Amount = null;
        this.m_TransactionInformation = null;
        this.m_Disclaimer = null;
        this.m_PrintData = null;

        this.m_FunctionGroup = y.m_FunctionGroup;
        this.m_Function = y.m_Function;
        this.m_SequenceNumber = y.m_SequenceNumber;
        this.m_ResultCode = y.m_ResultCode;
        this.m_TimeStamp = y.m_TimeStamp;
        this.m_Amount = (y.m_Amount != null) ? new Amount(y.m_Amount) : null;
        this.m_TransactionInformation = (y.m_TransactionInformation != null) ? new TransactionInformation(y.m_TransactionInformation) : null;
        this.m_Disclaimer = y.m_Disclaimer;
        this.m_PrintData = (y.m_PrintData != null) ? new PrintData(y.m_PrintData) : null;
    }

    /**
     * Parses a received node without applying the FunctionGroup/Function defaults, so a node
     * lacking them leaves those getters returning null. Children are found by name, so their order
     * in the node does not change the result.
     */
    public Response_CancelReservation(XmlNode node) {
        super();
        this.m_FunctionGroup = null;
        this.m_Function = null;
        this.m_SequenceNumber = null;
        this.m_ResultCode = null;
        this.m_TimeStamp = null;
        this.m_Amount = null;
        this.m_TransactionInformation = null;
        this.m_Disclaimer = null;
        this.m_PrintData = null;

        if (xmlHasAttribute(node, "FunctionGroup")) {
            String m_FunctionGroup_Y;
            m_FunctionGroup_Y = xmlGetAttribute(node, "FunctionGroup");
            this.m_FunctionGroup = m_FunctionGroup_Y;
        }
        if (xmlHasAttribute(node, "Function")) {
            String m_Function_Y;
            m_Function_Y = xmlGetAttribute(node, "Function");
            this.m_Function = m_Function_Y;
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            Long m_SequenceNumber_Y;
            // A present but empty attribute yields 0 rather than null: SequenceNumber="" reads as
            // 0, and toXmlNode later writes "0". Text that Long.parseLong cannot read throws
            // NumberFormatException and aborts construction.
            m_SequenceNumber_Y = (xmlGetAttribute(node, "SequenceNumber").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : (long)0;
            this.m_SequenceNumber = m_SequenceNumber_Y;
        }
        if (xmlHasAttribute(node, "ResultCode")) {
            Long m_ResultCode_Y;
            // Same rule as SequenceNumber: ResultCode="7" gives 7, and ResultCode="" gives 0.
            m_ResultCode_Y = (xmlGetAttribute(node, "ResultCode").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : (long)0;
            this.m_ResultCode = m_ResultCode_Y;
        }
        if (xmlHasAttribute(node, "TimeStamp")) {
            TimeDate m_TimeStamp_Y;
            // The same pattern string is passed to format in toXmlNode, so the layout read here
            // matches the layout written back.
            m_TimeStamp_Y = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
            this.m_TimeStamp = m_TimeStamp_Y;
        }
        if (xmlHasChild(node, "sixml:Amount")) {
            Amount m_Amount_Y;
            m_Amount_Y = new Amount(xmlGetChild(node, "sixml:Amount"));
            this.m_Amount = m_Amount_Y;
        }
        if (xmlHasChild(node, "sixml:TransactionInformation")) {
            TransactionInformation m_TransactionInformation_Y;
            m_TransactionInformation_Y = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
            this.m_TransactionInformation = m_TransactionInformation_Y;
        }
        if (xmlHasChild(node, "sixml:Disclaimer")) {
            String m_Disclaimer_Y;
            // Disclaimer is kept as its element's text content rather than as a nested object, and
            // it is written back as a text-only child.
            m_Disclaimer_Y = xmlGetChild(node, "sixml:Disclaimer").getTextContent();
            this.m_Disclaimer = m_Disclaimer_Y;
        }
        if (xmlHasChild(node, "sixml:PrintData")) {
            PrintData m_PrintData_Y;
            m_PrintData_Y = new PrintData(xmlGetChild(node, "sixml:PrintData"));
            this.m_PrintData = m_PrintData_Y;
        }
    }

    // Methods of attribute FunctionGroup
    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }
    public void setFunctionGroup(String x) {
        m_FunctionGroup = x;
    }

    // Methods of attribute Function
    @Override
    public String getFunction() {
        return m_Function;
    }
    public void setFunction(String x) {
        m_Function = x;
    }

    // Methods of attribute SequenceNumber
    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }
    public void setSequenceNumber(Long x) {
        m_SequenceNumber = x;
    }

    // Methods of attribute ResultCode
    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }
    public void setResultCode(Long x) {
        m_ResultCode = x;
    }

    // Methods of attribute TimeStamp
    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }
    public void setTimeStamp(TimeDate x) {
        m_TimeStamp = x;
    }

    // Methods of child element Amount
    public Amount getAmount() {
        return m_Amount;
    }
    public void setAmount(Amount x) {
        m_Amount = x;
    }

    // Methods of child element TransactionInformation
    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }
    public void setTransactionInformation(TransactionInformation x) {
        m_TransactionInformation = x;
    }

    // Methods of child element Disclaimer
    public String getDisclaimer() {
        return m_Disclaimer;
    }
    public void setDisclaimer(String x) {
        m_Disclaimer = x;
    }

    // Methods of child element PrintData
    public PrintData getPrintData() {
        return m_PrintData;
    }
    public void setPrintData(PrintData x) {
        m_PrintData = x;
    }

    @Override
    public XmlNode toXmlNode() {
        // Always starts a new sixml:Response element with a fixed namespace declaration. It then
        // adds children in the fixed order Amount, TransactionInformation, Disclaimer, PrintData,
        // whatever order a parsed node had.
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.payment-vendor.example/");
        if (this.m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        }
        if (this.m_Function != null) {
            xmlSetAttribute(node, "Function", this.m_Function);
        }
        if (this.m_SequenceNumber != null) {
            // toString gives the decimal form that Long.parseLong reads back in the XmlNode
            // constructor.
            xmlSetAttribute(node, "SequenceNumber", this.m_SequenceNumber.toString());
        }
        if (this.m_ResultCode != null) {
            xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString());
        }
        if (this.m_TimeStamp != null) {
            xmlSetAttribute(node, "TimeStamp", this.m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        if (this.m_Amount != null) {
            xmlAddChild(node, "sixml:Amount", this.m_Amount);
        }
        if (this.m_TransactionInformation != null) {
            xmlAddChild(node, "sixml:TransactionInformation", this.m_TransactionInformation);
        }
        if (this.m_Disclaimer != null) {
            xmlAddChild(node, "sixml:Disclaimer", this.m_Disclaimer);
        }
        if (this.m_PrintData != null) {
            xmlAddChild(node, "sixml:PrintData", this.m_PrintData);
        }
        return node;
    }

    /**
     * Lets generic code turn a node into this type through the Factory interface; each call
     * returns a new instance.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        @Override
        public SixmlMessage createMessage(XmlNode node) {
            return new Response_CancelReservation(node);
        }
    }

    /**
     * A null field means the attribute or child was absent or never set, and toXmlNode skips it.
     */
    private String m_FunctionGroup; // Attribute
    private String m_Function; // Attribute
    private Long m_SequenceNumber; // Attribute
    private Long m_ResultCode; // Attribute
    private TimeDate m_TimeStamp; // Attribute
    private Amount m_Amount; // Child
    private TransactionInformation m_TransactionInformation; // Child
    private String m_Disclaimer; // Child (Text-Only)
    private PrintData m_PrintData; // Child
}
