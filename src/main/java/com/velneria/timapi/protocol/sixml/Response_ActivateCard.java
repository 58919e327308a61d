/*
 * Represents the ActivateCard reply of the FinTransaction function group as a Sixml message, and
 * converts it to and from an XmlNode. Five header values are kept as XML attributes and ten
 * payload values as child elements. Each is held in a nullable field where null means absent. The
 * XmlNode constructor reads whatever attributes and children are present, and toXmlNode writes
 * back only the non-null ones under a sixml:Response root. The nested Factory lets generic Sixml
 * code build an instance from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_ActivateCard extends SixmlMessage {

    // Attributes
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;

    // Elements
    private TransactionInformation m_TransactionInformation = null;
    /**
     * Payload values are stored as child elements. The two disclaimers are plain String fields,
     * and the rest are nested Sixml types that handle their own XML conversion.
     */
    private Amount m_Amount = null;
    private AmountDue m_AmountDue = null;
    private AmountDcc m_AmountDcc = null;
    private AmountSaldo m_AmountSaldo = null;
    private String m_DccDisclaimer = null;
    private String m_Disclaimer = null;
    private CardData m_CardData = null;
    private PrintData m_PrintData = null;
    private CustomerData m_CustomerData = null;

    // Constructor for type
    public Response_ActivateCard() {
        // Only the no-argument constructor presets the function group and function. The copy and
        // XmlNode constructors take them from their source, so a parsed message that lacks these
        // attributes keeps them null.
        setFunctionGroup("FinTransaction");
        setFunction("ActivateCard");
    }
    
    // Copy Constructor for type
    public Response_ActivateCard(Response_ActivateCard message) {
        // Strings and Longs are immutable, so sharing them is harmless. Nested element objects are
        // rebuilt through their own copy constructors, so the copy gets separate instances of
        // them.
        super(message);
        m_FunctionGroup = message.m_FunctionGroup;
        m_Function = message.m_Function;
        m_SequenceNumber = message.m_SequenceNumber;
        m_ResultCode = message.m_ResultCode;
        // The TimeDate reference itself is assigned, so both messages refer to the same instance.
        m_TimeStamp = message.m_TimeStamp;
        m_TransactionInformation = message.m_TransactionInformation != null ? new TransactionInformation(message.m_TransactionInformation) : null;
        m_Amount = message.m_Amount != null ? new Amount(message.m_Amount) : null;
        m_AmountDue = message.m_AmountDue != null ? new AmountDue(message.m_AmountDue) : null;
        m_AmountDcc = message.m_AmountDcc != null ? new AmountDcc(message.m_AmountDcc) : null;
        m_AmountSaldo = message.m_AmountSaldo != null ? new AmountSaldo(message.m_AmountSaldo) : null;
        m_DccDisclaimer = message.m_DccDisclaimer;
        m_Disclaimer = message.m_Disclaimer;
        m_CardData = message.m_CardData != null ? new CardData(message.m_CardData) : null;
        m_PrintData = message.m_PrintData != null ? new PrintData(message.m_PrintData) : null;
        m_CustomerData = message.m_CustomerData != null ? new CustomerData(message.m_CustomerData) : null;
    }

    // Constructor for element
    public Response_ActivateCard(XmlNode xmlNode) {
        // Each attribute is read only when present, so a missing one leaves its field null rather
        // than giving it a default.
        if (xmlHasAttribute(xmlNode, "FunctionGroup")) {
        	m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
        }
        if (xmlHasAttribute(xmlNode, "Function")) {
        	m_Function = xmlGetAttribute(xmlNode, "Function");
        }
        if (xmlHasAttribute(xmlNode, "SequenceNumber")) {
        	// An empty attribute becomes 0 instead of failing: SequenceNumber="" gives 0 and "17"
        	// gives 17. Text that is not a whole number makes Long.parseLong throw
        	// NumberFormatException.
        	m_SequenceNumber = !xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) : 0L;
        }
        if (xmlHasAttribute(xmlNode, "ResultCode")) {
        	m_ResultCode = !xmlGetAttribute(xmlNode, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode")) : 0L;
        }
        if (xmlHasAttribute(xmlNode, "TimeStamp")) {
        	// toXmlNode formats with the same pattern, so a timestamp read here is written back in
        	// the same layout.
        	m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));
        }
        // Children are looked up by their sixml-prefixed name. Each one found is handed to the
        // matching type's XmlNode constructor, which parses its own content.
        if (xmlHasChild(xmlNode, "sixml:TransactionInformation")) {
        	m_TransactionInformation = new TransactionInformation(xmlGetChild(xmlNode, "sixml:TransactionInformation"));
        }
        if (xmlHasChild(xmlNode, "sixml:Amount")) {
        	m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));
        }
        if (xmlHasChild(xmlNode, "sixml:AmountDue")) {
        	m_AmountDue = new AmountDue(xmlGetChild(xmlNode, "sixml:AmountDue"));
        }
        if (xmlHasChild(xmlNode, "sixml:AmountDcc")) {
        	m_AmountDcc = new AmountDcc(xmlGetChild(xmlNode, "sixml:AmountDcc"));
        }
        if (xmlHasChild(xmlNode, "sixml:AmountSaldo")) {
        	m_AmountSaldo = new AmountSaldo(xmlGetChild(xmlNode, "sixml:AmountSaldo"));
        }
        if (xmlHasChild(xmlNode, "sixml:DccDisclaimer")) {
        	// Disclaimer children are kept only as their text content, stored directly as a
        	// String.
        	m_DccDisclaimer = xmlGetChild(xmlNode, "sixml:DccDisclaimer").getTextContent();
        }
        if (xmlHasChild(xmlNode, "sixml:Disclaimer")) {
        	m_Disclaimer = xmlGetChild(xmlNode, "sixml:Disclaimer").getTextContent();
        }
        if (xmlHasChild(xmlNode, "sixml:CardData")) {
        	m_CardData = new CardData(xmlGetChild(xmlNode, "sixml:CardData"));
        }
        if (xmlHasChild(xmlNode, "sixml:PrintData")) {
        	m_PrintData = new PrintData(xmlGetChild(xmlNode, "sixml:PrintData"));
        }
        if (xmlHasChild(xmlNode, "sixml:CustomerData")) {
        	m_CustomerData = new CustomerData(xmlGetChild(xmlNode, "sixml:CustomerData"));
        }
    }

    /**
     * These overrides let SixmlMessage code read the header values held in this class's own
     * fields.
     */
    @Override
    public String getFunctionGroup() {
        return m_FunctionGroup;
    }

    /**
     * Setters store the value as given, with no checks. Passing null removes that value from the
     * XML that toXmlNode produces.
     */
    public void setFunctionGroup(String value) {
        m_FunctionGroup = value;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String value) {
        m_Function = value;
    }

    @Override
    public Long getSequenceNumber() {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(Long value) {
        m_SequenceNumber = value;
    }

    @Override
    public Long getResultCode() {
        return m_ResultCode;
    }

    public void setResultCode(Long value) {
        m_ResultCode = value;
    }

    public TimeDate getTimeStamp() {
        return m_TimeStamp;
    }

    public void setTimeStamp(TimeDate value) {
        m_TimeStamp = value;
    }

    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }

    public void setTransactionInformation(TransactionInformation value) {
        m_TransactionInformation = value;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    public void setAmount(Amount value) {
        m_Amount = value;
    }

    public AmountDue getAmountDue() {
        return m_AmountDue;
    }

    public void setAmountDue(AmountDue value) {
        m_AmountDue = value;
    }

    public AmountDcc getAmountDcc() {
        return m_AmountDcc;
    }

    public void setAmountDcc(AmountDcc value) {
        m_AmountDcc = value;
    }

    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }

    public void setAmountSaldo(AmountSaldo value) {
        m_AmountSaldo = value;
    }

    public String getDccDisclaimer() {
        return m_DccDisclaimer;
    }

    public void setDccDisclaimer(String value) {
        m_DccDisclaimer = value;
    }

    public String getDisclaimer() {
        return m_Disclaimer;
    }

    public void setDisclaimer(String value) {
        m_Disclaimer = value;
    }
    public CardData getCardData() {
        return m_CardData;
    }

    public void setCardData(CardData value) {
        m_CardData = value;
    }

    public PrintData getPrintData() {
        return m_PrintData;
    }

    public void setPrintData(PrintData value) {
        m_PrintData = value;
    }

    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    public void setCustomerData(CustomerData value) {
        m_CustomerData = value;
    }

    // Convert to xml
    @Override
    public XmlNode toXmlNode() {
        // The root is always named sixml:Response whatever the function, so the FunctionGroup and
        // Function attributes are what tell this message apart.
        XmlNode xmlNode = new XmlNode("sixml:Response");

        // The namespace declaration is written unconditionally and first, ahead of any optional
        // attribute.
        xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null) {
			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
		}
        if (m_Function != null) {
			xmlSetAttribute(xmlNode, "Function", m_Function);
		}
        // An empty SequenceNumber read by the XmlNode constructor became 0, so it is written back
        // as "0" rather than as an empty attribute.
        if (m_SequenceNumber != null) {
			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
		}
        if (m_ResultCode != null) {
			xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());
		}
        if (m_TimeStamp != null) {
			xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
        // Children are appended in this fixed order, and only for non-null fields.
        if (m_TransactionInformation != null) {
			xmlAddChild(xmlNode, "sixml:TransactionInformation", m_TransactionInformation);
		}
        if (m_Amount != null) {
			xmlAddChild(xmlNode, "sixml:Amount", m_Amount);
		}
        if (m_AmountDue != null) {
			xmlAddChild(xmlNode, "sixml:AmountDue", m_AmountDue);
		}
        if (m_AmountDcc != null) {
			xmlAddChild(xmlNode, "sixml:AmountDcc", m_AmountDcc);
		}
        if (m_AmountSaldo != null) {
			xmlAddChild(xmlNode, "sixml:AmountSaldo", m_AmountSaldo);
		}
        if (m_DccDisclaimer != null) {
			// The disclaimers go through the String overload of xmlAddChild rather than an element
			// object.
			xmlAddChild(xmlNode, "sixml:DccDisclaimer", m_DccDisclaimer);
		}
        if (m_Disclaimer != null) {
			xmlAddChild(xmlNode, "sixml:Disclaimer", m_Disclaimer);
		}
        if (m_CardData != null) {
			xmlAddChild(xmlNode, "sixml:CardData", m_CardData);
		}
        if (m_PrintData != null) {
			xmlAddChild(xmlNode, "sixml:PrintData", m_PrintData);
		}
        if (m_CustomerData != null) {
			xmlAddChild(xmlNode, "sixml:CustomerData", m_CustomerData);
		}
        return xmlNode;
    }

    /**
     * Builds a message from an already parsed XmlNode through the XmlNode constructor, so code
     * holding only a SixmlMessageFactories.Factory can create this type.
     */
    public static class Factory implements SixmlMessageFactories.Factory {
        @Override
        public SixmlMessage createMessage(XmlNode xmlNode) {
            return new Response_ActivateCard(xmlNode);
        }
    }
}
