/*
 * Represents the reply to a mail-ordered purchase in the FinTransaction group as a SIXML message,
 * and converts it to and from an XmlNode tree. The XmlNode constructor reads the message, and the
 * nested Factory calls that constructor. toXmlNode writes the message back out. Any field missing
 * from the XML stays null and is left out on output, so a round trip keeps track of which parts
 * were present. Header values travel as attributes of the root element. Nested records and the two
 * disclaimer texts travel as child elements.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_PurchaseMailOrdered extends SixmlMessage {

    /**
     * Only the function group and function are preset, through their setters, so a new response
     * identifies itself as FinTransaction/PurchaseMailOrdered while every other field stays null
     * until set.
     */
    public Response_PurchaseMailOrdered() {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_TransactionInformation = null;
        m_Amount = null;
        m_AmountDue = null;
        m_AmountDcc = null;
        m_AmountSaldo = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        m_Basket = null;
        setFunctionGroup("FinTransaction");
        setFunction("PurchaseMailOrdered");
    }

    /** Copy Constructor */
    public Response_PurchaseMailOrdered(Response_PurchaseMailOrdered other) {
        // The superclass part is copied first. The null assignments that follow are then
        // overwritten field by field from other.
        super(other);
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_TransactionInformation = null;
        m_Amount = null;
        m_AmountDue = null;
        m_AmountDcc = null;
        m_AmountSaldo = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        m_Basket = null;
        // String, Long and TimeDate values are assigned by reference, so the copy and other share
        // these objects. String and Long are immutable in Java.
        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_SequenceNumber = other.m_SequenceNumber;
        m_ResultCode = other.m_ResultCode;
        m_TimeStamp = other.m_TimeStamp;
        // Each nested record that is present is rebuilt through its own copy constructor, and null
        // stays null. The copy therefore holds new record objects rather than other's instances.
        m_TransactionInformation = other.m_TransactionInformation != null ? new TransactionInformation(other.m_TransactionInformation) : null;
        m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
        m_AmountDue = other.m_AmountDue != null ? new AmountDue(other.m_AmountDue) : null;
        m_AmountDcc = other.m_AmountDcc != null ? new AmountDcc(other.m_AmountDcc) : null;
        m_AmountSaldo = other.m_AmountSaldo != null ? new AmountSaldo(other.m_AmountSaldo) : null;
        m_DccDisclaimer = other.m_DccDisclaimer;
        m_Disclaimer = other.m_Disclaimer;
        m_CardData = other.m_CardData != null ? new CardData(other.m_CardData) : null;
        m_PrintData = other.m_PrintData != null ? new PrintData(other.m_PrintData) : null;
        m_CustomerData = other.m_CustomerData != null ? new CustomerData(other.m_CustomerData) : null;
        m_Basket = other.m_Basket != null ? new Basket(other.m_Basket) : null;
    }

    /**
     * Unlike the default constructor, this one does not call the setters. A node without
     * FunctionGroup or Function attributes leaves those fields null rather than defaulting them.
     */
    public Response_PurchaseMailOrdered(XmlNode node) {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_TransactionInformation = null;
        m_Amount = null;
        m_AmountDue = null;
        m_AmountDcc = null;
        m_AmountSaldo = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        m_Basket = null;
        if (xmlHasAttribute(node, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function")) {
            m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            // An empty attribute gives 0 instead of being parsed. For example, "" becomes 0 and
            // "42" becomes 42. Non-numeric text makes Long.parseLong throw NumberFormatException,
            // which escapes this constructor. An absent attribute leaves the field null, which
            // differs from an empty one.
            m_SequenceNumber = (!xmlGetAttribute(node, "SequenceNumber").isEmpty()) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
        }
        if (xmlHasAttribute(node, "ResultCode")) {
            // Follows the same rule as SequenceNumber: an empty value gives 0, an absent one gives
            // null, and non-numeric text throws.
            m_ResultCode = (!xmlGetAttribute(node, "ResultCode").isEmpty()) ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0;
        }
        if (xmlHasAttribute(node, "TimeStamp")) {
            // This pattern must stay identical to the one in toXmlNode, or a parsed timestamp
            // would not be written back in the same form.
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        if (xmlHasChild(node, "sixml:TransactionInformation")) {
            // Each child that is present is passed whole to its record type's XmlNode constructor,
            // which parses its own contents.
            m_TransactionInformation = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
        }
        if (xmlHasChild(node, "sixml:Amount")) {
            m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
        }
        if (xmlHasChild(node, "sixml:AmountDue")) {
            m_AmountDue = new AmountDue(xmlGetChild(node, "sixml:AmountDue"));
        }
        if (xmlHasChild(node, "sixml:AmountDcc")) {
            m_AmountDcc = new AmountDcc(xmlGetChild(node, "sixml:AmountDcc"));
        }
        if (xmlHasChild(node, "sixml:AmountSaldo")) {
            m_AmountSaldo = new AmountSaldo(xmlGetChild(node, "sixml:AmountSaldo"));
        }
        if (xmlHasChild(node, "sixml:DccDisclaimer")) {
            // The two disclaimers are stored as the plain text content of their elements, not as
            // record objects.
            m_DccDisclaimer = xmlGetChild(node, "sixml:DccDisclaimer").getTextContent();
        }
        if (xmlHasChild(node, "sixml:Disclaimer")) {
            m_Disclaimer = xmlGetChild(node, "sixml:Disclaimer").getTextContent();
        }
        if (xmlHasChild(node, "sixml:CardData")) {
            m_CardData = new CardData(xmlGetChild(node, "sixml:CardData"));
        }
        if (xmlHasChild(node, "sixml:PrintData")) {
            m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
        }
        if (xmlHasChild(node, "sixml:CustomerData")) {
            m_CustomerData = new CustomerData(xmlGetChild(node, "sixml:CustomerData"));
        }
        if (xmlHasChild(node, "sixml:Basket")) {
            m_Basket = new Basket(xmlGetChild(node, "sixml:Basket"));
        }
    }

    // GETTER
    @Override
    public String getFunctionGroup() {
        // The getters return the stored references directly. Changes made through a returned
        // record therefore change this message and what toXmlNode later emits.
        return m_FunctionGroup;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }

    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    public AmountDue getAmountDue() {
        return m_AmountDue;
    }

    public AmountDcc getAmountDcc() {
        return m_AmountDcc;
    }

    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }

    public String getDccDisclaimer() {
        return m_DccDisclaimer;
    }

    public String getDisclaimer() {
        return m_Disclaimer;
    }

    public CardData getCardData() {
        return m_CardData;
    }

    public PrintData getPrintData() {
        return m_PrintData;
    }

    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    public Basket getBasket() {
        return m_Basket;
    }

    // SETTER
    public void setFunctionGroup(String value) {
        // The setters store the value without checks or copying. Passing null removes that
        // attribute or element from the next toXmlNode output.
        m_FunctionGroup = value;
    }

    public void setFunction(String value) {
        m_Function = value;
    }

    public void setSequenceNumber(Long value) {
        m_SequenceNumber = value;
    }

    public void setResultCode(Long value) {
        m_ResultCode = value;
    }

    public void setTimeStamp(TimeDate value) {
        m_TimeStamp = value;
    }

    public void setTransactionInformation(TransactionInformation value) {
        m_TransactionInformation = value;
    }

    public void setAmount(Amount value) {
        m_Amount = value;
    }

    public void setAmountDue(AmountDue value) {
        m_AmountDue = value;
    }

    public void setAmountDcc(AmountDcc value) {
        m_AmountDcc = value;
    }

    public void setAmountSaldo(AmountSaldo value) {
        m_AmountSaldo = value;
    }

    public void setDccDisclaimer(String value) {
        m_DccDisclaimer = value;
    }

    public void setDisclaimer(String value) {
        m_Disclaimer = value;
    }

    public void setCardData(CardData value) {
        m_CardData = value;
    }

    public void setPrintData(PrintData value) {
        m_PrintData = value;
    }

    public void setCustomerData(CustomerData value) {
        m_CustomerData = value;
    }

    public void setBasket(Basket value) {
        m_Basket = value;
    }

    // XML
    @Override
    public XmlNode toXmlNode() {
        // The root element is always named sixml:Response and carries the sixml namespace
        // declaration. It is written whether or not any field is set.
        XmlNode root = new XmlNode("sixml:Response");
        xmlSetAttribute(root, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) {
            xmlSetAttribute(root, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null) {
            xmlSetAttribute(root, "Function", m_Function);
        }
        if (m_SequenceNumber != null) {
            // Long.toString writes the number in plain decimal, which the XML constructor's
            // Long.parseLong reads back unchanged.
            xmlSetAttribute(root, "SequenceNumber", m_SequenceNumber.toString());
        }
        if (m_ResultCode != null) {
            xmlSetAttribute(root, "ResultCode", m_ResultCode.toString());
        }
        if (m_TimeStamp != null) {
            // Uses the same pattern as the XML constructor, so a timestamp written here parses
            // back into an equal value.
            xmlSetAttribute(root, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        if (m_TransactionInformation != null) {
            // Children are appended in a fixed order. Moving these blocks changes the element
            // order of the output XML.
            xmlAddChild(root, "sixml:TransactionInformation", m_TransactionInformation);
        }
        if (m_Amount != null) {
            xmlAddChild(root, "sixml:Amount", m_Amount);
        }
        if (m_AmountDue != null) {
            xmlAddChild(root, "sixml:AmountDue", m_AmountDue);
        }
        if (m_AmountDcc != null) {
            xmlAddChild(root, "sixml:AmountDcc", m_AmountDcc);
        }
        if (m_AmountSaldo != null) {
            xmlAddChild(root, "sixml:AmountSaldo", m_AmountSaldo);
        }
        if (m_DccDisclaimer != null) {
            // A String is passed as the child value here, whereas the surrounding blocks pass
            // record objects.
            xmlAddChild(root, "sixml:DccDisclaimer", m_DccDisclaimer);
        }
        if (m_Disclaimer != null) {
            xmlAddChild(root, "sixml:Disclaimer", m_Disclaimer);
        }
        if (m_CardData != null) {
            xmlAddChild(root, "sixml:CardData", m_CardData);
        }
        if (m_PrintData != null) {
            xmlAddChild(root, "sixml:PrintData", m_PrintData);
        }
        if (m_CustomerData != null) {
            xmlAddChild(root, "sixml:CustomerData", m_CustomerData);
        }
        if (m_Basket != null) {
            xmlAddChild(root, "sixml:Basket", m_Basket);
        }
        return root;
    }

    // FACTORY
    static public class Factory implements SixmlMessageFactories.Factory {
        /**
         * Registered through SixmlMessageFactories, this factory lets generic code build this
         * response from a node. It simply delegates to the XML constructor, so all the parsing
         * rules above apply.
         */
        @Override
        public SixmlMessage createMessage(XmlNode node) {
            return new Response_PurchaseMailOrdered(node);
        }
    }

    // MEMBER
    private String m_FunctionGroup;
    private String m_Function;
    private Long m_SequenceNumber;
    private Long m_ResultCode;
    private TimeDate m_TimeStamp;
    private TransactionInformation m_TransactionInformation;
    private Amount m_Amount;
    private AmountDue m_AmountDue;
    private AmountDcc m_AmountDcc;
    private AmountSaldo m_AmountSaldo;
    private String m_DccDisclaimer;
    private String m_Disclaimer;
    private CardData m_CardData;
    private PrintData m_PrintData;
    private CustomerData m_CustomerData;
    private Basket m_Basket;
}
