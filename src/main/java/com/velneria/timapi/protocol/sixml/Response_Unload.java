/*
 * Maps a sixml:Response element for the FinTransaction/Unload function to Java fields and back.
 * The fields are routing and status attributes, several amount parts, two plain-text disclaimers,
 * and card, print and customer parts. The nested Factory hands an incoming node to the XmlNode
 * constructor, which fills only what is present. toXmlNode rebuilds one element from whatever
 * fields are non-null. A second instance can be made with the copy constructor, which duplicates
 * the nested parts. Apart from the optional TimeStamp, the getters and setters work on the fields
 * directly and check nothing.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Unload extends SixmlMessage
{

    /**
     * Presets the routing attributes. The other two constructors do not, so a parsed or copied
     * message carries only the values from its source.
     */
    public Response_Unload() {
        setFunctionGroup("FinTransaction");
        setFunction("Unload");
    }
    
    /**
     * String, Long and TimeDate fields are assigned by reference. The TimeDate is therefore the
     * same object in the copy and the source.
     */
    public Response_Unload(Response_Unload copy) {
        super(copy);
        this.m_FunctionGroup = copy.m_FunctionGroup;
        this.m_Function = copy.m_Function;
        this.m_SequenceNumber = copy.m_SequenceNumber;
        this.m_ResultCode = copy.m_ResultCode;
        this.m_TimeStamp = copy.m_TimeStamp;
        // Every structured part is rebuilt through its own copy constructor, so changing a part on
        // the copy leaves the source alone. A null part stays null.
        this.m_TransactionInformation = (copy.m_TransactionInformation != null) ? new TransactionInformation(copy.m_TransactionInformation) : null;
        this.m_Amount = (copy.m_Amount != null) ? new Amount(copy.m_Amount) : null;
        this.m_AmountDue = (copy.m_AmountDue != null) ? new AmountDue(copy.m_AmountDue) : null;
        this.m_AmountDcc = (copy.m_AmountDcc != null) ? new AmountDcc(copy.m_AmountDcc) : null;
        this.m_AmountSaldo = (copy.m_AmountSaldo != null) ? new AmountSaldo(copy.m_AmountSaldo) : null;
        // The disclaimers are plain Strings, and sharing them between copies is harmless because
        // Strings are immutable.
        this.m_DccDisclaimer = copy.m_DccDisclaimer;
        this.m_Disclaimer = copy.m_Disclaimer;
        this.m_CardData = (copy.m_CardData != null) ? new CardData(copy.m_CardData) : null;
        this.m_PrintData = (copy.m_PrintData != null) ? new PrintData(copy.m_PrintData) : null;
        this.m_CustomerData = (copy.m_CustomerData != null) ? new CustomerData(copy.m_CustomerData) : null;
    }

    /**
     * Nothing is required. A node without any of these attributes or children gives an object
     * whose fields are all null.
     */
    public Response_Unload(XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup")) {
            this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function")) {
            this.m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber")) {
            // An empty value parses as 0. For example, SequenceNumber="" becomes 0L, which
            // toXmlNode writes back as "0". Non-numeric text makes Long.parseLong throw
            // NumberFormatException.
            this.m_SequenceNumber = (xmlGetAttribute(node, "SequenceNumber").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : Long.parseLong("0");
        }
        if (xmlHasAttribute(node, "ResultCode")) {
            // Same rule as SequenceNumber: an empty value gives 0, and any other non-numeric text
            // throws.
            this.m_ResultCode = (xmlGetAttribute(node, "ResultCode").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : Long.parseLong("0");
        }
        if (xmlHasAttribute(node, "TimeStamp")) {
            // The same pattern is used by format in toXmlNode, so the attribute is read and
            // written in one layout.
            this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        // Structured children go to the matching type's XmlNode constructor. Each is read at most
        // once, through xmlGetChild.
        if (xmlHasChild(node,"sixml:TransactionInformation")) {
            this.m_TransactionInformation = new TransactionInformation(xmlGetChild(node,"sixml:TransactionInformation"));
        }
        if (xmlHasChild(node,"sixml:Amount")) {
            this.m_Amount = new Amount(xmlGetChild(node,"sixml:Amount"));
        }
        if (xmlHasChild(node,"sixml:AmountDue")) {
            this.m_AmountDue = new AmountDue(xmlGetChild(node,"sixml:AmountDue"));
        }
        if (xmlHasChild(node,"sixml:AmountDcc")) {
            this.m_AmountDcc = new AmountDcc(xmlGetChild(node,"sixml:AmountDcc"));
        }
        if (xmlHasChild(node,"sixml:AmountSaldo")) {
            this.m_AmountSaldo = new AmountSaldo(xmlGetChild(node,"sixml:AmountSaldo"));
        }
        if (xmlHasChild(node,"sixml:DccDisclaimer")) {
            // The disclaimers are kept only as the child's text content. Any attributes on those
            // child elements are not read.
            this.m_DccDisclaimer = xmlGetChild(node,"sixml:DccDisclaimer").getTextContent();
        }
        if (xmlHasChild(node,"sixml:Disclaimer")) {
            this.m_Disclaimer = xmlGetChild(node,"sixml:Disclaimer").getTextContent();
        }
        if (xmlHasChild(node,"sixml:CardData")) {
            this.m_CardData = new CardData(xmlGetChild(node,"sixml:CardData"));
        }
        if (xmlHasChild(node,"sixml:PrintData")) {
            this.m_PrintData = new PrintData(xmlGetChild(node,"sixml:PrintData"));
        }
        if (xmlHasChild(node,"sixml:CustomerData")) {
            this.m_CustomerData = new CustomerData(xmlGetChild(node,"sixml:CustomerData"));
        }
    }
    
    
    @Override
    public XmlNode toXmlNode() {
        // The root name is always sixml:Response, and the namespace declaration is always set
        // first.
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (this.m_FunctionGroup != null) {
            xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        }
        if (this.m_Function != null) {
            xmlSetAttribute(node, "Function", this.m_Function);
        }
        // Numbers are written with Long.toString, so a value of 0 appears as "0".
        if (this.m_SequenceNumber != null) {
            xmlSetAttribute(node, "SequenceNumber", this.m_SequenceNumber.toString());
        }
        if (this.m_ResultCode != null) {
            xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString());
        }
        if (this.m_TimeStamp != null) {
            xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        // Children are appended in this fixed order, whatever order they had in the parsed input.
        // Moving these blocks changes the output order.
        if (this.m_TransactionInformation != null) {
            xmlAddChild(node,"sixml:TransactionInformation", this.m_TransactionInformation);
        }
        if (this.m_Amount != null) {
            xmlAddChild(node,"sixml:Amount", this.m_Amount);
        }
        if (this.m_AmountDue != null) {
            xmlAddChild(node,"sixml:AmountDue", this.m_AmountDue);
        }
        if (this.m_AmountDcc != null) {
            xmlAddChild(node,"sixml:AmountDcc", this.m_AmountDcc);
        }
        if (this.m_AmountSaldo != null) {
            xmlAddChild(node,"sixml:AmountSaldo", this.m_AmountSaldo);
        }
        // The disclaimers go through the xmlAddChild form that takes a String, unlike the
        // structured parts above.
        if (this.m_DccDisclaimer != null) {
            xmlAddChild(node,"sixml:DccDisclaimer", this.m_DccDisclaimer);
        }
        if (this.m_Disclaimer != null) {
            xmlAddChild(node,"sixml:Disclaimer", this.m_Disclaimer);
        }
        if (this.m_CardData != null) {
            xmlAddChild(node,"sixml:CardData", this.m_CardData);
        }
        if (this.m_PrintData != null) {
            xmlAddChild(node,"sixml:PrintData", this.m_PrintData);
        }
        if (this.m_CustomerData != null) {
            xmlAddChild(node,"sixml:CustomerData", this.m_CustomerData);
        }
        return node;
    }
    
    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String m_FunctionGroup) {
        this.m_FunctionGroup = m_FunctionGroup;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String m_Function) {
        this.m_Function = m_Function;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long m_SequenceNumber) {
        this.m_SequenceNumber = m_SequenceNumber;
    }

    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }

    public void setResultCode(Long m_ResultCode) {
        this.m_ResultCode = m_ResultCode;
    }

    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    public void setTimeStamp(TimeDate m_TimeStamp) {
        this.m_TimeStamp = m_TimeStamp;
    }

    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }

    /**
     * Setters store the object given, not a copy, so later changes to that object show up in this
     * message.
     */
    public void setTransactionInformation(TransactionInformation m_TransactionInformation) {
        this.m_TransactionInformation = m_TransactionInformation;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    public void setAmount(Amount m_Amount) {
        this.m_Amount = m_Amount;
    }

    public AmountDue getAmountDue() {
        return m_AmountDue;
    }

    public void setAmountDue(AmountDue m_AmountDue) {
        this.m_AmountDue = m_AmountDue;
    }

    public AmountDcc getAmountDcc() {
        return m_AmountDcc;
    }

    public void setAmountDcc(AmountDcc m_AmountDcc) {
        this.m_AmountDcc = m_AmountDcc;
    }

    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }

    public void setAmountSaldo(AmountSaldo m_AmountSaldo) {
        this.m_AmountSaldo = m_AmountSaldo;
    }

    public String getDccDisclaimer() {
        return m_DccDisclaimer;
    }

    public void setDccDisclaimer(String m_DccDisclaimer) {
        this.m_DccDisclaimer = m_DccDisclaimer;
    }

    public String getDisclaimer() {
        return m_Disclaimer;
    }

    public void setDisclaimer(String m_Disclaimer) {
        this.m_Disclaimer = m_Disclaimer;
    }

    public CardData getCardData() {
        return m_CardData;
    }

    public void setCardData(CardData m_CardData) {
        this.m_CardData = m_CardData;
    }

    public PrintData getPrintData() {
        return m_PrintData;
    }

    public void setPrintData(PrintData m_PrintData) {
        this.m_PrintData = m_PrintData;
    }

    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    public void setCustomerData(CustomerData m_CustomerData) {
        this.m_CustomerData = m_CustomerData;
    }
    

    /**
     * Every field defaults to null, meaning "absent" both after parsing and when serialising.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;
    private TransactionInformation m_TransactionInformation = null;
    private Amount m_Amount = null;
    private AmountDue m_AmountDue = null;
    private AmountDcc m_AmountDcc = null;
    private AmountSaldo m_AmountSaldo = null;
    private String m_DccDisclaimer = null;
    private String m_Disclaimer = null;
    private CardData m_CardData = null;
    private PrintData m_PrintData = null;
    private CustomerData m_CustomerData = null;
    /**
     * Serves the SixmlMessageFactories.Factory interface by delegating straight to the XmlNode
     * constructor.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        @Override
        public SixmlMessage createMessage(XmlNode node) {
            return new Response_Unload(node);
        }
    }
}
