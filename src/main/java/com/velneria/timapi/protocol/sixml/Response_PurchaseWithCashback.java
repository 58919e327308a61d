/*
 * Holds the fields of a purchase-with-cashback response and converts it to and from an XmlNode
 * tree. The XmlNode constructor reads each attribute and child element that is present into a
 * field and leaves the rest null. toXmlNode walks the same fields in the same order and writes
 * only the non-null ones under a sixml:Response root. Nested parts such as amounts, card data and
 * the basket are handled by their own types, which this class reaches through their XmlNode and
 * copy constructors and through xmlAddChild. The nested Factory lets generic code build this
 * message from a parsed node without naming the class.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_PurchaseWithCashback  extends SixmlMessage
{
    /**
     * Every field stays null until it is set or parsed, and toXmlNode treats null as the marker to
     * leave that attribute or element out.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;
    private TransactionInformation m_TransactionInformation = null;
    private Amount m_Amount = null;
    private AmountOther m_AmountOther = null;
    private AmountDue m_AmountDue = null;
    private AmountDcc m_AmountDcc = null;
    private AmountSaldo m_AmountSaldo = null;
    private String m_DccDisclaimer = null;
    private String m_Disclaimer = null;
    private CardData m_CardData = null;
    private PrintData m_PrintData = null;
    private CustomerData m_CustomerData = null;
    private Basket m_Basket = null;
    private AmountSurcharge m_AmountSurcharge = null;

    /**
     * Fills in the function group and function that identify this message kind, so a response
     * built in code serializes with them; the XmlNode constructor does not do this and takes them
     * only from the input.
     */
    public Response_PurchaseWithCashback()
    {
        this.setFunctionGroup("FinTransaction");
        this.setFunction("PurchaseWithCashback");
    }

    /**
     * Strings and Long values are immutable and are shared as they are, and the TimeDate reference
     * is assigned directly. Each nested element is instead rebuilt through its own copy
     * constructor, and a null in other stays null here.
     */
    public Response_PurchaseWithCashback(Response_PurchaseWithCashback other)
    {
        super(other);

        m_FunctionGroup = other.m_FunctionGroup;
        m_Function = other.m_Function;
        m_SequenceNumber = other.m_SequenceNumber;
        m_ResultCode = other.m_ResultCode;
        m_TimeStamp = other.m_TimeStamp;
        m_TransactionInformation = (other.m_TransactionInformation != null) ? new TransactionInformation(other.m_TransactionInformation) : null;
        m_Amount = (other.m_Amount != null) ? new Amount(other.m_Amount) : null;
        m_AmountOther = (other.m_AmountOther != null) ? new AmountOther(other.m_AmountOther) : null;
        m_AmountDue = (other.m_AmountDue != null) ? new AmountDue(other.m_AmountDue) : null;
        m_AmountDcc = (other.m_AmountDcc != null) ? new AmountDcc(other.m_AmountDcc) : null;
        m_AmountSaldo = (other.m_AmountSaldo != null) ? new AmountSaldo(other.m_AmountSaldo) : null;
        m_DccDisclaimer = other.m_DccDisclaimer;
        m_Disclaimer = other.m_Disclaimer;
        m_CardData = (other.m_CardData != null) ? new CardData(other.m_CardData) : null;
        m_PrintData = (other.m_PrintData != null) ? new PrintData(other.m_PrintData) : null;
        m_CustomerData = (other.m_CustomerData != null) ? new CustomerData(other.m_CustomerData) : null;
        m_Basket = (other.m_Basket != null) ? new Basket(other.m_Basket) : null;
        m_AmountSurcharge = (other.m_AmountSurcharge != null) ? new AmountSurcharge(other.m_AmountSurcharge) : null;
    }

    /**
     * Absent attributes and child elements leave their fields null, so a node without a Function
     * attribute yields null from getFunction rather than the default constructor's value. Child
     * element names carry the sixml: prefix and attribute names do not.
     */
    public Response_PurchaseWithCashback(XmlNode xmlNode)
    {
        if( xmlHasAttribute(xmlNode, "FunctionGroup") )
        {
            m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
        }
        if( xmlHasAttribute(xmlNode, "Function") )
        {
            m_Function = xmlGetAttribute(xmlNode, "Function");
        }
        if( xmlHasAttribute(xmlNode, "SequenceNumber") )
        {
            // An empty attribute counts as 0 rather than null. For example, SequenceNumber=""
            // gives 0 and "42" gives 42, while text Long.parseLong cannot read, such as "4a",
            // throws NumberFormatException out of the constructor.
            m_SequenceNumber = (xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) : 0;
        }
        if( xmlHasAttribute(xmlNode, "ResultCode") )
        {
            // Follows the same rule as SequenceNumber, so after a round trip an empty ResultCode
            // comes back out as "0".
            m_ResultCode = (xmlGetAttribute(xmlNode, "ResultCode").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode")) : 0;
        }
        if( xmlHasAttribute(xmlNode, "TimeStamp") )
        {
            // The pattern must stay identical to the one in toXmlNode, so that a parsed timestamp
            // formats back into the same shape.
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
        }
        if( xmlHasChild(xmlNode, "sixml:TransactionInformation") )
        {
            // Each nested type parses the child node it is given, not this response's root node.
            m_TransactionInformation = new TransactionInformation(xmlGetChild(xmlNode, "sixml:TransactionInformation"));
        }
        if( xmlHasChild(xmlNode, "sixml:Amount") )
        {
            m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));
        }
        if( xmlHasChild(xmlNode, "sixml:AmountOther") )
        {
            m_AmountOther = new AmountOther(xmlGetChild(xmlNode, "sixml:AmountOther"));
        }
        if( xmlHasChild(xmlNode, "sixml:AmountDue") )
        {
            m_AmountDue = new AmountDue(xmlGetChild(xmlNode, "sixml:AmountDue"));
        }
        if( xmlHasChild(xmlNode, "sixml:AmountDcc") )
        {
            m_AmountDcc = new AmountDcc(xmlGetChild(xmlNode, "sixml:AmountDcc"));
        }
        if( xmlHasChild(xmlNode, "sixml:AmountSaldo") )
        {
            m_AmountSaldo = new AmountSaldo(xmlGetChild(xmlNode, "sixml:AmountSaldo"));
        }
        if( xmlHasChild(xmlNode, "sixml:DccDisclaimer") )
        {
            // Both disclaimers are kept as the element's plain text rather than as a nested type.
            m_DccDisclaimer = xmlGetChild(xmlNode, "sixml:DccDisclaimer").getTextContent();
        }
        if( xmlHasChild(xmlNode, "sixml:Disclaimer") )
        {
            m_Disclaimer = xmlGetChild(xmlNode, "sixml:Disclaimer").getTextContent();
        }
        if( xmlHasChild(xmlNode, "sixml:CardData") )
        {
            m_CardData = new CardData(xmlGetChild(xmlNode, "sixml:CardData"));
        }
        if( xmlHasChild(xmlNode, "sixml:PrintData") )
        {
            m_PrintData = new PrintData(xmlGetChild(xmlNode, "sixml:PrintData"));
        }
        if( xmlHasChild(xmlNode, "sixml:CustomerData") )
        {
            m_CustomerData = new CustomerData(xmlGetChild(xmlNode, "sixml:CustomerData"));
        }
        if( xmlHasChild(xmlNode, "sixml:Basket") )
        {
            m_Basket = new Basket(xmlGetChild(xmlNode, "sixml:Basket"));
        }
        if( xmlHasChild(xmlNode, "sixml:AmountSurcharge") )
        {
            m_AmountSurcharge = new AmountSurcharge(xmlGetChild(xmlNode, "sixml:AmountSurcharge"));
        }
    }

    @Override
    public String getFunctionGroup()
    {
        return m_FunctionGroup;
    }

    /**
     * Setters store the value without checks, and passing null removes the item from the output of
     * toXmlNode.
     */
    public void setFunctionGroup(String value)
    {
        m_FunctionGroup = value;
    }

    @Override
    public String getFunction()
    {
        return m_Function;
    }

    public void setFunction(String value)
    {
        m_Function = value;
    }

    @Override
    public Long getSequenceNumber()
    {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long value)
    {
        m_SequenceNumber = value;
    }

    @Override
    public Long getResultCode()
    {
        return m_ResultCode;
    }

    public void setResultCode(Long value)
    {
        m_ResultCode = value;
    }

    public TimeDate getTimeStamp()
    {
        return m_TimeStamp;
    }

    public void setTimeStamp(TimeDate value)
    {
        m_TimeStamp = value;
    }

    public TransactionInformation getTransactionInformation()
    {
        return m_TransactionInformation;
    }

    public void setTransactionInformation(TransactionInformation value)
    {
        m_TransactionInformation = value;
    }

    public Amount getAmount()
    {
        return m_Amount;
    }

    public void setAmount(Amount value)
    {
        m_Amount = value;
    }

    public AmountOther getAmountOther()
    {
        return m_AmountOther;
    }

    public void setAmountOther(AmountOther value)
    {
        m_AmountOther = value;
    }

    public AmountDue getAmountDue()
    {
        return m_AmountDue;
    }

    public void setAmountDue(AmountDue value)
    {
        m_AmountDue = value;
    }

    public AmountDcc getAmountDcc()
    {
        return m_AmountDcc;
    }

    public void setAmountDcc(AmountDcc value)
    {
        m_AmountDcc = value;
    }

    public AmountSaldo getAmountSaldo()
    {
        return m_AmountSaldo;
    }

    public void setAmountSaldo(AmountSaldo value)
    {
        m_AmountSaldo = value;
    }

    public String getDccDisclaimer()
    {
        return m_DccDisclaimer;
    }

    public void setDccDisclaimer(String value)
    {
        m_DccDisclaimer = value;
    }

    public String getDisclaimer()
    {
        return m_Disclaimer;
    }

    public void setDisclaimer(String value)
    {
        m_Disclaimer = value;
    }

    public CardData getCardData()
    {
        return m_CardData;
    }

    public void setCardData(CardData value)
    {
        m_CardData = value;
    }

    public PrintData getPrintData()
    {
        return m_PrintData;
    }

    public void setPrintData(PrintData value)
    {
        m_PrintData = value;
    }

    public CustomerData getCustomerData()
    {
        return m_CustomerData;
    }

    public void setCustomerData(CustomerData value)
    {
        m_CustomerData = value;
    }

    public Basket getBasket()
    {
        return m_Basket;
    }

    public void setBasket(Basket value)
    {
        m_Basket = value;
    }

    public AmountSurcharge getAmountSurcharge()
    {
        return m_AmountSurcharge;
    }

    public void setAmountSurcharge(AmountSurcharge value)
    {
        m_AmountSurcharge = value;
    }

    @Override
    public XmlNode toXmlNode()
    {
        // Builds a fresh tree on each call. The namespace declaration is written first, so the
        // sixml: prefix used on the root and its children is bound.
        XmlNode xmlNode = new XmlNode("sixml:Response");
        xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");

        if(m_FunctionGroup != null)
        {
            xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
        }
        if(m_Function != null)
        {
            xmlSetAttribute(xmlNode, "Function", m_Function);
        }
        if(m_SequenceNumber != null)
        {
            xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
        }
        if(m_ResultCode != null)
        {
            xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());
        }
        if(m_TimeStamp != null)
        {
            // Written with the same pattern that the XmlNode constructor uses for parsing.
            xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ") );
        }
        // Children are emitted in this fixed order whatever their order was in a parsed input, and
        // each nested object is handed to xmlAddChild under its element name.
        if(m_TransactionInformation != null)
        {
            xmlAddChild(xmlNode, "sixml:TransactionInformation", m_TransactionInformation);
        }
        if(m_Amount != null)
        {
            xmlAddChild(xmlNode, "sixml:Amount", m_Amount);
        }
        if(m_AmountOther != null)
        {
            xmlAddChild(xmlNode, "sixml:AmountOther", m_AmountOther);
        }
        if(m_AmountDue != null)
        {
            xmlAddChild(xmlNode, "sixml:AmountDue", m_AmountDue);
        }
        if(m_AmountDcc != null)
        {
            xmlAddChild(xmlNode, "sixml:AmountDcc", m_AmountDcc);
        }
        if(m_AmountSaldo != null)
        {
            xmlAddChild(xmlNode, "sixml:AmountSaldo", m_AmountSaldo);
        }
        if(m_DccDisclaimer != null)
        {
            // These string fields become child elements holding text, unlike the header strings
            // above, which are written as attributes.
            xmlAddChild(xmlNode, "sixml:DccDisclaimer", m_DccDisclaimer);
        }
        if(m_Disclaimer != null)
        {
            xmlAddChild(xmlNode, "sixml:Disclaimer", m_Disclaimer);
        }
        if(m_CardData != null)
        {
            xmlAddChild(xmlNode, "sixml:CardData", m_CardData);
        }
        if(m_PrintData != null)
        {
            xmlAddChild(xmlNode, "sixml:PrintData", m_PrintData);
        }
        if(m_CustomerData != null)
        {
            xmlAddChild(xmlNode, "sixml:CustomerData", m_CustomerData);
        }
        if(m_Basket != null)
        {
            xmlAddChild(xmlNode, "sixml:Basket", m_Basket);
        }
        if(m_AmountSurcharge != null)
        {
            xmlAddChild(xmlNode, "sixml:AmountSurcharge", m_AmountSurcharge);
        }

        return xmlNode;
    }

    /**
     * A stateless adapter that delegates to the XmlNode constructor, so a NumberFormatException
     * from a bad numeric attribute reaches whoever calls createMessage.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode xmlNode)
        {
            return new Response_PurchaseWithCashback(xmlNode);
        }
    }
}
