/*
 * Models the SIXml response to a phone-ordered purchase in the FinTransaction function group,
 * converting between an XmlNode tree and typed fields. The XmlNode constructor reads attributes
 * and "sixml:"-prefixed child elements into fields, leaving absent ones null. toXmlNode writes
 * only the non-null fields back, in a fixed order, under a "sixml:Response" element. The copy
 * constructor deep-copies the nested element objects, and the nested Factory lets the factory
 * registry build this type from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_PurchasePhoneOrdered extends SixmlMessage
{
    /**
     * Every field starts null except the function group and function, which are set to fixed
     * values. A freshly built response therefore still tells its message type when serialized by
     * toXmlNode.
     */
    public Response_PurchasePhoneOrdered() {
        super();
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
        setFunction("PurchasePhoneOrdered");
    }

    /**
     * Nested element objects are rebuilt through their own copy constructors, so editing the
     * copy's Amount or Basket leaves the original untouched. The Strings and Longs are shared,
     * which is harmless because they are immutable. m_TimeStamp is the same TimeDate object in
     * both instances.
     */
    public Response_PurchasePhoneOrdered(Response_PurchasePhoneOrdered other) {
        super(other);
        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_SequenceNumber = other.m_SequenceNumber;
        m_ResultCode = other.m_ResultCode;
        m_TimeStamp = other.m_TimeStamp;
        // The null check comes before the copy constructor call, so an absent element stays absent
        // in the copy instead of being passed to that constructor as null.
        m_TransactionInformation = (other.m_TransactionInformation != null) ? new TransactionInformation(other.m_TransactionInformation) : null;
        m_Amount = (other.m_Amount != null) ? new Amount(other.m_Amount) : null;
        m_AmountDue = (other.m_AmountDue != null) ? new AmountDue(other.m_AmountDue) : null;
        m_AmountDcc = (other.m_AmountDcc != null) ? new AmountDcc(other.m_AmountDcc) : null;
        m_AmountSaldo = (other.m_AmountSaldo != null) ? new AmountSaldo(other.m_AmountSaldo) : null;
        m_DccDisclaimer = other.m_DccDisclaimer;
        m_Disclaimer = other.m_Disclaimer;
        m_CardData = (other.m_CardData != null) ? new CardData(other.m_CardData) : null;
        m_PrintData = (other.m_PrintData != null) ? new PrintData(other.m_PrintData) : null;
        m_CustomerData = (other.m_CustomerData != null) ? new CustomerData(other.m_CustomerData) : null;
        m_Basket = (other.m_Basket != null) ? new Basket(other.m_Basket) : null;
    }

    /**
     * Unlike the no-argument constructor, this one does not preset FunctionGroup or Function. They
     * come only from the node's attributes and stay null if those attributes are missing.
     */
    public Response_PurchasePhoneOrdered(XmlNode node) {
        super();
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
            // An attribute that is present but empty becomes 0, not null. For example,
            // SequenceNumber="" gives 0, "42" gives 42, and a missing attribute leaves null. Text
            // that is not numeric makes Long.parseLong throw NumberFormatException, which ends the
            // construction.
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty()?
                Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
        }
        if (xmlHasAttribute(node, "ResultCode")) {
            // ResultCode follows the same rules as SequenceNumber: empty becomes 0, absent stays
            // null, and non-numeric text throws.
            m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty()?
                Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0;
        }
        if (xmlHasAttribute(node, "TimeStamp")) {
            // The pattern expects an eight-digit date, a literal T, a six-digit time and a zone
            // offset. toXmlNode formats with the same pattern, so a timestamp survives a
            // read-and-write round trip.
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        // Child lookups use the prefixed element name, so a child written without the "sixml:"
        // prefix would not be found and its field would stay null.
        if (xmlHasChild(node, "sixml:TransactionInformation")) {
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
            // Both disclaimers are kept as the child's raw text content rather than wrapped in an
            // element class.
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

    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }

    public void setTransactionInformation(TransactionInformation value) {
        m_TransactionInformation = value;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    public void setAmount(Amount value) {
        m_Amount = value;
    }

    public AmountDue getAmountDue() {
        return m_AmountDue;
    }

    public void setAmountDue(AmountDue value) {
        m_AmountDue = value;
    }

    public AmountDcc getAmountDcc() {
        return m_AmountDcc;
    }

    public void setAmountDcc(AmountDcc value) {
        m_AmountDcc = value;
    }

    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }

    public void setAmountSaldo(AmountSaldo value) {
        m_AmountSaldo = value;
    }

    public String getDccDisclaimer() {
        return m_DccDisclaimer;
    }

    public void setDccDisclaimer(String value) {
        m_DccDisclaimer = value;
    }

    public String getDisclaimer() {
        return m_Disclaimer;
    }

    public void setDisclaimer(String value) {
        m_Disclaimer = value;
    }

    public CardData getCardData() {
        return m_CardData;
    }

    public void setCardData(CardData value) {
        m_CardData = value;
    }

    public PrintData getPrintData() {
        return m_PrintData;
    }

    public void setPrintData(PrintData value) {
        m_PrintData = value;
    }

    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    public void setCustomerData(CustomerData value) {
        m_CustomerData = value;
    }

    public Basket getBasket() {
        return m_Basket;
    }

    public void setBasket(Basket value) {
        m_Basket = value;
    }

    @Override
    public XmlNode toXmlNode() {
        // The root element is "sixml:Response" whatever the function. The specific request being
        // answered is identified only by the FunctionGroup and Function attributes.
        XmlNode node = new XmlNode("sixml:Response");
        // Declares the namespace for the "sixml" prefix so that the prefixed element names in the
        // output are bound.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        // A null field is left out entirely. A read-then-write round trip therefore keeps absent
        // values absent, but an empty SequenceNumber or ResultCode that was read as 0 is written
        // back as "0".
        if (null != m_FunctionGroup) {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if (null != m_Function) {
            xmlSetAttribute(node, "Function", m_Function);
        }
        if (null != m_SequenceNumber) {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }
        if (null != m_ResultCode) {
            xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        }
        if (null != m_TimeStamp) {
            xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        // Children are appended in this fixed sequence no matter what order they arrived in.
        // Adding a new element means choosing its position here as well as adding the matching
        // lookup in the XmlNode constructor.
        if (null != m_TransactionInformation) {
            xmlAddChild(node, "sixml:TransactionInformation", m_TransactionInformation);
        }
        if (null != m_Amount) {
            xmlAddChild(node, "sixml:Amount", m_Amount);
        }
        if (null != m_AmountDue) {
            xmlAddChild(node, "sixml:AmountDue", m_AmountDue);
        }
        if (null != m_AmountDcc) {
            xmlAddChild(node, "sixml:AmountDcc", m_AmountDcc);
        }
        if (null != m_AmountSaldo) {
            xmlAddChild(node, "sixml:AmountSaldo", m_AmountSaldo);
        }
        if (null != m_DccDisclaimer) {
            // The String is passed directly, mirroring how the disclaimer was read as plain text
            // content.
            xmlAddChild(node, "sixml:DccDisclaimer", m_DccDisclaimer);
        }
        if (null != m_Disclaimer) {
            xmlAddChild(node, "sixml:Disclaimer", m_Disclaimer);
        }
        if (null != m_CardData) {
            xmlAddChild(node, "sixml:CardData", m_CardData);
        }
        if (null != m_PrintData) {
            xmlAddChild(node, "sixml:PrintData", m_PrintData);
        }
        if (null != m_CustomerData) {
            xmlAddChild(node, "sixml:CustomerData", m_CustomerData);
        }
        if (null != m_Basket) {
            xmlAddChild(node, "sixml:Basket", m_Basket);
        }
        return node;
    }

    /**
     * For every field, null means the attribute or element is absent, and toXmlNode skips it.
     */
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

    /**
     * Builds a response from a parsed node by delegating to the XmlNode constructor, so it carries
     * that constructor's parsing rules and exceptions.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        @Override
        public SixmlMessage createMessage(XmlNode node) {
            return new Response_PurchasePhoneOrdered(node);
        }
    }
}
