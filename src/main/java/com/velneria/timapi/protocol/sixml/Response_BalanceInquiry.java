/*
 * Models a non-financial balance inquiry response as a SIXml message that can be built empty,
 * copied, parsed from an XmlNode or serialized back. Scalar header fields become attributes of a
 * sixml:Response element. Amount, transaction, print, card and customer details are nested
 * objects, while the disclaimer and language are plain text children. Null means absent in both
 * directions: the XML constructor leaves fields null when nodes are missing, and toXmlNode omits
 * null fields. Timestamp parsing and formatting share one pattern, so the value keeps its layout
 * on a round trip.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * BalanceInquiry Response.
 */
public class Response_BalanceInquiry extends SixmlMessage {

    /**
     * Presets the function group and function that name this response type; all other fields
     * remain null.
     */
    public Response_BalanceInquiry() {
        super();
        setFunctionGroup("NonFinTransaction");
        setFunction("BalanceInquiry");
    }

    /**
     * Header values and the two text fields are copied by reference, which is harmless for
     * immutable String and Long, and the TimeDate instance is shared with the source. Each of the
     * four structured children is rebuilt with its own copy constructor, so the new message holds
     * its own instances rather than the source's.
     */
    public Response_BalanceInquiry(final Response_BalanceInquiry src) {
    	super(src);
    	
    	m_FunctionGroup = src.m_FunctionGroup;
    	m_Function = src.m_Function;
    	m_SequenceNumber = src.m_SequenceNumber;
    	m_ResultCode = src.m_ResultCode;
    	m_TimeStamp = src.m_TimeStamp;
    	m_AmountSaldo = src.m_AmountSaldo != null ? new AmountSaldo(src.m_AmountSaldo) : null;
    	m_TransactionInformation = src.m_TransactionInformation != null ? new TransactionInformation(src.m_TransactionInformation) : null;
    	m_Disclaimer = src.m_Disclaimer;
    	m_PrintData = src.m_PrintData != null ? new PrintData(src.m_PrintData) : null;
    	m_CardData = src.m_CardData != null ? new CardData(src.m_CardData) : null;
    	m_CustomerData = src.m_CustomerData != null ? new CustomerData(src.m_CustomerData) : null;
    	m_Language = src.m_Language;
    }
    
    /**
     * No defaults are applied here: a node missing FunctionGroup or Function leaves them null,
     * unlike the no-argument constructor.
     */
    public Response_BalanceInquiry(final XmlNode node) {

        if (xmlHasAttribute(node, "FunctionGroup"))
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function"))
            m_Function = xmlGetAttribute(node, "Function");
        // An absent attribute leaves null, an empty one gives 0, and non-digits make
        // Long.parseLong throw NumberFormatException; for example "7" gives 7 and "" gives 0.
        // ResultCode follows the same rule.
        if (xmlHasAttribute(node, "SequenceNumber"))
            m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
        if (xmlHasAttribute(node, "ResultCode"))
            m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0;
        // The pattern expects an eight-digit date, a literal T, a six-digit time and a zone
        // offset, which matches what toXmlNode writes.
        if (xmlHasAttribute(node, "TimeStamp"))
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));


        // Children are found by name, so their order in the incoming XML is free; the outgoing
        // order is fixed by toXmlNode.
        if (xmlHasChild(node, "sixml:AmountSaldo"))
            m_AmountSaldo = new AmountSaldo(xmlGetChild(node, "sixml:AmountSaldo"));
        if (xmlHasChild(node, "sixml:TransactionInformation"))
            m_TransactionInformation = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
        // Disclaimer and Language are stored as the child's text content, not as structured
        // objects.
        if (xmlHasChild(node, "sixml:Disclaimer"))
            m_Disclaimer = xmlGetChild(node, "sixml:Disclaimer").getTextContent();
        if (xmlHasChild(node, "sixml:PrintData"))
            m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
        if (xmlHasChild(node, "sixml:CardData"))
            m_CardData = new CardData(xmlGetChild(node, "sixml:CardData"));
        if (xmlHasChild(node, "sixml:CustomerData"))
            m_CustomerData = new CustomerData(xmlGetChild(node, "sixml:CustomerData"));
        if (xmlHasChild(node, "sixml:Language"))
            m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
    }

    /**
     * @return the functionGroup
     */
    @Override
	public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    /**
     * @param functionGroup the functionGroup to set
     */
    public void setFunctionGroup(String functionGroup) {
        this.m_FunctionGroup = functionGroup;
    }

    /**
     * @return the function
     */
    @Override
	public String getFunction() {
        return m_Function;
    }

    /**
     * @param function the function to set
     */
    public void setFunction(String function) {
        this.m_Function = function;
    }

    /**
     * @return the sequenceNumber
     */
    @Override
	public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    /**
     * @param sequenceNumber the sequenceNumber to set
     */
    public void setSequenceNumber(Long sequenceNumber) {
        // Passing null drops the SequenceNumber attribute from the next toXmlNode output.
        this.m_SequenceNumber = sequenceNumber;
    }

    /**
     * @return the resultCode
     */
    @Override
	public Long getResultCode() {
        return m_ResultCode;
    }

    /**
     * @param resultCode the resultCode to set
     */
    public void setResultCode(Long resultCode) {
        this.m_ResultCode = resultCode;
    }

    /**
     * @return the timeStamp
     */
    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    /**
     * @param timeStamp the timeStamp to set
     */
    public void setTimeStamp(TimeDate timeStamp) {
        this.m_TimeStamp = timeStamp;
    }

    /**
     * @return the AmountSaldo
     */
    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }

    /**
     * @param amountSaldo the AmountSaldo to set
     */
    public void setAmountSaldo(AmountSaldo amountSaldo) {
        this.m_AmountSaldo = amountSaldo;
    }

    /**
     * @return the TransactionInformation
     */
    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }

    /**
     * @param transactionInformation the TransactionInformation to set
     */
    public void setTransactionInformation(TransactionInformation transactionInformation) {
        this.m_TransactionInformation = transactionInformation;
    }

    /**
     * @return the disclaimer
     */
    public String getDisclaimer() {
        return m_Disclaimer;
    }

    /**
     * @param disclaimer the disclaimer to set
     */
    public void setDisclaimer(String disclaimer) {
        // Any non-null value, even an empty string, makes toXmlNode emit a sixml:Disclaimer child;
        // only null omits it.
        this.m_Disclaimer = disclaimer;
    }

    /**
     * @return the PrintData
     */
    public PrintData getPrintData() {
        return m_PrintData;
    }

    /**
     * @param printData the PrintData to set
     */
    public void setPrintData(PrintData printData) {
        this.m_PrintData = printData;
    }

    /**
     * @return the CardData
     */
    public CardData getCardData() {
        return m_CardData;
    }

    /**
     * @param cardData the CardData to set
     */
    public void setCardData(CardData cardData) {
        this.m_CardData = cardData;
    }

    /**
     * @return the CustomerData
     */
    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    /**
     * @param customerData the CustomerData to set
     */
    public void setCustomerData(CustomerData customerData) {
        this.m_CustomerData = customerData;
    }

    /**
     * @return the Language
     */
    public String getLanguage() {
        return m_Language;
    }

    /**
     * @param language the Language to set
     */
    public void setLanguage(String language) {
        this.m_Language = language;
    }
    
    @Override
    public XmlNode toXmlNode() {
        // Each call builds a fresh tree, and the namespace prefix is always declared whether or
        // not any other field is set.
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (m_FunctionGroup != null)
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
            xmlSetAttribute(node, "Function", m_Function);
        if (m_SequenceNumber != null)
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        if (m_ResultCode != null)
            xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        if (m_TimeStamp != null)
            xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));

        // The output order is always AmountSaldo, TransactionInformation, Disclaimer, PrintData,
        // CardData, CustomerData, Language, regardless of the order in which the children were
        // parsed.
        if (m_AmountSaldo != null)
            xmlAddChild(node, "sixml:AmountSaldo", m_AmountSaldo);
        if (m_TransactionInformation != null)
            xmlAddChild(node, "sixml:TransactionInformation", m_TransactionInformation);
        // xmlAddChild is called with a String for the two text children, mirroring how the XML
        // constructor reads them back as text content.
        if (m_Disclaimer != null)
            xmlAddChild(node, "sixml:Disclaimer", m_Disclaimer);
        if (m_PrintData != null)
            xmlAddChild(node, "sixml:PrintData", m_PrintData);
        if (m_CardData != null)
            xmlAddChild(node, "sixml:CardData", m_CardData);
        if (m_CustomerData != null)
            xmlAddChild(node, "sixml:CustomerData", m_CustomerData);
        if (m_Language != null)
            xmlAddChild(node, "sixml:Language", m_Language);

        return node;
    }

    /**
     * Delegates to the XML constructor, so it has that constructor's null handling and
     * number-parsing behaviour.
     */
    static public class Factory implements SixmlMessageFactories.Factory {
        @Override
		public SixmlMessage createMessage(final XmlNode node) {
            return new Response_BalanceInquiry(node);
        }
    }

    /**
     * Every field starts null, meaning absent. Only the no-argument constructor gives the first
     * two a default; the copy and XML constructors take them from their source.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;
    private com.velneria.timapi.protocol.sixml.AmountSaldo m_AmountSaldo = null;
    private com.velneria.timapi.protocol.sixml.TransactionInformation m_TransactionInformation = null;
    private String m_Disclaimer = null;
    private com.velneria.timapi.protocol.sixml.PrintData m_PrintData = null;
    private com.velneria.timapi.protocol.sixml.CardData m_CardData = null;
    private com.velneria.timapi.protocol.sixml.CustomerData m_CustomerData = null;
    private String m_Language = null;
	
}
