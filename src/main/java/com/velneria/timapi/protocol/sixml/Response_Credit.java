/*
 * Holds the fields of a credit transaction response and converts it to and from an XML tree. A
 * message can be built empty with its function group and function preset, copied from another
 * instance, or parsed from a node; the nested Factory uses the node path for incoming XML.
 * toXmlNode writes the message back out. Every field is nullable and null means absent: parsing
 * sets only what the node carries, and writing emits only non-null fields, so absent parts stay
 * absent across a read and write.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Credit extends SixmlMessage {
    /**
     * Presets the two identifying attributes through the setters; every other field stays null
     * until it is set.
     */
    public Response_Credit() {
        super();
        setFunctionGroup("FinTransaction");
        setFunction("Credit");
    }

    /**
     * Copies each non-null field of the given message. A field that is null in the source stays
     * null here, so unlike the no-argument constructor this one presets nothing. Strings, numbers
     * and the timestamp are assigned by reference, so the same TimeDate object is shared. Each
     * nested element is rebuilt through its own copy constructor.
     */
    public Response_Credit(Response_Credit request) {
        super(request);
        if (request.m_FunctionGroup != null)
            this.m_FunctionGroup = request.m_FunctionGroup;
        if (request.m_Function != null)
            this.m_Function = request.m_Function;
        if (request.m_SequenceNumber != null)
            this.m_SequenceNumber = request.m_SequenceNumber;
        if (request.m_ResultCode != null)
            this.m_ResultCode = request.m_ResultCode;
        if (request.m_TimeStamp != null)
            this.m_TimeStamp = request.m_TimeStamp;
        if (request.m_TransactionInformation != null)
            this.m_TransactionInformation = new TransactionInformation(request.m_TransactionInformation);
        if (request.m_Amount != null)
            this.m_Amount = new Amount(request.m_Amount);
        if (request.m_AmountDcc != null)
            this.m_AmountDcc = new AmountDcc(request.m_AmountDcc);
        if (request.m_AmountSaldo != null)
            this.m_AmountSaldo = new AmountSaldo(request.m_AmountSaldo);
        if (request.m_DccDisclaimer != null)
            this.m_DccDisclaimer = request.m_DccDisclaimer;
        if (request.m_Disclaimer != null)
            this.m_Disclaimer = request.m_Disclaimer;
        if (request.m_CardData != null)
            this.m_CardData = new CardData(request.m_CardData);
        if (request.m_PrintData != null)
            this.m_PrintData = new PrintData(request.m_PrintData);
        if (request.m_CustomerData != null)
            this.m_CustomerData = new CustomerData(request.m_CustomerData);
        if (request.m_Basket != null)
            this.m_Basket = new Basket(request.m_Basket);
        if (request.m_AdditionalInfoList != null)
            this.m_AdditionalInfoList = new AdditionalInfoList(request.m_AdditionalInfoList);
    }

    /**
     * Reads a parsed response node. There is no explicit super call, so the base no-argument
     * constructor runs. The function group and function come only from the node's attributes, not
     * from the defaults the no-argument constructor sets.
     */
    public Response_Credit(XmlNode xml) {
        if (xmlHasAttribute(xml, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(xml, "FunctionGroup");
        if (xmlHasAttribute(xml, "Function"))
            m_Function = xmlGetAttribute(xml, "Function");
        // An empty attribute is read as 0, and any other text must parse as a long or
        // Long.parseLong throws NumberFormatException. For example, "42" gives 42 and "" gives 0.
        // The int literal 0 is widened to long by the conditional before it is boxed.
        if (xmlHasAttribute(xml, "SequenceNumber"))
            m_SequenceNumber = xmlGetAttribute(xml, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "SequenceNumber"));
        // Follows the same rule as the sequence number: an empty result code becomes 0 rather than
        // staying null.
        if (xmlHasAttribute(xml, "ResultCode"))
            m_ResultCode = xmlGetAttribute(xml, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "ResultCode"));
        // Uses the same pattern as toXmlNode, so a timestamp read here is written back in the same
        // layout.
        if (xmlHasAttribute(xml, "TimeStamp"))
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xml, "TimeStamp"));
        // Child elements are looked up by their prefixed names, and each child that is present is
        // handed to the matching type's node constructor.
        if (xmlHasChild(xml, "sixml:TransactionInformation"))
            m_TransactionInformation = new TransactionInformation(xmlGetChild(xml, "sixml:TransactionInformation"));
        if (xmlHasChild(xml, "sixml:Amount"))
            m_Amount = new Amount(xmlGetChild(xml, "sixml:Amount"));
        if (xmlHasChild(xml, "sixml:AmountDcc"))
            m_AmountDcc = new AmountDcc(xmlGetChild(xml, "sixml:AmountDcc"));
        if (xmlHasChild(xml, "sixml:AmountSaldo"))
            m_AmountSaldo = new AmountSaldo(xmlGetChild(xml, "sixml:AmountSaldo"));
        // Both disclaimers are kept as the element's plain text content, not as nested objects.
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
        if (xmlHasChild(xml, "sixml:AdditionalInfoList"))
            m_AdditionalInfoList = new AdditionalInfoList(xmlGetChild(xml, "sixml:AdditionalInfoList"));
    }

    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String functionGroup) {
        this.m_FunctionGroup = functionGroup;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String function) {
        this.m_Function = function;
    }

    /**
     * Returns the boxed value, which is null when the attribute was never set or parsed.
     */
    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long sequenceNumber) {
        this.m_SequenceNumber = sequenceNumber;
    }

    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }

    public void setResultCode(Long resultCode) {
        this.m_ResultCode = resultCode;
    }

    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    public void setTimeStamp(TimeDate timeStamp) {
        this.m_TimeStamp = timeStamp;
    }

    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }

    public void setTransactionInformation(TransactionInformation transactionInformation) {
        this.m_TransactionInformation = transactionInformation;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    public void setAmount(Amount amount) {
        this.m_Amount = amount;
    }

    public AmountDcc getAmountDcc() {
        return m_AmountDcc;
    }

    public void setAmountDcc(AmountDcc amountDcc) {
        this.m_AmountDcc = amountDcc;
    }

    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }

    public void setAmountSaldo(AmountSaldo amountSaldo) {
        this.m_AmountSaldo = amountSaldo;
    }

    public String getDccDisclaimer() {
        return m_DccDisclaimer;
    }

    public void setDccDisclaimer(String dccDisclaimer) {
        this.m_DccDisclaimer = dccDisclaimer;
    }

    public String getDisclaimer() {
        return m_Disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.m_Disclaimer = disclaimer;
    }

    public CardData getCardData() {
        return m_CardData;
    }

    public void setCardData(CardData cardData) {
        this.m_CardData = cardData;
    }

    public PrintData getPrintData() {
        return m_PrintData;
    }

    public void setPrintData(PrintData printData) {
        this.m_PrintData = printData;
    }

    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    public void setCustomerData(CustomerData customerData) {
        this.m_CustomerData = customerData;
    }

    public Basket getBasket() {
        return m_Basket;
    }

    public void setBasket(Basket basket) {
        this.m_Basket = basket;
    }

    public AdditionalInfoList getAdditionalInfoList() {
        return m_AdditionalInfoList;
    }

    public void setAdditionalInfoList(AdditionalInfoList additionalInfoList) {
        this.m_AdditionalInfoList = additionalInfoList;
    }

    /**
     * Builds a new sixml:Response node on each call. The element name is fixed, so the
     * FunctionGroup and Function attributes are what tell which response the node carries.
     */
    @Override
    public XmlNode toXmlNode() {
        XmlNode xml = new XmlNode("sixml:Response");
        // Declares the sixml prefix on the root so that the prefixed child names belong to it.
        xmlSetAttribute(xml, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null)
            xmlSetAttribute(xml, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(xml, "Function", m_Function);
        // Numbers are written with Long.toString, so 42 becomes "42", which the XML constructor
        // parses back to the same value.
        if (m_SequenceNumber != null)
            xmlSetAttribute(xml, "SequenceNumber", m_SequenceNumber.toString());
        if (m_ResultCode != null)
            xmlSetAttribute(xml, "ResultCode", m_ResultCode.toString());
        // Uses the same pattern as the XML constructor. Changing one without the other breaks
        // reading back a written message.
        if (m_TimeStamp != null)
            xmlSetAttribute(xml, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        // Children are appended in this fixed order, which sets their order in the output, and
        // null fields produce no element.
        if (m_TransactionInformation != null)
            xmlAddChild(xml, "sixml:TransactionInformation", m_TransactionInformation);
        if (m_Amount != null)
            xmlAddChild(xml, "sixml:Amount", m_Amount);
        if (m_AmountDcc != null)
            xmlAddChild(xml, "sixml:AmountDcc", m_AmountDcc);
        if (m_AmountSaldo != null)
            xmlAddChild(xml, "sixml:AmountSaldo", m_AmountSaldo);
        // Disclaimer strings are added as text children, mirroring how the XML constructor reads
        // them.
        if (m_DccDisclaimer != null)
            xmlAddChild(xml, "sixml:DccDisclaimer", m_DccDisclaimer);
        if (m_Disclaimer != null)
            xmlAddChild(xml, "sixml:Disclaimer", m_Disclaimer);
        if (m_CardData != null)
            xmlAddChild(xml, "sixml:CardData", m_CardData);
        if (m_PrintData != null)
            xmlAddChild(xml, "sixml:PrintData", m_PrintData);
        if (m_CustomerData != null)
            xmlAddChild(xml, "sixml:CustomerData", m_CustomerData);
        if (m_Basket != null)
            xmlAddChild(xml, "sixml:Basket", m_Basket);
        if (m_AdditionalInfoList != null)
            xmlAddChild(xml, "sixml:AdditionalInfoList", m_AdditionalInfoList);

        return xml;
    }

    /**
     * Creates Response_Credit instances from XML through the node constructor, so all the parsing
     * rules above apply to them.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {

        @Override
        public SixmlMessage createMessage(XmlNode xml) {
            return new Response_Credit(xml);
        }
    }

    // attributes
    private String m_FunctionGroup = null;
    private String m_Function = null;
    /**
     * Stays null when absent, while an empty attribute in parsed XML sets 0 instead.
     */
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;

    // elements
    private TransactionInformation m_TransactionInformation = null;
    /**
     * Each nested element is null when its child element is absent, and is written out only when
     * set.
     */
    private Amount m_Amount = null;
    private AmountDcc m_AmountDcc = null;
    private AmountSaldo m_AmountSaldo = null;
    private String m_DccDisclaimer = null;
    private String m_Disclaimer = null;
    private CardData m_CardData = null;
    private PrintData m_PrintData = null;
    private CustomerData m_CustomerData = null;
    private Basket m_Basket = null;
    private AdditionalInfoList m_AdditionalInfoList = null;
}
