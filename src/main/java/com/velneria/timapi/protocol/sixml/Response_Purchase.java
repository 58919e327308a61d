/*
 * Represents a purchase response message and converts it to and from an XmlNode tree. Header
 * values (function group, function, sequence number, result code, timestamp) map to XML
 * attributes, and the nested amount, card, print, customer, basket and related types map to child
 * elements. The XML constructor and toXmlNode use the same attribute names, child names and
 * timestamp pattern, so a parsed message can be written back in the same shape. The copy
 * constructor gives the copy its own nested element objects but shares string, Long and TimeDate
 * references. The nested Factory builds an instance from a node through the XML constructor.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Every field may be null, and a null field is simply left out of the XML that toXmlNode produces.
 */
public class Response_Purchase extends SixmlMessage {

    /**
     * These five header fields become attributes on the root element rather than child elements.
     */
    private String m_FunctionGroup;
    private String m_Function;
    private Long m_SequenceNumber;
    private Long m_ResultCode;
    private TimeDate m_TimeStamp;
    /**
     * Nested element types each build themselves from, and serialize themselves to, their own
     * child node.
     */
    private TransactionInformation m_TransactionInformation;
    private Amount m_Amount;
    private AmountDue m_AmountDue;
    private AmountDcc m_AmountDcc;
    private AmountSaldo m_AmountSaldo;
    /**
     * Both disclaimers are kept as plain text and become text-only child elements.
     */
    private String m_DccDisclaimer;
    private String m_Disclaimer;
    private CardData m_CardData;
    private PrintData m_PrintData;
    private CustomerData m_CustomerData;
    private AmountSurcharge m_AmountSurcharge;
    private Basket m_Basket;
    private AdditionalInfoList m_AdditionalInfoList;
    private AmountTip m_AmountTip;
    private LoyaltyCashbackAmount m_LoyaltyCashbackAmount;

    /**
     * Builds an empty purchase response whose only set values are the function group and function,
     * so toXmlNode on a fresh instance writes just those two attributes and the namespace
     * declaration.
     */
    public Response_Purchase() {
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
        m_AmountSurcharge = null;
        m_Basket = null;
        m_AdditionalInfoList = null;
        m_AmountTip = null;
        m_LoyaltyCashbackAmount = null;

        // The setters run after every field is nulled; reversing the order would wipe these two
        // values.
        setFunctionGroup("FinTransaction");
        setFunction("Purchase");
    }

    /**
     * Copies a message field by field, starting with the base-class state through super(toCopy).
     */
    public Response_Purchase(Response_Purchase toCopy) {
        super(toCopy);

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
        m_AmountSurcharge = null;
        m_Basket = null;
        m_AdditionalInfoList = null;
        m_AmountTip = null;
        m_LoyaltyCashbackAmount = null;

        // Strings and Longs are immutable, so sharing them is harmless; m_TimeStamp is assigned by
        // reference, so both messages hold the same TimeDate object.
        m_FunctionGroup = toCopy.m_FunctionGroup;
        m_Function = toCopy.m_Function;
        m_SequenceNumber = toCopy.m_SequenceNumber;
        m_ResultCode = toCopy.m_ResultCode;
        m_TimeStamp = toCopy.m_TimeStamp;
        // Each non-null nested element goes through its type's copy constructor, so the copy gets
        // a new object instead of the original's reference; a null source stays null.
        m_TransactionInformation = toCopy.m_TransactionInformation != null ? new TransactionInformation(toCopy.m_TransactionInformation) : null;
        m_Amount = toCopy.m_Amount != null ? new Amount(toCopy.m_Amount) : null;
        m_AmountDue = toCopy.m_AmountDue != null ? new AmountDue(toCopy.m_AmountDue) : null;
        m_AmountDcc = toCopy.m_AmountDcc != null ? new AmountDcc(toCopy.m_AmountDcc) : null;
        m_AmountSaldo = toCopy.m_AmountSaldo != null ? new AmountSaldo(toCopy.m_AmountSaldo) : null;
        m_DccDisclaimer = toCopy.m_DccDisclaimer;
        m_Disclaimer = toCopy.m_Disclaimer;
        m_CardData = toCopy.m_CardData != null ? new CardData(toCopy.m_CardData) : null;
        m_PrintData = toCopy.m_PrintData != null ? new PrintData(toCopy.m_PrintData) : null;
        m_CustomerData = toCopy.m_CustomerData != null ? new CustomerData(toCopy.m_CustomerData) : null;
        m_AmountSurcharge = toCopy.m_AmountSurcharge != null ? new AmountSurcharge(toCopy.m_AmountSurcharge) : null;
        m_Basket = toCopy.m_Basket != null ? new Basket(toCopy.m_Basket) : null;
        m_AdditionalInfoList = toCopy.m_AdditionalInfoList != null ? new AdditionalInfoList(toCopy.m_AdditionalInfoList) : null;
        m_AmountTip = toCopy.m_AmountTip != null ? new AmountTip(toCopy.m_AmountTip) : null;
        m_LoyaltyCashbackAmount = toCopy.m_LoyaltyCashbackAmount != null ? new LoyaltyCashbackAmount(toCopy.m_LoyaltyCashbackAmount) : null;
    }

    /**
     * Constructor parsing message from XML node
     */
    public Response_Purchase(XmlNode node) {
        // Calls the base default constructor, so no base-class state is read from the node here.
        super();

        // The nulls come first so that any attribute or child missing from the node leaves its
        // field null, which toXmlNode later treats as absent.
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
        m_AmountSurcharge = null;
        m_Basket = null;
        m_AdditionalInfoList = null;
        m_AmountTip = null;
        m_LoyaltyCashbackAmount = null;

        // Each attribute is read only when present; an absent attribute keeps the field null,
        // while a present one always replaces it.
        if (xmlHasAttribute(node, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function")) {
            m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            // An empty attribute gives 0, not null: SequenceNumber="" yields 0 and "42" yields 42,
            // while text that is not a whole number makes Long.parseLong throw
            // NumberFormatException out of the constructor.
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
        }
        if (xmlHasAttribute(node, "ResultCode")) {
            // ResultCode follows the same rule: an empty value becomes 0 and non-numeric text
            // throws NumberFormatException.
            m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0;
        }
        if (xmlHasAttribute(node, "TimeStamp")) {
            // The pattern string here matches the one toXmlNode formats with, so a timestamp read
            // from XML is written back in the same layout.
            m_TimeStamp =
                new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        // Children are found by their prefixed name, and each nested type is handed its own child
        // node to parse.
        if (xmlHasChild(node, "sixml:TransactionInformation")) {
            m_TransactionInformation =
                new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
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
            // Disclaimers are taken as the child's text content instead of being parsed into a
            // nested type.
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
        if (xmlHasChild(node, "sixml:AmountSurcharge")) {
            m_AmountSurcharge = new AmountSurcharge(xmlGetChild(node, "sixml:AmountSurcharge"));
        }
        if (xmlHasChild(node, "sixml:Basket")) {
            m_Basket = new Basket(xmlGetChild(node, "sixml:Basket"));
        }
        if (xmlHasChild(node, "sixml:AdditionalInfoList")) {
            m_AdditionalInfoList = new AdditionalInfoList(xmlGetChild(node, "sixml:AdditionalInfoList"));
        }
        if (xmlHasChild(node, "sixml:AmountTip")) {
            m_AmountTip = new AmountTip(xmlGetChild(node, "sixml:AmountTip"));
        }
        if (xmlHasChild(node, "sixml:LoyaltyCashbackAmount")) {
            m_LoyaltyCashbackAmount = new LoyaltyCashbackAmount(xmlGetChild(node, "sixml:LoyaltyCashbackAmount"));
        }
    }

    /**
     * Overrides the base-class accessor, so code holding a SixmlMessage reference gets this
     * message's function group.
     */
    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    /**
     * Overwrites the value set by the default constructor; passing null removes the FunctionGroup
     * attribute from toXmlNode output.
     */
    public void setFunctionGroup(final String value) {
        m_FunctionGroup = value;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(final String value) {
        m_Function = value;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    /**
     * Passing null removes the SequenceNumber attribute from serialized output; passing 0 writes
     * "0".
     */
    public void setSequenceNumber(final Long value) {
        m_SequenceNumber = value;
    }

    /**
     * Returns null when the node had no ResultCode attribute, and 0 when the attribute was present
     * but empty.
     */
    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }

    public void setResultCode(final Long value) {
        m_ResultCode = value;
    }

    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    /**
     * Stores the given TimeDate reference as is; toXmlNode formats it only when it is non-null.
     */
    public void setTimeStamp(final TimeDate value) {
        m_TimeStamp = value;
    }

    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }

    /**
     * Like the other nested-element setters, this stores the caller's object directly, so later
     * changes to it show up in this message.
     */
    public void setTransactionInformation(final TransactionInformation value) {
        m_TransactionInformation = value;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    public void setAmount(final Amount value) {
        m_Amount = value;
    }

    public AmountDue getAmountDue() {
        return m_AmountDue;
    }

    public void setAmountDue(final AmountDue value) {
        m_AmountDue = value;
    }

    public AmountDcc getAmountDcc() {
        return m_AmountDcc;
    }

    public void setAmountDcc(final AmountDcc value) {
        m_AmountDcc = value;
    }

    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }

    public void setAmountSaldo(final AmountSaldo value) {
        m_AmountSaldo = value;
    }

    public String getDccDisclaimer() {
        return m_DccDisclaimer;
    }

    public void setDccDisclaimer(final String value) {
        m_DccDisclaimer = value;
    }

    public String getDisclaimer() {
        return m_Disclaimer;
    }

    public void setDisclaimer(final String value) {
        m_Disclaimer = value;
    }

    public CardData getCardData() {
        return m_CardData;
    }

    public void setCardData(final CardData value) {
        m_CardData = value;
    }

    public PrintData getPrintData() {
        return m_PrintData;
    }

    public void setPrintData(final PrintData value) {
        m_PrintData = value;
    }

    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    public void setCustomerData(final CustomerData value) {
        m_CustomerData = value;
    }

    public AmountSurcharge getAmountSurcharge() {
        return m_AmountSurcharge;
    }

    public void setAmountSurcharge(final AmountSurcharge value) {
        m_AmountSurcharge = value;
    }

    public Basket getBasket() {
        return m_Basket;
    }

    public void setBasket(final Basket value) {
        m_Basket = value;
    }

    public AdditionalInfoList getAdditionalInfoList() {
        return m_AdditionalInfoList;
    }

    public void setAdditionalInfoList(final AdditionalInfoList value) {
        m_AdditionalInfoList = value;
    }

    public AmountTip getAmountTip() {
        return m_AmountTip;
    }

    public void setAmountTip(final AmountTip value) {
        m_AmountTip = value;
    }

    public LoyaltyCashbackAmount getLoyaltyCashbackAmount() {
        return m_LoyaltyCashbackAmount;
    }

    public void setLoyaltyCashbackAmount(final LoyaltyCashbackAmount value) {
        m_LoyaltyCashbackAmount = value;
    }

    /**
     * Convert message to XML node
     */
    @Override
    public XmlNode toXmlNode() {
        // The root element is always named sixml:Response; the FunctionGroup and Function
        // attributes, not the element name, mark it as a purchase response.
        XmlNode node = new XmlNode("sixml:Response");

        // The sixml namespace declaration is written as an ordinary attribute so the prefixed
        // child names resolve in the produced XML.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        // Attributes are added only for non-null fields, so values the XML constructor left null
        // do not come back as empty attributes.
        if (m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null) {
            xmlSetAttribute(node, "Function", m_Function);
        }
        // Long.toString writes the plain decimal form, which Long.parseLong in the XML constructor
        // reads back unchanged.
        if (m_SequenceNumber != null) {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }
        if (m_ResultCode != null) {
            xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        }
        if (m_TimeStamp != null) {
            // Formats with the same pattern the XML constructor parses with, keeping both
            // directions in one layout.
            xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }

        // Children are appended in this fixed order; the XML constructor looks children up by
        // name, so the order matters only for the layout of the produced XML.
        if (m_TransactionInformation != null) {
            xmlAddChild(node, "sixml:TransactionInformation", m_TransactionInformation);
        }
        if (m_Amount != null) {
            xmlAddChild(node, "sixml:Amount", m_Amount);
        }
        if (m_AmountDue != null) {
            xmlAddChild(node, "sixml:AmountDue", m_AmountDue);
        }
        if (m_AmountDcc != null) {
            xmlAddChild(node, "sixml:AmountDcc", m_AmountDcc);
        }
        if (m_AmountSaldo != null) {
            xmlAddChild(node, "sixml:AmountSaldo", m_AmountSaldo);
        }
        if (m_DccDisclaimer != null) {
            // The string overload of xmlAddChild is used here, turning each disclaimer into a
            // text-only child element.
            xmlAddChild(node, "sixml:DccDisclaimer", m_DccDisclaimer);
        }
        if (m_Disclaimer != null) {
            xmlAddChild(node, "sixml:Disclaimer", m_Disclaimer);
        }
        if (m_CardData != null) {
            xmlAddChild(node, "sixml:CardData", m_CardData);
        }
        if (m_PrintData != null) {
            xmlAddChild(node, "sixml:PrintData", m_PrintData);
        }
        if (m_CustomerData != null) {
            xmlAddChild(node, "sixml:CustomerData", m_CustomerData);
        }
        if (m_AmountSurcharge != null) {
            xmlAddChild(node, "sixml:AmountSurcharge", m_AmountSurcharge);
        }
        if (m_Basket != null) {
            xmlAddChild(node, "sixml:Basket", m_Basket);
        }
        if (m_AdditionalInfoList != null) {
            xmlAddChild(node, "sixml:AdditionalInfoList", m_AdditionalInfoList);
        }
        if (m_AmountTip != null) {
            xmlAddChild(node, "sixml:AmountTip", m_AmountTip);
        }
        if (m_LoyaltyCashbackAmount != null) {
            xmlAddChild(node, "sixml:LoyaltyCashbackAmount", m_LoyaltyCashbackAmount);
        }

        return node;
    }

    /**
     * Lets code that creates messages through SixmlMessageFactories.Factory build this type from a
     * node without naming the class.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        @Override
        public SixmlMessage createMessage(XmlNode node) {
            // Delegates to the XML constructor, so malformed numeric attributes throw
            // NumberFormatException through this call too.
            return new Response_Purchase(node);
        }
    }
}
