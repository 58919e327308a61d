/*
 * Maps a sixml Response element for a financial CashAdvance between an XmlNode tree and typed
 * fields. The XmlNode constructor fills five attributes and up to eleven child elements, each only
 * when it is present. toXmlNode rebuilds an element with just the non-null fields in a fixed
 * order. The no-argument constructor presets FunctionGroup and Function for messages built in
 * code, while parsed messages keep what the node held. The nested Factory exposes the XmlNode
 * constructor, and the copy constructor rebuilds the nine object children while sharing strings,
 * Longs and the TimeDate.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

@SuppressWarnings("unused")
public class Response_CashAdvance extends SixmlMessage {

    /**
     * All sixteen fields start null and only the two identifying attributes get defaults. The
     * other fourteen appear in toXmlNode output only after their setters are called.
     */
    public Response_CashAdvance() {
        super();
        this.m_FunctionGroup = null;
        this.m_Function = null;
        this.m_SequenceNumber = null;
        this.m_ResultCode = null;
        this.m_TimeStamp = null;
        this.m_TransactionInformation = null;
        this.m_Amount = null;
        this.m_AmountDue = null;
        this.m_AmountDcc = null;
        this.m_AmountSaldo = null;
        this.m_DccDisclaimer = null;
        this.m_Disclaimer = null;
        this.m_CardData = null;
        this.m_PrintData = null;
        this.m_CustomerData = null;
        this.m_Basket = null;

        // Element default values
        setFunctionGroup("FinTransaction");
        setFunction("CashAdvance");
    }

    /**
     * The nine children with their own types are rebuilt through their copy constructors, so
     * editing y's CardData or Basket afterwards leaves this copy unchanged. m_TimeStamp and both
     * disclaimer strings are the same references as y's.
     */
    public Response_CashAdvance(Response_CashAdvance y) {
        super(y);
        this.m_FunctionGroup = null;
        this.m_Function = null;
        this.m_SequenceNumber = null;
        this.m_ResultCode = null;
        this.m_TimeStamp = null;
        this.m_TransactionInformation = null;
        this.m_Amount = null;
        this.m_AmountDue = null;
        this.m_AmountDcc = null;
        this.m_AmountSaldo = null;
        this.m_DccDisclaimer = null;
        this.m_Disclaimer = null;
        this.m_CardData = null;
        this.m_PrintData = null;
        this.m_CustomerData = null;
        this.m_Basket = null;

        this.m_FunctionGroup = y.m_FunctionGroup;
        this.m_Function = y.m_Function;
        this.m_SequenceNumber = y.m_SequenceNumber;
        this.m_ResultCode = y.m_ResultCode;
        this.m_TimeStamp = y.m_TimeStamp;
        this.m_TransactionInformation = (y.m_TransactionInformation != null) ? new TransactionInformation(y.m_TransactionInformation) : null;
        this.m_Amount = (y.m_Amount != null) ? new Amount(y.m_Amount) : null;
        this.m_AmountDue = (y.m_AmountDue != null) ? new AmountDue(y.m_AmountDue) : null;
        this.m_AmountDcc = (y.m_AmountDcc != null) ? new AmountDcc(y.m_AmountDcc) : null;
        this.m_AmountSaldo = (y.m_AmountSaldo != null) ? new AmountSaldo(y.m_AmountSaldo) : null;
        this.m_DccDisclaimer = y.m_DccDisclaimer;
        this.m_Disclaimer = y.m_Disclaimer;
        this.m_CardData = (y.m_CardData != null) ? new CardData(y.m_CardData) : null;
        this.m_PrintData = (y.m_PrintData != null) ? new PrintData(y.m_PrintData) : null;
        this.m_CustomerData = (y.m_CustomerData != null) ? new CustomerData(y.m_CustomerData) : null;
        this.m_Basket = (y.m_Basket != null) ? new Basket(y.m_Basket) : null;
    }

    /**
     * Reads a received node and applies no defaults, so a missing FunctionGroup or Function stays
     * null. Each child is found by name, so the order of children in the node does not matter, and
     * an absent child leaves its field null.
     */
    public Response_CashAdvance(XmlNode node) {
        super();
        this.m_FunctionGroup = null;
        this.m_Function = null;
        this.m_SequenceNumber = null;
        this.m_ResultCode = null;
        this.m_TimeStamp = null;
        this.m_TransactionInformation = null;
        this.m_Amount = null;
        this.m_AmountDue = null;
        this.m_AmountDcc = null;
        this.m_AmountSaldo = null;
        this.m_DccDisclaimer = null;
        this.m_Disclaimer = null;
        this.m_CardData = null;
        this.m_PrintData = null;
        this.m_CustomerData = null;
        this.m_Basket = null;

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
            // A present but empty attribute becomes 0, not null. SequenceNumber="42" gives 42,
            // while SequenceNumber="" gives 0, and a later toXmlNode writes "0". Non-numeric or
            // out-of-range text makes Long.parseLong throw NumberFormatException, so the whole
            // constructor fails.
            m_SequenceNumber_Y = (xmlGetAttribute(node, "SequenceNumber").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : (long)0;
            this.m_SequenceNumber = m_SequenceNumber_Y;
        }
        if (xmlHasAttribute(node, "ResultCode")) {
            Long m_ResultCode_Y;
            // ResultCode follows the same rule, so after parsing a present but empty ResultCode
            // cannot be told apart from an explicit 0.
            m_ResultCode_Y = (xmlGetAttribute(node, "ResultCode").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : (long)0;
            this.m_ResultCode = m_ResultCode_Y;
        }
        if (xmlHasAttribute(node, "TimeStamp")) {
            TimeDate m_TimeStamp_Y;
            // Uses the same pattern string that toXmlNode passes to format, keeping the read and
            // written layouts identical.
            m_TimeStamp_Y = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
            this.m_TimeStamp = m_TimeStamp_Y;
        }
        if (xmlHasChild(node, "sixml:TransactionInformation")) {
            TransactionInformation m_TransactionInformation_Y;
            m_TransactionInformation_Y = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
            this.m_TransactionInformation = m_TransactionInformation_Y;
        }
        if (xmlHasChild(node, "sixml:Amount")) {
            Amount m_Amount_Y;
            m_Amount_Y = new Amount(xmlGetChild(node, "sixml:Amount"));
            this.m_Amount = m_Amount_Y;
        }
        if (xmlHasChild(node, "sixml:AmountDue")) {
            AmountDue m_AmountDue_Y;
            m_AmountDue_Y = new AmountDue(xmlGetChild(node, "sixml:AmountDue"));
            this.m_AmountDue = m_AmountDue_Y;
        }
        if (xmlHasChild(node, "sixml:AmountDcc")) {
            AmountDcc m_AmountDcc_Y;
            m_AmountDcc_Y = new AmountDcc(xmlGetChild(node, "sixml:AmountDcc"));
            this.m_AmountDcc = m_AmountDcc_Y;
        }
        if (xmlHasChild(node, "sixml:AmountSaldo")) {
            AmountSaldo m_AmountSaldo_Y;
            m_AmountSaldo_Y = new AmountSaldo(xmlGetChild(node, "sixml:AmountSaldo"));
            this.m_AmountSaldo = m_AmountSaldo_Y;
        }
        if (xmlHasChild(node, "sixml:DccDisclaimer")) {
            String m_DccDisclaimer_Y;
            // Both disclaimers are stored as the text content of their elements rather than as
            // nested objects.
            m_DccDisclaimer_Y = xmlGetChild(node, "sixml:DccDisclaimer").getTextContent();
            this.m_DccDisclaimer = m_DccDisclaimer_Y;
        }
        if (xmlHasChild(node, "sixml:Disclaimer")) {
            String m_Disclaimer_Y;
            m_Disclaimer_Y = xmlGetChild(node, "sixml:Disclaimer").getTextContent();
            this.m_Disclaimer = m_Disclaimer_Y;
        }
        if (xmlHasChild(node, "sixml:CardData")) {
            CardData m_CardData_Y;
            m_CardData_Y = new CardData(xmlGetChild(node, "sixml:CardData"));
            this.m_CardData = m_CardData_Y;
        }
        if (xmlHasChild(node, "sixml:PrintData")) {
            PrintData m_PrintData_Y;
            m_PrintData_Y = new PrintData(xmlGetChild(node, "sixml:PrintData"));
            this.m_PrintData = m_PrintData_Y;
        }
        if (xmlHasChild(node, "sixml:CustomerData")) {
            CustomerData m_CustomerData_Y;
            m_CustomerData_Y = new CustomerData(xmlGetChild(node, "sixml:CustomerData"));
            this.m_CustomerData = m_CustomerData_Y;
        }
        if (xmlHasChild(node, "sixml:Basket")) {
            Basket m_Basket_Y;
            m_Basket_Y = new Basket(xmlGetChild(node, "sixml:Basket"));
            this.m_Basket = m_Basket_Y;
        }
    }

    // Methods of attribute FunctionGroup
    @Override
    public String getFunctionGroup() {
        // Overrides the base class accessor, so code holding this object as a SixmlMessage reads
        // this field directly.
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

    // Methods of child element TransactionInformation
    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }
    public void setTransactionInformation(TransactionInformation x) {
        m_TransactionInformation = x;
    }

    // Methods of child element Amount
    public Amount getAmount() {
        return m_Amount;
    }
    /**
     * Setters store the given reference and getters return the stored object, not a copy. Changing
     * an Amount after passing it in, or one obtained from getAmount, therefore changes this
     * message too.
     */
    public void setAmount(Amount x) {
        m_Amount = x;
    }

    // Methods of child element AmountDue
    public AmountDue getAmountDue() {
        return m_AmountDue;
    }
    public void setAmountDue(AmountDue x) {
        m_AmountDue = x;
    }

    // Methods of child element AmountDcc
    public AmountDcc getAmountDcc() {
        return m_AmountDcc;
    }
    public void setAmountDcc(AmountDcc x) {
        m_AmountDcc = x;
    }

    // Methods of child element AmountSaldo
    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }
    public void setAmountSaldo(AmountSaldo x) {
        m_AmountSaldo = x;
    }

    // Methods of child element DccDisclaimer
    public String getDccDisclaimer() {
        return m_DccDisclaimer;
    }
    public void setDccDisclaimer(String x) {
        m_DccDisclaimer = x;
    }

    // Methods of child element Disclaimer
    public String getDisclaimer() {
        return m_Disclaimer;
    }
    public void setDisclaimer(String x) {
        m_Disclaimer = x;
    }

    // Methods of child element CardData
    public CardData getCardData() {
        return m_CardData;
    }
    public void setCardData(CardData x) {
        m_CardData = x;
    }

    // Methods of child element PrintData
    public PrintData getPrintData() {
        return m_PrintData;
    }
    public void setPrintData(PrintData x) {
        m_PrintData = x;
    }

    // Methods of child element CustomerData
    public CustomerData getCustomerData() {
        return m_CustomerData;
    }
    public void setCustomerData(CustomerData x) {
        m_CustomerData = x;
    }

    // Methods of child element Basket
    public Basket getBasket() {
        return m_Basket;
    }
    public void setBasket(Basket x) {
        m_Basket = x;
    }

    @Override
    public XmlNode toXmlNode() {
        // Always creates a new sixml:Response element with a fixed namespace declaration, then
        // adds only non-null fields. Because nothing is cached, later setter calls show up in the
        // next call's result.
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.payment-vendor.example/");
        if (this.m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        }
        if (this.m_Function != null) {
            xmlSetAttribute(node, "Function", this.m_Function);
        }
        if (this.m_SequenceNumber != null) {
            // toString yields the decimal text that Long.parseLong accepts when the XmlNode
            // constructor reads it back.
            xmlSetAttribute(node, "SequenceNumber", this.m_SequenceNumber.toString());
        }
        if (this.m_ResultCode != null) {
            xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString());
        }
        if (this.m_TimeStamp != null) {
            // Formatted with the pattern the XmlNode constructor parses, so a parsed timestamp is
            // written in the same layout.
            xmlSetAttribute(node, "TimeStamp", this.m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        // Children are appended in a fixed order from TransactionInformation through Basket.
        // Reordering these blocks changes the element order in the output even though parsing by
        // name does not depend on it.
        if (this.m_TransactionInformation != null) {
            xmlAddChild(node, "sixml:TransactionInformation", this.m_TransactionInformation);
        }
        if (this.m_Amount != null) {
            xmlAddChild(node, "sixml:Amount", this.m_Amount);
        }
        if (this.m_AmountDue != null) {
            xmlAddChild(node, "sixml:AmountDue", this.m_AmountDue);
        }
        if (this.m_AmountDcc != null) {
            xmlAddChild(node, "sixml:AmountDcc", this.m_AmountDcc);
        }
        if (this.m_AmountSaldo != null) {
            xmlAddChild(node, "sixml:AmountSaldo", this.m_AmountSaldo);
        }
        if (this.m_DccDisclaimer != null) {
            // The two disclaimers go out as text-only children, mirroring how the XmlNode
            // constructor reads them as text content.
            xmlAddChild(node, "sixml:DccDisclaimer", this.m_DccDisclaimer);
        }
        if (this.m_Disclaimer != null) {
            xmlAddChild(node, "sixml:Disclaimer", this.m_Disclaimer);
        }
        if (this.m_CardData != null) {
            xmlAddChild(node, "sixml:CardData", this.m_CardData);
        }
        if (this.m_PrintData != null) {
            xmlAddChild(node, "sixml:PrintData", this.m_PrintData);
        }
        if (this.m_CustomerData != null) {
            xmlAddChild(node, "sixml:CustomerData", this.m_CustomerData);
        }
        if (this.m_Basket != null) {
            xmlAddChild(node, "sixml:Basket", this.m_Basket);
        }
        return node;
    }

    /**
     * Lets generic code build a CashAdvance response from a node through the Factory interface;
     * every call returns a new instance.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        @Override
        public SixmlMessage createMessage(XmlNode node) {
            return new Response_CashAdvance(node);
        }
    }

    /**
     * A null field means the attribute or child was absent when parsing or never set, and
     * toXmlNode omits it.
     */
    private String m_FunctionGroup; // Attribute
    private String m_Function; // Attribute
    private Long m_SequenceNumber; // Attribute
    private Long m_ResultCode; // Attribute
    private TimeDate m_TimeStamp; // Attribute
    private TransactionInformation m_TransactionInformation; // Child
    private Amount m_Amount; // Child
    private AmountDue m_AmountDue; // Child
    private AmountDcc m_AmountDcc; // Child
    private AmountSaldo m_AmountSaldo; // Child
    private String m_DccDisclaimer; // Child (Text-Only)
    private String m_Disclaimer; // Child (Text-Only)
    private CardData m_CardData; // Child
    private PrintData m_PrintData; // Child
    private CustomerData m_CustomerData; // Child
    private Basket m_Basket; // Child
}
