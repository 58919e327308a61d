/*
 * Models the response to the FinTransaction:DebtRecovery exchange as a SixmlMessage that carries
 * the usual response attributes plus up to eight optional child parts: transaction information,
 * three amount kinds, a disclaimer text, card data, print data and customer data. An instance can
 * be created empty with its function group and function preset, copied, or parsed from an XmlNode,
 * and toXmlNode writes it back as a sixml:Response element. Parsing and serialising follow the
 * same rule: a part is read only if the node has it and written only if its field is non-null. The
 * nested Factory exposes the parsing constructor through the SixmlMessageFactories.Factory
 * interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Every field may be null, and null means the matching attribute or child element is absent;
 * Disclaimer is the only child held as plain text rather than as its own message part type.
 */
public class Response_DebtRecovery extends SixmlMessage
{
    /* Attributes */
    /** FunctionGroup */
    private String m_FunctionGroup;
    /** Function */
    private String m_Function;
    /** SequenceNumber */
    private Long m_SequenceNumber;
    /** ResultCode */
    private Long m_ResultCode;
    /** TimeStamp */
    private TimeDate m_TimeStamp;

    /* Children */
    /** TransactionInformation */
    private TransactionInformation m_TransactionInformation;
    /** Amount */
    private Amount m_Amount;
    /** AmountDue */
    private AmountDue m_AmountDue;
    /** AmountSaldo */
    private AmountSaldo m_AmountSaldo;
    /** Disclaimer */
    private String m_Disclaimer;
    /** CardData */
    private CardData m_CardData;
    /** PrintData */
    private PrintData m_PrintData;
    /** CustomerData */
    private CustomerData m_CustomerData;

    /**Consturctors
     * Empty message, function group and function set to FinTransaction:DebtRecovery automatically.
     */
    public Response_DebtRecovery()
    {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_TransactionInformation = null;
        m_Amount = null;
        m_AmountDue = null;
        m_AmountSaldo = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        // The setters run after all fields are nulled, so an empty instance reports FinTransaction
        // and DebtRecovery and has no children.
        setFunctionGroup("FinTransaction");
        setFunction("DebtRecovery");
    }
    
    /** Copy constructor Response_DebtRecovery */
    public Response_DebtRecovery(Response_DebtRecovery rhs)
    {
        // Attribute fields and the Disclaimer string are assigned by reference, while each
        // structured child that is present is rebuilt through its own copy constructor, so the
        // copy and rhs do not share those child objects.
        super(rhs);
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_TransactionInformation = null;
        m_Amount = null;
        m_AmountDue = null;
        m_AmountSaldo = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        m_FunctionGroup = rhs.m_FunctionGroup;
        m_Function = rhs.m_Function;
        m_SequenceNumber = rhs.m_SequenceNumber;
        m_ResultCode = rhs.m_ResultCode;
        m_TimeStamp = rhs.m_TimeStamp;
        m_TransactionInformation = (rhs.m_TransactionInformation != null ? new TransactionInformation(rhs.m_TransactionInformation) : null);
        m_Amount = (rhs.m_Amount != null ? new Amount(rhs.m_Amount) : null);
        m_AmountDue = (rhs.m_AmountDue != null ? new AmountDue(rhs.m_AmountDue) : null);
        m_AmountSaldo = (rhs.m_AmountSaldo != null ? new AmountSaldo(rhs.m_AmountSaldo) : null);
        m_Disclaimer = rhs.m_Disclaimer;
        m_CardData = (rhs.m_CardData != null ? new CardData(rhs.m_CardData) : null);
        m_PrintData = (rhs.m_PrintData != null ? new PrintData(rhs.m_PrintData) : null);
        m_CustomerData = (rhs.m_CustomerData != null ? new CustomerData(rhs.m_CustomerData) : null);
    }
    
    /** Constructor that parse the Response_DebtRecovery from an XML node */
    public Response_DebtRecovery(XmlNode Node)
    {
        // No FinTransaction or DebtRecovery defaults are set here; both fields remain null unless
        // the node carries the attributes.
        super();
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null;
        m_ResultCode = null;
        m_TimeStamp = null;
        m_TransactionInformation = null;
        m_Amount = null;
        m_AmountDue = null;
        m_AmountSaldo = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        //FunctionGroups
        if (xmlHasAttribute(Node, "FunctionGroup"))
        {
            m_FunctionGroup = xmlGetAttribute(Node, "FunctionGroup");
        }
        //Functions
        if (xmlHasAttribute(Node, "Function"))
        {
            m_Function = xmlGetAttribute(Node, "Function");
        }
        //SequenceNumbers
        if (xmlHasAttribute(Node, "SequenceNumber"))
        {
            // An empty attribute yields 0 instead of null, so SequenceNumber="" parses to 0 and
            // "17" to 17; non-numeric text makes Long.parseLong throw NumberFormatException out of
            // the constructor.
            m_SequenceNumber = (!xmlGetAttribute(Node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(Node, "SequenceNumber")) : 0);
        }
        //ResultCodes
        if (xmlHasAttribute(Node, "ResultCode"))
        {
            // ResultCode follows the same rule: "" becomes 0, and unparsable text throws.
            m_ResultCode = (!xmlGetAttribute(Node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(Node, "ResultCode")) : 0);
        }
        //TimeStamps
        if (xmlHasAttribute(Node, "TimeStamp"))
        {
            // The same pattern string is used in toXmlNode, and both must change together for
            // parsed timestamps to serialise in the same form.
            m_TimeStamp = new TimeDate ("yyyyMMdd'T'HHmmssZ", (xmlGetAttribute(Node, "TimeStamp")));
        }
                
        //Children
        //TransactionInformation
        if (xmlHasChild(Node, "sixml:TransactionInformation"))
        {
            // Each structured child is parsed by passing its sixml element to that type's XmlNode
            // constructor.
            m_TransactionInformation = new TransactionInformation(xmlGetChild(Node, "sixml:TransactionInformation"));
        }
        //Amount
        if (xmlHasChild(Node, "sixml:Amount"))
        {
            m_Amount = new Amount(xmlGetChild(Node, "sixml:Amount"));
        }
        //AmountDue
        if (xmlHasChild(Node, "sixml:AmountDue"))
        {
            m_AmountDue = new AmountDue(xmlGetChild(Node, "sixml:AmountDue"));
        }
        //AmountSaldo
        if (xmlHasChild(Node, "sixml:AmountSaldo"))
        {
            m_AmountSaldo = new AmountSaldo(xmlGetChild(Node, "sixml:AmountSaldo"));
        }
        //Disclaimer
        if (xmlHasChild(Node, "sixml:Disclaimer"))
        {
            // Only the text content of the Disclaimer element is kept, so any markup nested inside
            // it is not preserved as structure.
            m_Disclaimer = xmlGetChild(Node, "sixml:Disclaimer").getTextContent();
        }
        //CardData
        if (xmlHasChild(Node, "sixml:CardData"))
        {
            m_CardData = new CardData(xmlGetChild(Node, "sixml:CardData"));
        }
        //PrintData
        if (xmlHasChild(Node, "sixml:PrintData"))
        {
            m_PrintData = new PrintData(xmlGetChild(Node, "sixml:PrintData"));
        }
        //CustomerData
        if (xmlHasChild(Node, "sixml:CustomerData"))
        {
            m_CustomerData = new CustomerData(xmlGetChild(Node, "sixml:CustomerData"));
        }
    }
    
    /* Getters / Setters */
    /** FunctionGroup */
    @Override
    public String getFunctionGroup()
    {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(String FunctionGroup)
    {
        this.m_FunctionGroup = FunctionGroup;
    }

    /** Function */
    @Override
    public String getFunction()
    {
        return m_Function;
    }    

    public void setFunction(String Function)
    {
        this.m_Function = Function;
    }

    /** SequenceNumber */
    @Override
    public Long getSequenceNumber()
    {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long SequenceNumber)
    {
        this.m_SequenceNumber = SequenceNumber;
    }

    /** ResultCode */
    @Override
    public Long getResultCode()
    {
        return m_ResultCode;
    }

    public void setResultCode(Long ResultCode)
    {
        this.m_ResultCode = ResultCode;
    }

    /** TimeStamp */
    public TimeDate getTimeStamp()
    {
        return m_TimeStamp;
    }
    
    public void setTimeStamp(TimeDate TimeStamp)
    {
        this.m_TimeStamp = TimeStamp;
    }
    
    /** TransactionInformation */
    public TransactionInformation getTransactionInformation()
    {
        return m_TransactionInformation;
    }
    
    public void setTransactionInformation(TransactionInformation TransactionInformation)
    {
        this.m_TransactionInformation = TransactionInformation;
    }
    
    /** Amount */
    public Amount getAmount()
    {
        return m_Amount;
    }
    
    public void setAmount(Amount Amount)
    {
        this.m_Amount = Amount;
    }
    
    /** AmountDue */
    public AmountDue getAmountDue()
    {
        return m_AmountDue;
    }
    
    public void setAmountDue(AmountDue AmountDue)
    {
        this.m_AmountDue = AmountDue;
    }
    
    /** AmountSaldo */
    public AmountSaldo getAmountSaldo()
    {
        return m_AmountSaldo;
    }
    
    public void setAmountSaldo(AmountSaldo AmountSaldo)
    {
        this.m_AmountSaldo = AmountSaldo;
    }
    
    /** Disclaimer */
    public String getDisclaimer()
    {
        return m_Disclaimer;
    }
    
    public void setDisclaimer(String Disclaimer)
    {
        this.m_Disclaimer = Disclaimer;
    }
    
    /** CardData */
    public CardData getCardData()
    {
        return m_CardData;
    }
    
    public void setCardData(CardData CardData)
    {
        this.m_CardData = CardData;
    }
    
    /** PrintData */
    public PrintData getPrintData()
    {
        return m_PrintData;
    }
    
    public void setPrintData(PrintData PrintData)
    {
        this.m_PrintData = PrintData;
    }
    
    /** CustomerData */
    public CustomerData getCustomerData()
    {
        return m_CustomerData;
    }
    
    public void setCustomerData(CustomerData CustomerData)
    {
        this.m_CustomerData = CustomerData;
    }

    @Override
    public XmlNode toXmlNode()
    {
        // The namespace declaration is added to each generated node; the other attributes and the
        // children are emitted only for non-null fields, in the order listed below.
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null) xmlSetAttribute(node, "Function", m_Function);
        if (m_SequenceNumber != null) xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        if (m_ResultCode != null) xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        if (m_TimeStamp != null) xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        
        if (m_TransactionInformation != null) xmlAddChild(node, "sixml:TransactionInformation", m_TransactionInformation);
        if (m_Amount != null) xmlAddChild(node, "sixml:Amount", m_Amount);
        if (m_AmountDue != null) xmlAddChild(node, "sixml:AmountDue", m_AmountDue);
        if (m_AmountSaldo != null) xmlAddChild(node, "sixml:AmountSaldo", m_AmountSaldo);
        // Disclaimer is passed as a String, so it is written as a text child, mirroring how it was
        // read with getTextContent.
        if (m_Disclaimer != null) xmlAddChild(node, "sixml:Disclaimer", m_Disclaimer);
        if (m_CardData != null) xmlAddChild(node, "sixml:CardData", m_CardData);
        if (m_PrintData != null) xmlAddChild(node, "sixml:PrintData", m_PrintData);
        if (m_CustomerData != null) xmlAddChild(node, "sixml:CustomerData", m_CustomerData);
        return node;
    }
    
    /**
     * Delegates to the XmlNode constructor, so a node without FunctionGroup or Function attributes
     * yields a message whose getters return null for them.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode node)
        {
            return new Response_DebtRecovery(node);
        }
    }
}
