/*
 * Models one FinTransaction/PurchasePhoneAuthorized response: header attributes (function group,
 * function, sequence number, result code, time stamp) plus optional nested blocks for amounts,
 * disclaimers, card, print and customer data and a basket. An instance comes from the no-argument
 * constructor with setters, from the copy constructor, or from the XmlNode constructor, which the
 * nested Factory calls for a given root node. toXmlNode writes the fields back as attributes and
 * children, skipping each null field, so null means "absent" throughout. Parsing and writing use
 * the same attribute names, child names and time-stamp pattern, so parsed fields are written back
 * under the same names.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Every field starts null, and each constructor nulls all seventeen fields before filling some, so
 * a field never read or set stays absent from toXmlNode output.
 */
public class Response_PurchasePhoneAuthorized extends SixmlMessage {
    private String               m_FunctionGroup;
    private String               m_Function;
    /**
     * Boxed Long so that null can mean the attribute was missing; an attribute that is present but
     * empty parses to 0 instead.
     */
    private Long                 m_SequenceNumber;
    private Long                 m_ResultCode;
    /**
     * Parsed and formatted with the same pattern string, so the text layout stays consistent
     * between reading and writing.
     */
    private TimeDate             m_TimeStamp;
    private TransactionInformation m_TransactionInformation;
    private Amount               m_Amount;
    private AmountDue            m_AmountDue;
    private AmountTip            m_AmountTip;
    private AmountDcc            m_AmountDcc;
    private AmountSaldo          m_AmountSaldo;
    private String               m_DccDisclaimer;
    private String               m_Disclaimer;
    private CardData             m_CardData;
    private PrintData            m_PrintData;
    private CustomerData         m_CustomerData;
    private Basket               m_Basket;

    /**
     * Builds an outgoing message to be filled through setters; only the two identifying attributes
     * get values.
     */
    public Response_PurchasePhoneAuthorized() {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_TransactionInformation = null;
        m_Amount = null;
        m_AmountDue = null;
        m_AmountTip = null;
        m_AmountDcc = null;
        m_AmountSaldo = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        m_Basket = null;

        // Only this constructor presets function group and function; the other two constructors
        // take them from the source object or from the XML.
        setFunctionGroup("FinTransaction");
        setFunction("PurchasePhoneAuthorized");
    }
    
    /**
     * The superclass copy runs first, then this class's fields are copied from the source, which
     * must not be null because its fields are read directly.
     */
    public Response_PurchasePhoneAuthorized(Response_PurchasePhoneAuthorized _Response_PurchasePhoneAuthorized) {
        super(_Response_PurchasePhoneAuthorized);
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_TransactionInformation = null;
        m_Amount = null;
        m_AmountDue = null;
        m_AmountTip = null;
        m_AmountDcc = null;
        m_AmountSaldo = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        m_Basket = null;

        // Both branches of these conditionals yield the source value, so String, Long and TimeDate
        // fields end up as the same references the source holds.
        m_FunctionGroup = _Response_PurchasePhoneAuthorized.m_FunctionGroup != null ? _Response_PurchasePhoneAuthorized.m_FunctionGroup : null;
        m_Function = _Response_PurchasePhoneAuthorized.m_Function != null ? _Response_PurchasePhoneAuthorized.m_Function : null;
        m_SequenceNumber = _Response_PurchasePhoneAuthorized.m_SequenceNumber != null ? _Response_PurchasePhoneAuthorized.m_SequenceNumber : null;
        m_ResultCode = _Response_PurchasePhoneAuthorized.m_ResultCode != null ? _Response_PurchasePhoneAuthorized.m_ResultCode : null;
        m_TimeStamp = _Response_PurchasePhoneAuthorized.m_TimeStamp != null ? _Response_PurchasePhoneAuthorized.m_TimeStamp : null;
        // Nested blocks are rebuilt through their own copy constructors, so the copy holds new
        // TransactionInformation, Amount, CardData and similar instances rather than the source's.
        m_TransactionInformation = _Response_PurchasePhoneAuthorized.m_TransactionInformation != null ? new TransactionInformation(_Response_PurchasePhoneAuthorized.m_TransactionInformation) : null;
        m_Amount = _Response_PurchasePhoneAuthorized.m_Amount != null ? new Amount(_Response_PurchasePhoneAuthorized.m_Amount) : null;
        m_AmountDue = _Response_PurchasePhoneAuthorized.m_AmountDue != null ? new AmountDue(_Response_PurchasePhoneAuthorized.m_AmountDue) : null;
        m_AmountTip = _Response_PurchasePhoneAuthorized.m_AmountTip != null ? new AmountTip(_Response_PurchasePhoneAuthorized.m_AmountTip) : null;
        m_AmountDcc = _Response_PurchasePhoneAuthorized.m_AmountDcc != null ? new AmountDcc(_Response_PurchasePhoneAuthorized.m_AmountDcc) : null;
        m_AmountSaldo = _Response_PurchasePhoneAuthorized.m_AmountSaldo != null ? new AmountSaldo(_Response_PurchasePhoneAuthorized.m_AmountSaldo) : null;
        m_DccDisclaimer = _Response_PurchasePhoneAuthorized.m_DccDisclaimer != null ? _Response_PurchasePhoneAuthorized.m_DccDisclaimer : null;
        m_Disclaimer = _Response_PurchasePhoneAuthorized.m_Disclaimer != null ? _Response_PurchasePhoneAuthorized.m_Disclaimer : null;
        m_CardData = _Response_PurchasePhoneAuthorized.m_CardData != null ? new CardData(_Response_PurchasePhoneAuthorized.m_CardData) : null;
        m_PrintData = _Response_PurchasePhoneAuthorized.m_PrintData != null ? new PrintData(_Response_PurchasePhoneAuthorized.m_PrintData) : null;
        m_CustomerData = _Response_PurchasePhoneAuthorized.m_CustomerData != null ? new CustomerData(_Response_PurchasePhoneAuthorized.m_CustomerData) : null;
        m_Basket = _Response_PurchasePhoneAuthorized.m_Basket != null ? new Basket(_Response_PurchasePhoneAuthorized.m_Basket) : null;
    }
    
    /**
     * Reads a received message; the superclass is built with its no-argument constructor, and
     * FunctionGroup and Function are taken only from the node's attributes, staying null if they
     * are missing.
     */
    public Response_PurchasePhoneAuthorized(XmlNode xml) {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_TransactionInformation = null;
        m_Amount = null;
        m_AmountDue = null;
        m_AmountTip = null;
        m_AmountDcc = null;
        m_AmountSaldo = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        m_Basket = null;
        if (xmlHasAttribute(xml, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
        if (xmlHasAttribute(xml, "Function"))
            m_Function = xmlGetAttribute(xml, "Function");
        // Three cases: SequenceNumber="42" gives 42L, SequenceNumber="" gives 0L, and no attribute
        // leaves null; non-numeric text makes Long.parseLong throw NumberFormatException, which
        // aborts construction.
        if (xmlHasAttribute(xml, "SequenceNumber"))
            m_SequenceNumber = !xmlGetAttribute(xml, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(xml, "SequenceNumber")) : 0L;
        // Same rule as SequenceNumber: an empty ResultCode becomes 0, so toXmlNode later writes
        // "0" where the input was empty.
        if (xmlHasAttribute(xml, "ResultCode"))
            m_ResultCode = !xmlGetAttribute(xml, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(xml, "ResultCode")) : 0L;
        // The attribute text is handed to TimeDate with the same pattern toXmlNode later formats
        // with.
        if (xmlHasAttribute(xml, "TimeStamp"))
            m_TimeStamp = new TimeDate("yyyyMMdd\'T\'HHmmssZ", xmlGetAttribute(xml, "TimeStamp"));
        // Child element names carry the "sixml:" prefix; each nested type parses its own subtree
        // from the child node it is given.
        if (xmlHasChild(xml, "sixml:TransactionInformation"))
            m_TransactionInformation = new TransactionInformation(xmlGetChild(xml, "sixml:TransactionInformation"));
        if (xmlHasChild(xml, "sixml:Amount"))
            m_Amount = new Amount(xmlGetChild(xml, "sixml:Amount"));
        if (xmlHasChild(xml, "sixml:AmountDue"))
            m_AmountDue = new AmountDue(xmlGetChild(xml, "sixml:AmountDue"));
        if (xmlHasChild(xml, "sixml:AmountTip"))
            m_AmountTip = new AmountTip(xmlGetChild(xml, "sixml:AmountTip"));
        if (xmlHasChild(xml, "sixml:AmountDcc"))
            m_AmountDcc = new AmountDcc(xmlGetChild(xml, "sixml:AmountDcc"));
        if (xmlHasChild(xml, "sixml:AmountSaldo"))
            m_AmountSaldo = new AmountSaldo(xmlGetChild(xml, "sixml:AmountSaldo"));
        // The two disclaimers are stored as the child's plain text content, not as nested objects.
        if (xmlHasChild(xml, "sixml:DccDisclaimer"))
            m_DccDisclaimer = xmlGetChild(xml, "sixml:DccDisclaimer").getTextContent();
        if (xmlHasChild(xml, "sixml:Disclaimer"))
            m_Disclaimer = xmlGetChild(xml, "sixml:Disclaimer").getTextContent();
        if (xmlHasChild(xml, "sixml:CardData"))
            m_CardData = new CardData(xmlGetChild(xml, "sixml:CardData"));
        if (xmlHasChild(xml, "sixml:PrintData"))
            m_PrintData = new PrintData(xmlGetChild(xml, "sixml:PrintData"));
        if (xmlHasChild(xml, "sixml:CustomerData"))
            m_CustomerData = new CustomerData(xmlGetChild(xml, "sixml:CustomerData"));
        if (xmlHasChild(xml, "sixml:Basket"))
            m_Basket = new Basket(xmlGetChild(xml, "sixml:Basket"));
    }

    /**
     * Overrides the SixmlMessage accessor, so code holding the base type reads this class's own
     * field.
     */
    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    /**
     * Setters store the given value or reference as-is, with no validation or copying; passing
     * null removes that item from later toXmlNode output.
     */
    public void setFunctionGroup(String _FunctionGroup) {
        m_FunctionGroup = _FunctionGroup;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String _Function) {
        m_Function = _Function;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long _SequenceNumber) {
        m_SequenceNumber = _SequenceNumber;
    }

    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }

    public void setResultCode(Long _ResultCode) {
        m_ResultCode = _ResultCode;
    }

    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    public void setTimeStamp(TimeDate _TimeStamp) {
        m_TimeStamp = _TimeStamp;
    }

    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }

    public void setTransactionInformation(TransactionInformation _TransactionInformation) {
        m_TransactionInformation = _TransactionInformation;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    /**
     * The Amount object itself is kept, so later changes made to it through another reference
     * appear in this message and in its XML.
     */
    public void setAmount(Amount _Amount) {
        m_Amount = _Amount;
    }

    public AmountDue getAmountDue() {
        return m_AmountDue;
    }

    public void setAmountDue(AmountDue _AmountDue) {
        m_AmountDue = _AmountDue;
    }

    public AmountTip getAmountTip() {
        return m_AmountTip;
    }

    public void setAmountTip(AmountTip _AmountTip) {
        m_AmountTip = _AmountTip;
    }

    public AmountDcc getAmountDcc() {
        return m_AmountDcc;
    }

    public void setAmountDcc(AmountDcc _AmountDcc) {
        m_AmountDcc = _AmountDcc;
    }

    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }

    public void setAmountSaldo(AmountSaldo _AmountSaldo) {
        m_AmountSaldo = _AmountSaldo;
    }

    public String getDccDisclaimer() {
        return m_DccDisclaimer;
    }

    public void setDccDisclaimer(String _DccDisclaimer) {
        m_DccDisclaimer = _DccDisclaimer;
    }

    public String getDisclaimer() {
        return m_Disclaimer;
    }

    public void setDisclaimer(String _Disclaimer) {
        m_Disclaimer = _Disclaimer;
    }

    public CardData getCardData() {
        return m_CardData;
    }

    public void setCardData(CardData _CardData) {
        m_CardData = _CardData;
    }

    public PrintData getPrintData() {
        return m_PrintData;
    }

    public void setPrintData(PrintData _PrintData) {
        m_PrintData = _PrintData;
    }

    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    public void setCustomerData(CustomerData _CustomerData) {
        m_CustomerData = _CustomerData;
    }

    public Basket getBasket() {
        return m_Basket;
    }

    public void setBasket(Basket _Basket) {
        m_Basket = _Basket;
    }

    @Override
    public XmlNode toXmlNode() {
        // The root element is always "sixml:Response" with a namespace declaration for the prefix;
        // which response it is comes only from the FunctionGroup and Function attributes.
        XmlNode result = new XmlNode("sixml:Response");
        xmlSetAttribute(result, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null)
            xmlSetAttribute(result, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(result, "Function", m_Function);
        // Long.toString writes plain decimal, so an empty SequenceNumber that was parsed to 0
        // comes back as "0", not as an empty string.
        if (m_SequenceNumber != null)
            xmlSetAttribute(result, "SequenceNumber", m_SequenceNumber.toString());
        if (m_ResultCode != null)
            xmlSetAttribute(result, "ResultCode", m_ResultCode.toString());
        // Formatting needs the same pattern used in the XML constructor for a written node to
        // parse back.
        if (m_TimeStamp != null)
            xmlSetAttribute(result, "TimeStamp", m_TimeStamp.format("yyyyMMdd\'T\'HHmmssZ"));
        // Children are appended in this fixed order whatever order the parsed input had, and each
        // nested object renders its own subtree under the given element name.
        if (m_TransactionInformation != null)
            xmlAddChild(result, "sixml:TransactionInformation", m_TransactionInformation);
        if (m_Amount != null)
            xmlAddChild(result, "sixml:Amount", m_Amount);
        if (m_AmountDue != null)
            xmlAddChild(result, "sixml:AmountDue", m_AmountDue);
        if (m_AmountTip != null)
            xmlAddChild(result, "sixml:AmountTip", m_AmountTip);
        if (m_AmountDcc != null)
            xmlAddChild(result, "sixml:AmountDcc", m_AmountDcc);
        if (m_AmountSaldo != null)
            xmlAddChild(result, "sixml:AmountSaldo", m_AmountSaldo);
        // The disclaimer strings go through the String form of xmlAddChild, becoming text-only
        // child elements, matching how the constructor reads them back with getTextContent.
        if (m_DccDisclaimer != null)
            xmlAddChild(result, "sixml:DccDisclaimer", m_DccDisclaimer);
        if (m_Disclaimer != null)
            xmlAddChild(result, "sixml:Disclaimer", m_Disclaimer);
        if (m_CardData != null)
            xmlAddChild(result, "sixml:CardData", m_CardData);
        if (m_PrintData != null)
            xmlAddChild(result, "sixml:PrintData", m_PrintData);
        if (m_CustomerData != null)
            xmlAddChild(result, "sixml:CustomerData", m_CustomerData);
        if (m_Basket != null)
            xmlAddChild(result, "sixml:Basket", m_Basket);
        return result;
    }

    /**
     * Registered through SixmlMessageFactories.Factory so a dispatcher can create this message
     * type from a parsed root node without naming the class.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        @Override
        public SixmlMessage createMessage(XmlNode xmlRoot) {
            // Delegates to the XML constructor, so any NumberFormatException raised by parsing
            // reaches the caller of createMessage.
            return new Response_PurchasePhoneAuthorized(xmlRoot);
        }
    }
}
