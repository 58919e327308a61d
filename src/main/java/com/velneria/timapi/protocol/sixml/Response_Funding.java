package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 *  Class: Response_Funding
 */
@SuppressWarnings({ "unused", "strictfp" })
public class Response_Funding extends SixmlMessage {

    /**
     *  Elements
     */
    private               String                m_FunctionGroup = null;
    // Every field starts as null, and null means "absent": toXmlNode writes an attribute or child
    // element only for non-null fields, so clearing a field removes it from the serialized
    // message.
    private               String                m_Function = null;
    private               Long                  m_SequenceNumber = null;
    private               Long                  m_ResultCode = null;
    private               TimeDate              m_TimeStamp = null;
    private               TransactionInformation m_TransactionInformation = null;
    private               Amount                m_Amount = null;
    private               AmountDue             m_AmountDue = null;
    private               AmountDcc             m_AmountDcc = null;
    private               AmountSaldo           m_AmountSaldo = null;
    private               String                m_DccDisclaimer = null;
    private               String                m_Disclaimer = null;
    private               CardData              m_CardData = null;
    private               PrintData             m_PrintData = null;
    private               CustomerData          m_CustomerData = null;

    /**
     *  Create a new Response_Funding message from scratch
     */
    public Response_Funding() {
        // Set default values
        setFunctionGroup("FinTransaction");
        // Only the no-argument constructor sets these defaults; the copy and XML constructors
        // leave FunctionGroup and Function exactly as the source had them, including null when the
        // XML lacks the attribute.
        setFunction("Funding");
    }

    /**
     *  Create a new Response_Funding message with copying elements
     */
    public Response_Funding(Response_Funding response_Funding) {
        // The superclass copy runs first, then every field is copied here; a field added to this
        // class but not to this list is silently lost in copies.
        super(response_Funding);

        // Copy values
        m_FunctionGroup         = response_Funding. m_FunctionGroup;
        m_Function              = response_Funding. m_Function;
        m_SequenceNumber        = response_Funding. m_SequenceNumber;
        m_ResultCode            = response_Funding. m_ResultCode;
        m_TimeStamp             = response_Funding. m_TimeStamp;
        // A null nested element stays null rather than being copied, so an absent element in the
        // source is still absent in the copy.
        m_TransactionInformation = (response_Funding.m_TransactionInformation == null) ? null : new TransactionInformation(response_Funding.m_TransactionInformation);
        m_Amount                = (response_Funding.m_Amount == null) ? null : new Amount(response_Funding.m_Amount);
        m_AmountDue             = (response_Funding.m_AmountDue == null) ? null : new AmountDue(response_Funding.m_AmountDue);
        m_AmountDcc             = (response_Funding.m_AmountDcc == null) ? null : new AmountDcc(response_Funding.m_AmountDcc);
        m_AmountSaldo           = (response_Funding.m_AmountSaldo == null) ? null : new AmountSaldo(response_Funding.m_AmountSaldo);
        m_DccDisclaimer         = response_Funding. m_DccDisclaimer;
        m_Disclaimer            = response_Funding. m_Disclaimer;
        m_CardData              = (response_Funding.m_CardData == null) ? null : new CardData(response_Funding.m_CardData);
        m_PrintData             = (response_Funding.m_PrintData == null) ? null : new PrintData(response_Funding.m_PrintData);
        m_CustomerData          = (response_Funding.m_CustomerData == null) ? null : new CustomerData(response_Funding.m_CustomerData);
    }

    /**
     *  Create a new Response_Funding message from a given XML node
     */
    public Response_Funding(XmlNode xmlNode) {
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
            // An attribute that is present but empty becomes 0, not null, so it is written back as
            // "0" on serialization; a non-numeric value makes Long.parseLong throw
            // NumberFormatException and the message is not built.
            m_SequenceNumber = (!xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty()) ? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) : (long)0;
        }
        // Get ResultCode attribute
        if (xmlHasAttribute(xmlNode, "ResultCode")) {
            // Same rule as SequenceNumber: an empty ResultCode reads as 0, and a missing one stays
            // null.
            m_ResultCode = (!xmlGetAttribute(xmlNode, "ResultCode").isEmpty()) ? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode")) : (long)0;
        }
        // Get TimeStamp attribute
        if (xmlHasAttribute(xmlNode, "TimeStamp")) {
            // The pattern must match the one in toXmlNode so a parsed timestamp serializes back in
            // the same form; a value in another form is handled by TimeDate.
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
        }
        // Get TransactionInformation element
        if (xmlHasChild(xmlNode, "sixml:TransactionInformation")) {
            // Children are looked up by their prefixed "sixml:" name, so a child with a different
            // prefix is not found and the field stays null.
            m_TransactionInformation = new TransactionInformation(xmlGetChild(xmlNode, "sixml:TransactionInformation"));
        }
        // Get Amount element
        if (xmlHasChild(xmlNode, "sixml:Amount")) {
            m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));
        }
        // Get AmountDue element
        if (xmlHasChild(xmlNode, "sixml:AmountDue")) {
            m_AmountDue = new AmountDue(xmlGetChild(xmlNode, "sixml:AmountDue"));
        }
        // Get AmountDcc element
        if (xmlHasChild(xmlNode, "sixml:AmountDcc")) {
            m_AmountDcc = new AmountDcc(xmlGetChild(xmlNode, "sixml:AmountDcc"));
        }
        // Get AmountSaldo element
        if (xmlHasChild(xmlNode, "sixml:AmountSaldo")) {
            m_AmountSaldo = new AmountSaldo(xmlGetChild(xmlNode, "sixml:AmountSaldo"));
        }
        // Get DccDisclaimer element
        if (xmlHasChild(xmlNode, "sixml:DccDisclaimer")) {
            // Only the text content is kept, so any markup inside the disclaimer element is not
            // preserved.
            m_DccDisclaimer = xmlGetChild(xmlNode, "sixml:DccDisclaimer").getTextContent();
        }
        // Get Disclaimer element
        if (xmlHasChild(xmlNode, "sixml:Disclaimer")) {
            m_Disclaimer = xmlGetChild(xmlNode, "sixml:Disclaimer").getTextContent();
        }
        // Get CardData element
        if (xmlHasChild(xmlNode, "sixml:CardData")) {
            m_CardData = new CardData(xmlGetChild(xmlNode, "sixml:CardData"));
        }
        // Get PrintData element
        if (xmlHasChild(xmlNode, "sixml:PrintData")) {
            m_PrintData = new PrintData(xmlGetChild(xmlNode, "sixml:PrintData"));
        }
        // Get CustomerData element
        if (xmlHasChild(xmlNode, "sixml:CustomerData")) {
            m_CustomerData = new CustomerData(xmlGetChild(xmlNode, "sixml:CustomerData"));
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
     *  Return the value of the AmountDue element
     */
    public AmountDue getAmountDue() {
        return m_AmountDue;
    }
    /**
     *  Set the value of the AmountDue element
     */
    public void setAmountDue(AmountDue amountDue) {
        m_AmountDue = amountDue;
    }

    /**
     *  Return the value of the AmountDcc element
     */
    public AmountDcc getAmountDcc() {
        return m_AmountDcc;
    }
    /**
     *  Set the value of the AmountDcc element
     */
    public void setAmountDcc(AmountDcc amountDcc) {
        m_AmountDcc = amountDcc;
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
     *  Return the value of the DccDisclaimer element
     */
    public String getDccDisclaimer() {
        return m_DccDisclaimer;
    }
    /**
     *  Set the value of the DccDisclaimer element
     */
    public void setDccDisclaimer(String dccDisclaimer) {
        m_DccDisclaimer = dccDisclaimer;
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
     *  Return the value of the CustomerData element
     */
    public CustomerData getCustomerData() {
        return m_CustomerData;
    }
    /**
     *  Set the value of the CustomerData element
     */
    public void setCustomerData(CustomerData customerData) {
        m_CustomerData = customerData;
    }

    /**
     *  Serialize the Response_Funding message to an XML node
     */
    @Override
    public XmlNode toXmlNode() {
        // The root element is always "sixml:Response"; FunctionGroup and Function are what tell
        // this message apart from other responses.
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
            // Written in Long.toString form, so a value parsed from an empty attribute comes back
            // as "0".
            xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
        }

        // Set ResultCode attribute
        if (m_ResultCode != null) {
            xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());
        }

        // Set TimeStamp attribute
        if (m_TimeStamp != null) {
            // Uses the same pattern as the XML constructor so the value round-trips.
            xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }

        // Add TransactionInformation element
        if (m_TransactionInformation != null) {
            // Children are appended in this fixed order, which differs from the order in the Giro
            // response; keep the order if the receiver depends on it.
            xmlAddChild(xmlNode, "sixml:TransactionInformation", m_TransactionInformation);
        }

        // Add Amount element
        if (m_Amount != null) {
            xmlAddChild(xmlNode, "sixml:Amount", m_Amount);
        }

        // Add AmountDue element
        if (m_AmountDue != null) {
            xmlAddChild(xmlNode, "sixml:AmountDue", m_AmountDue);
        }

        // Add AmountDcc element
        if (m_AmountDcc != null) {
            xmlAddChild(xmlNode, "sixml:AmountDcc", m_AmountDcc);
        }

        // Add AmountSaldo element
        if (m_AmountSaldo != null) {
            xmlAddChild(xmlNode, "sixml:AmountSaldo", m_AmountSaldo);
        }

        // Add DccDisclaimer element
        if (m_DccDisclaimer != null) {
            xmlAddChild(xmlNode, "sixml:DccDisclaimer", m_DccDisclaimer);
        }

        // Add Disclaimer element
        if (m_Disclaimer != null) {
            xmlAddChild(xmlNode, "sixml:Disclaimer", m_Disclaimer);
        }

        // Add CardData element
        if (m_CardData != null) {
            xmlAddChild(xmlNode, "sixml:CardData", m_CardData);
        }

        // Add PrintData element
        if (m_PrintData != null) {
            xmlAddChild(xmlNode, "sixml:PrintData", m_PrintData);
        }

        // Add CustomerData element
        if (m_CustomerData != null) {
            xmlAddChild(xmlNode, "sixml:CustomerData", m_CustomerData);
        }

        return xmlNode;
    }

    /**
     *  Class: Response_Funding.Factory
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        /**
         *  Create a new message from a given XML node
         */
        @Override
        public SixmlMessage createMessage(XmlNode xmlNode) {
            // Each call parses a fresh instance from the node; the factory keeps no state.
            return new Response_Funding(xmlNode);
        }
    }

}
