/*
 * Models a SIXML response whose FunctionGroup and Function attributes default to FinTransaction
 * and FinalizePurchase. It carries header attributes plus optional PrintData, Basket, Amount and
 * TransactionInformation children. An instance can be created empty, copied from another one, or
 * parsed from an XmlNode, either directly or through the nested Factory. Every field is nullable,
 * and toXmlNode writes back only the non-null ones, using the same attribute names, child element
 * names and timestamp pattern that parsing reads.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_FinalizePurchase extends SixmlMessage {

    /**
     * Only the two identifying attributes get values here; the sequence number, result code,
     * timestamp and all child objects stay null, so toXmlNode omits them until they are set.
     */
    public Response_FinalizePurchase() {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;
        m_Basket = null;
        m_Amount = null;
        m_TransactionInformation = null;

        setFunctionGroup("FinTransaction");
        setFunction("FinalizePurchase");
    }

    /**
     * The four child objects are rebuilt through their own copy constructors, so editing the
     * copy's PrintData, Basket, Amount or TransactionInformation leaves the source unchanged. The
     * Strings and Longs are immutable, but the TimeDate reference is shared with the source.
     */
    public Response_FinalizePurchase(final Response_FinalizePurchase other) {
        super(other);

        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;
        m_Basket = null;
        m_Amount = null;
        m_TransactionInformation = null;

        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_SequenceNumber = other.m_SequenceNumber;
        m_ResultCode = other.m_ResultCode;
        m_TimeStamp = other.m_TimeStamp;
        m_PrintData = other.m_PrintData != null ? new PrintData(other.m_PrintData) : null;
        m_Basket = other.m_Basket != null ? new Basket(other.m_Basket) : null;
        m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
        m_TransactionInformation = other.m_TransactionInformation != null ? new TransactionInformation(other.m_TransactionInformation) : null;
    }

    /**
     * Each attribute or child is read only when present, so anything missing from the node stays
     * null instead of taking a default.
     */
    public Response_FinalizePurchase(final XmlNode node) {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_PrintData = null;
        m_Basket = null;
        m_Amount = null;
        m_TransactionInformation = null;

        if (xmlHasAttribute(node, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function")) {
            m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            // An attribute that is present but empty yields 0: SequenceNumber="" gives 0L, while
            // SequenceNumber="42" gives 42L. Non-numeric text makes Long.parseLong throw
            // NumberFormatException and aborts construction.
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
        }
        if (xmlHasAttribute(node, "ResultCode")) {
            m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
        }
        if (xmlHasAttribute(node, "TimeStamp")) {
            // This pattern must stay identical to the one in toXmlNode so that a parsed timestamp
            // is written back in the same form.
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        // Children are looked up by their prefixed element names, the same names toXmlNode writes.
        if (xmlHasChild(node, "sixml:PrintData")) {
            m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
        }
        if (xmlHasChild(node, "sixml:Basket")) {
            m_Basket = new Basket(xmlGetChild(node, "sixml:Basket"));
        }
        if (xmlHasChild(node, "sixml:Amount")) {
            m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
        }
        if (xmlHasChild(node, "sixml:TransactionInformation")) {
            m_TransactionInformation = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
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

    public PrintData getPrintData() {
        return m_PrintData;
    }

    public void setPrintData(PrintData value) {
        m_PrintData = value;
    }

    public Basket getBasket() {
        return m_Basket;
    }

    public void setBasket(Basket value) {
        m_Basket = value;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    public void setAmount(Amount value) {
        m_Amount = value;
    }

    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }

    public void setTransactionInformation(TransactionInformation value) {
        m_TransactionInformation = value;
    }

    /**
     * Delegates to the XmlNode constructor, so messages built this way follow the same null and
     * empty-attribute rules.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        @Override
        public SixmlMessage createMessage(final XmlNode node) {
            return new Response_FinalizePurchase(node);
        }
    }

    @Override
    public XmlNode toXmlNode() {
        // Every response in this package uses the same generic Response element, so only the
        // FunctionGroup and Function attributes tell this reply apart from the others.
        XmlNode node = new XmlNode("sixml:Response");
        // The prefix is declared on the node itself so that the sixml-prefixed child element names
        // resolve.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null) {
            xmlSetAttribute(node, "Function", m_Function);
        }
        // Null fields are skipped, and a value parsed from an empty attribute comes back out as
        // "0": SequenceNumber="" is read as 0L and written as SequenceNumber="0".
        if (m_SequenceNumber != null) {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }
        if (m_ResultCode != null) {
            xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        }
        if (m_TimeStamp != null) {
            xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        // Children are appended in a fixed order: PrintData, Basket, Amount, then
        // TransactionInformation.
        if (m_PrintData != null) {
            xmlAddChild(node, "sixml:PrintData", m_PrintData);
        }
        if (m_Basket != null) {
            xmlAddChild(node, "sixml:Basket", m_Basket);
        }
        if (m_Amount != null) {
            xmlAddChild(node, "sixml:Amount", m_Amount);
        }
        if (m_TransactionInformation != null) {
            xmlAddChild(node, "sixml:TransactionInformation", m_TransactionInformation);
        }
        return node;
    }

    /**
     * A null value in any of these fields means the attribute or child is absent, and toXmlNode
     * does not write it.
     */
    private String m_FunctionGroup;
    private String m_Function;
    private Long m_SequenceNumber;
    private Long m_ResultCode;
    private TimeDate m_TimeStamp;
    private PrintData m_PrintData;
    private Basket m_Basket;
    private Amount m_Amount;
    private TransactionInformation m_TransactionInformation;
}
