package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 *  Class: Response_Giro
 */
@SuppressWarnings({ "unused", "strictfp" })
public class Response_Giro extends SixmlMessage {

    /**
     *  Elements
     */
    private               String                m_FunctionGroup = null;
    // Null means the attribute or element is absent; toXmlNode skips every null field.
    private               String                m_Function = null;
    private               Long                  m_SequenceNumber = null;
    private               Long                  m_ResultCode = null;
    private               TimeDate              m_TimeStamp = null;
    private               Amount                m_Amount = null;
    private               AmountSaldo           m_AmountSaldo = null;
    private               String                m_Disclaimer = null;
    private               PrintData             m_PrintData = null;
    private               TransactionInformation m_TransactionInformation = null;
    private               CardData              m_CardData = null;

    /**
     *  Create a new Response_Giro message from scratch
     */
    public Response_Giro() {
        // Set default values
        setFunctionGroup("FinTransaction");
        // Only the no-argument constructor sets these defaults; the copy and XML constructors keep
        // whatever the source holds, including null.
        setFunction("Giro");
    }

    /**
     *  Create a new Response_Giro message with copying elements
     */
    public Response_Giro(Response_Giro response_Giro) {
        // The superclass copy runs first; any field missing from the list below is lost in copies.
        super(response_Giro);

        // Copy values
        m_FunctionGroup         = response_Giro.    m_FunctionGroup;
        m_Function              = response_Giro.    m_Function;
        m_SequenceNumber        = response_Giro.    m_SequenceNumber;
        m_ResultCode            = response_Giro.    m_ResultCode;
        m_TimeStamp             = response_Giro.    m_TimeStamp;
        m_Amount                = (response_Giro.m_Amount == null) ? null : new Amount(response_Giro.m_Amount);
        m_AmountSaldo           = (response_Giro.m_AmountSaldo == null) ? null : new AmountSaldo(response_Giro.m_AmountSaldo);
        m_Disclaimer            = response_Giro.    m_Disclaimer;
        m_PrintData             = (response_Giro.m_PrintData == null) ? null : new PrintData(response_Giro.m_PrintData);
        m_TransactionInformation = (response_Giro.m_TransactionInformation == null) ? null : new TransactionInformation(response_Giro.m_TransactionInformation);
        m_CardData              = (response_Giro.m_CardData == null) ? null : new CardData(response_Giro.m_CardData);
    }

    /**
     *  Create a new Response_Giro message from a given XML node
     */
    public Response_Giro(XmlNode xmlNode) {
        // Get FunctionGroup attribute
        if (xmlHasAttribute(xmlNode, "FunctionGroup")) {
            m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
        }
        // Get Function attribute
        if (xmlHasAttribute(xmlNode, "Function")) {
            m_Function = xmlGetAttribute(xmlNode, "Function");
        }
        // Get SequenceNumber attribute
        if (xmlHasAttribute(xmlNode, "SequenceNumber")) {
            // An empty attribute becomes 0, not null, and is written back as "0"; a non-numeric
            // value makes Long.parseLong throw NumberFormatException.
            m_SequenceNumber = (!xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty()) ? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) : (long)0;
        }
        // Get ResultCode attribute
        if (xmlHasAttribute(xmlNode, "ResultCode")) {
            // Same rule: an empty ResultCode reads as 0, and a missing one stays null.
            m_ResultCode = (!xmlGetAttribute(xmlNode, "ResultCode").isEmpty()) ? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode")) : (long)0;
        }
        // Get TimeStamp attribute
        if (xmlHasAttribute(xmlNode, "TimeStamp")) {
            // The pattern must stay the same as the one in toXmlNode for round-tripping.
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
        }
        // Get Amount element
        if (xmlHasChild(xmlNode, "sixml:Amount")) {
            m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));
        }
        // Get AmountSaldo element
        if (xmlHasChild(xmlNode, "sixml:AmountSaldo")) {
            m_AmountSaldo = new AmountSaldo(xmlGetChild(xmlNode, "sixml:AmountSaldo"));
        }
        // Get Disclaimer element
        if (xmlHasChild(xmlNode, "sixml:Disclaimer")) {
            // Only the text content of the element is kept.
            m_Disclaimer = xmlGetChild(xmlNode, "sixml:Disclaimer").getTextContent();
        }
        // Get PrintData element
        if (xmlHasChild(xmlNode, "sixml:PrintData")) {
            m_PrintData = new PrintData(xmlGetChild(xmlNode, "sixml:PrintData"));
        }
        // Get TransactionInformation element
        if (xmlHasChild(xmlNode, "sixml:TransactionInformation")) {
            m_TransactionInformation = new TransactionInformation(xmlGetChild(xmlNode, "sixml:TransactionInformation"));
        }
        // Get CardData element
        if (xmlHasChild(xmlNode, "sixml:CardData")) {
            m_CardData = new CardData(xmlGetChild(xmlNode, "sixml:CardData"));
        }
    }

    /**
     *  Return the value of the FunctionGroup attribute
     */
    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }
    /**
     *  Set the value of the FunctionGroup attribute
     */
    public void setFunctionGroup(String functionGroup) {
        m_FunctionGroup = functionGroup;
    }

    /**
     *  Return the value of the Function attribute
     */
    @Override
    public String getFunction() {
        return m_Function;
    }
    /**
     *  Set the value of the Function attribute
     */
    public void setFunction(String function) {
        m_Function = function;
    }

    /**
     *  Return the value of the SequenceNumber attribute
     */
    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }
    /**
     *  Set the value of the SequenceNumber attribute
     */
    public void setSequenceNumber(Long sequenceNumber) {
        m_SequenceNumber = sequenceNumber;
    }

    /**
     *  Return the value of the ResultCode attribute
     */
    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }
    /**
     *  Set the value of the ResultCode attribute
     */
    public void setResultCode(Long resultCode) {
        m_ResultCode = resultCode;
    }

    /**
     *  Return the value of the TimeStamp attribute
     */
    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }
    /**
     *  Set the value of the TimeStamp attribute
     */
    public void setTimeStamp(TimeDate timeStamp) {
        m_TimeStamp = timeStamp;
    }

    /**
     *  Return the value of the Amount element
     */
    public Amount getAmount() {
        return m_Amount;
    }
    /**
     *  Set the value of the Amount element
     */
    public void setAmount(Amount amount) {
        m_Amount = amount;
    }

    /**
     *  Return the value of the AmountSaldo element
     */
    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }
    /**
     *  Set the value of the AmountSaldo element
     */
    public void setAmountSaldo(AmountSaldo amountSaldo) {
        m_AmountSaldo = amountSaldo;
    }

    /**
     *  Return the value of the Disclaimer element
     */
    public String getDisclaimer() {
        return m_Disclaimer;
    }
    /**
     *  Set the value of the Disclaimer element
     */
    public void setDisclaimer(String disclaimer) {
        m_Disclaimer = disclaimer;
    }

    /**
     *  Return the value of the PrintData element
     */
    public PrintData getPrintData() {
        return m_PrintData;
    }
    /**
     *  Set the value of the PrintData element
     */
    public void setPrintData(PrintData printData) {
        m_PrintData = printData;
    }

    /**
     *  Return the value of the TransactionInformation element
     */
    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }
    /**
     *  Set the value of the TransactionInformation element
     */
    public void setTransactionInformation(TransactionInformation transactionInformation) {
        m_TransactionInformation = transactionInformation;
    }

    /**
     *  Return the value of the CardData element
     */
    public CardData getCardData() {
        return m_CardData;
    }
    /**
     *  Set the value of the CardData element
     */
    public void setCardData(CardData cardData) {
        m_CardData = cardData;
    }

    /**
     *  Serialize the Response_Giro message to an XML node
     */
    @Override
    public XmlNode toXmlNode() {
        // FunctionGroup and Function, not the root element name, tell this response apart from
        // other responses.
        XmlNode xmlNode = new XmlNode("sixml:Response");

        // Set namespace
        xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");

        // Set FunctionGroup attribute
        if (m_FunctionGroup != null) {
            xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
        }

        // Set Function attribute
        if (m_Function != null) {
            xmlSetAttribute(xmlNode, "Function", m_Function);
        }

        // Set SequenceNumber attribute
        if (m_SequenceNumber != null) {
            xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
        }

        // Set ResultCode attribute
        if (m_ResultCode != null) {
            xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());
        }

        // Set TimeStamp attribute
        if (m_TimeStamp != null) {
            xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }

        // Add Amount element
        if (m_Amount != null) {
            // Children are emitted in this order, with TransactionInformation and CardData last,
            // unlike in the Funding response.
            xmlAddChild(xmlNode, "sixml:Amount", m_Amount);
        }

        // Add AmountSaldo element
        if (m_AmountSaldo != null) {
            xmlAddChild(xmlNode, "sixml:AmountSaldo", m_AmountSaldo);
        }

        // Add Disclaimer element
        if (m_Disclaimer != null) {
            xmlAddChild(xmlNode, "sixml:Disclaimer", m_Disclaimer);
        }

        // Add PrintData element
        if (m_PrintData != null) {
            xmlAddChild(xmlNode, "sixml:PrintData", m_PrintData);
        }

        // Add TransactionInformation element
        if (m_TransactionInformation != null) {
            xmlAddChild(xmlNode, "sixml:TransactionInformation", m_TransactionInformation);
        }

        // Add CardData element
        if (m_CardData != null) {
            xmlAddChild(xmlNode, "sixml:CardData", m_CardData);
        }

        return xmlNode;
    }

    /**
     *  Class: Response_Giro.Factory
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        /**
         *  Create a new message from a given XML node
         */
        @Override
        public SixmlMessage createMessage(XmlNode xmlNode) {
            // Each call builds a fresh instance; the factory keeps no state.
            return new Response_Giro(xmlNode);
        }
    }

}
