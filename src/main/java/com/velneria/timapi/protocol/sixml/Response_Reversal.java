/*
 * Models a reversal response as a set of optional fields, where null means the attribute or child
 * element is absent. An instance comes from one of three constructors: the no-argument one presets
 * the FinTransaction/Reversal identity, the copy constructor clones another instance, and the
 * XmlNode constructor (also reached through the nested Factory) reads whatever attributes and
 * children the node has. toXmlNode turns the fields back into a sixml:Response element and writes
 * only the non-null ones. A parsed message therefore serializes to the same content, except that
 * an empty numeric attribute comes back as "0".
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Reversal extends SixmlMessage {
	
	/**
	 * FunctionGroup and Function are written as attributes; they are what sets this message apart
	 * in the output, because the root element name is sixml:Response for every response type here.
	 */
	private String m_FunctionGroup;
	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}
	public void setFunctionGroup(String value)
	{
		m_FunctionGroup = value;
	}
	
	private String m_Function;
	public String getFunction()
	{
		return m_Function;
	}
	public void setFunction(String value)
	{
		m_Function = value;
	}
	
	/**
	 * SequenceNumber and ResultCode are boxed Longs so that null can mean "attribute absent",
	 * while 0 is a real value, also produced when the attribute is present but empty.
	 */
	private Long m_SequenceNumber;
	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}
	public void setSequenceNumber(Long value)
	{
		m_SequenceNumber = value;
	}
	
	private Long m_ResultCode;
	public Long getResultCode()
	{
		return m_ResultCode;
	}
	public void setResultCode(Long value)
	{
		m_ResultCode = value;
	}
	
	/**
	 * Held as a TimeDate and converted with the pattern yyyyMMdd'T'HHmmssZ both when parsing and
	 * when writing.
	 */
	private TimeDate m_TimeStamp;
	public TimeDate getTimeStamp()
	{
		return m_TimeStamp;
	}
	public void setTimeStamp(TimeDate value)
	{
		m_TimeStamp = value;
	}
	
	private TransactionInformation m_TransactionInformation;
	public TransactionInformation getTransactionInformation()
	{
		return m_TransactionInformation;
	}
	public void setTransactionInformation(TransactionInformation value)
	{
		m_TransactionInformation = value;
	}
	
	private Amount m_Amount;
	public Amount getAmount()
	{
		return m_Amount;
	}
	public void setAmount(Amount value)
	{
		m_Amount = value;
	}
	
	private AmountDcc m_AmountDcc;
	public AmountDcc getAmountDcc()
	{
		return m_AmountDcc;
	}
	public void setAmountDcc(AmountDcc value)
	{
		m_AmountDcc = value;
	}
	
	private AmountSaldo m_AmountSaldo;
	public AmountSaldo getAmountSaldo()
	{
		return m_AmountSaldo;
	}
	public void setAmountSaldo(AmountSaldo value)
	{
		m_AmountSaldo = value;
	}
	
	private String m_DccDisclaimer;
	public String getDccDisclaimer()
	{
		return m_DccDisclaimer;
	}
	public void setDccDisclaimer(String value)
	{
		m_DccDisclaimer = value;
	}
	
	private String m_Disclaimer;
	public String getDisclaimer()
	{
		return m_Disclaimer;
	}
	public void setDisclaimer(String value)
	{
		m_Disclaimer = value;
	}
	
	private PrintData m_PrintData;
	public PrintData getPrintData()
	{
		return m_PrintData;
	}
	public void setPrintData(PrintData value)
	{
		m_PrintData = value;
	}
	
	private CustomerData m_CustomerData;
	public CustomerData getCustomerData()
	{
		return m_CustomerData;
	}
	public void setCustomerData(CustomerData value)
	{
		m_CustomerData = value;
	}
	
	/**
	 * A fresh response starts with FunctionGroup "FinTransaction" and Function "Reversal"; every
	 * other field stays null and is left out of toXmlNode until it is set.
	 */
	public Response_Reversal()
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_TransactionInformation = null;
		m_Amount = null;
		m_AmountDcc = null;
		m_AmountSaldo = null;
		m_DccDisclaimer = null;
		m_Disclaimer = null;
		m_PrintData = null;
		m_CustomerData = null;
		setFunctionGroup("FinTransaction");
		setFunction("Reversal");
	}
	
	/**
	 * Nested structures are deep-copied through their own copy constructors, while the strings,
	 * Longs and the TimeDate are copied by reference, so both instances point at the same TimeDate
	 * object.
	 */
	public Response_Reversal(Response_Reversal other)
	{
		super(other);
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_TransactionInformation = null;
		m_Amount = null;
		m_AmountDcc = null;
		m_AmountSaldo = null;
		m_DccDisclaimer = null;
		m_Disclaimer = null;
		m_PrintData = null;
		m_CustomerData = null;
		// A field that is null in other stays null here, because the copy only replaces the
		// cleared value with other's value.
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResultCode = other.m_ResultCode;
		m_TimeStamp = other.m_TimeStamp;
		m_TransactionInformation = (other.m_TransactionInformation != null) ? new TransactionInformation(other.m_TransactionInformation) : null;
		m_Amount = (other.m_Amount != null) ? new Amount(other.m_Amount) : null;
		m_AmountDcc = (other.m_AmountDcc != null) ? new AmountDcc(other.m_AmountDcc) : null;
		m_AmountSaldo = (other.m_AmountSaldo != null) ? new AmountSaldo(other.m_AmountSaldo) : null;
		m_DccDisclaimer = other.m_DccDisclaimer;
		m_Disclaimer = other.m_Disclaimer;
		m_PrintData = (other.m_PrintData != null) ? new PrintData(other.m_PrintData) : null;
		m_CustomerData = (other.m_CustomerData != null) ? new CustomerData(other.m_CustomerData) : null;
	}
	
	/**
	 * Unlike the no-argument constructor, this one applies no FunctionGroup or Function defaults,
	 * so a node without those attributes leaves them null and toXmlNode omits them.
	 */
	public Response_Reversal(XmlNode node)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_TransactionInformation = null;
		m_Amount = null;
		m_AmountDcc = null;
		m_AmountSaldo = null;
		m_DccDisclaimer = null;
		m_Disclaimer = null;
		m_PrintData = null;
		m_CustomerData = null;
		
		if (xmlHasAttribute(node, "FunctionGroup"))
		{
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		
		if (xmlHasAttribute(node, "Function"))
		{
			m_Function = xmlGetAttribute(node, "Function");
		}
		
		// An empty attribute gives 0 rather than null: SequenceNumber="" gives 0 and
		// SequenceNumber="17" gives 17. Non-numeric text such as "x" makes Long.parseLong throw
		// NumberFormatException out of the constructor.
		if (xmlHasAttribute(node, "SequenceNumber"))
		{
			m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty()  
				? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : (long) 0;
		}
		
		if (xmlHasAttribute(node, "ResultCode"))
		{
			m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty()  
				? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : (long) 0;
		}
		
		if (xmlHasAttribute(node, "TimeStamp"))
		{
			// Uses the same pattern as toXmlNode, so a stamp written by this class reads back in
			// the same form.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
		}
		
		// Each child is looked up by its prefixed name, and the whole child node is handed to the
		// nested type's XmlNode constructor, which reads its content.
		if (xmlHasChild(node, "sixml:TransactionInformation"))
		{
			m_TransactionInformation = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
		}
		
		if (xmlHasChild(node, "sixml:Amount"))
		{
			m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
		}
		
		if (xmlHasChild(node, "sixml:AmountDcc"))
		{
			m_AmountDcc = new AmountDcc(xmlGetChild(node, "sixml:AmountDcc"));
		}
		
		if (xmlHasChild(node, "sixml:AmountSaldo"))
		{
			m_AmountSaldo = new AmountSaldo(xmlGetChild(node, "sixml:AmountSaldo"));
		}
		
		// The two disclaimers are plain text children, stored as the element's text content rather
		// than as nested objects.
		if (xmlHasChild(node, "sixml:DccDisclaimer"))
		{
			m_DccDisclaimer = xmlGetChild(node, "sixml:DccDisclaimer").getTextContent();
		}
		
		if (xmlHasChild(node, "sixml:Disclaimer"))
		{
			m_Disclaimer = xmlGetChild(node, "sixml:Disclaimer").getTextContent();
		}
		
		if (xmlHasChild(node, "sixml:PrintData"))
		{
			m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
		}
		
		if (xmlHasChild(node, "sixml:CustomerData"))
		{
			m_CustomerData = new CustomerData(xmlGetChild(node, "sixml:CustomerData"));
		}
	}
	
	@Override
	public XmlNode toXmlNode()
	{
		// The root is always sixml:Response, and the declaration for the sixml prefix is added
		// before any field, whatever the fields hold.
		XmlNode ret = new XmlNode("sixml:Response");
		
		xmlSetAttribute(ret, "xmlns:sixml", "http://www.worldline.com/");
		
		if (m_FunctionGroup != null)
		{
			xmlSetAttribute(ret, "FunctionGroup", m_FunctionGroup);
		}
		if (m_Function != null)
		{
			xmlSetAttribute(ret, "Function", m_Function);
		}
		if (m_SequenceNumber != null)
		{
			xmlSetAttribute(ret, "SequenceNumber", m_SequenceNumber.toString());
		}
		if (m_ResultCode != null)
		{
			xmlSetAttribute(ret, "ResultCode", m_ResultCode.toString());
		}
		if (m_TimeStamp != null)
		{
			xmlSetAttribute(ret, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		// Children are added in field order, from TransactionInformation through CustomerData, and
		// a null field adds no element at all.
		if (m_TransactionInformation != null)
		{
			xmlAddChild(ret, "sixml:TransactionInformation", m_TransactionInformation);
		}
		if (m_Amount != null)
		{
			xmlAddChild(ret, "sixml:Amount", m_Amount);
		}
		if (m_AmountDcc != null)
		{
			xmlAddChild(ret, "sixml:AmountDcc", m_AmountDcc);
		}
		if (m_AmountSaldo != null)
		{
			xmlAddChild(ret, "sixml:AmountSaldo", m_AmountSaldo);
		}
		if (m_DccDisclaimer != null)
		{
			// Here xmlAddChild receives the string itself, which mirrors getTextContent in the
			// XmlNode constructor.
			xmlAddChild(ret, "sixml:DccDisclaimer", m_DccDisclaimer);
		}
		if (m_Disclaimer != null)
		{
			xmlAddChild(ret, "sixml:Disclaimer", m_Disclaimer);
		}
		if (m_PrintData != null)
		{
			xmlAddChild(ret, "sixml:PrintData", m_PrintData);
		}
		if (m_CustomerData != null)
		{
			xmlAddChild(ret, "sixml:CustomerData", m_CustomerData);
		}
		
		return ret;
	}
	
	/**
	 * Implements SixmlMessageFactories.Factory so this type can be built from a node through that
	 * interface; createMessage only delegates to the XmlNode constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		public SixmlMessage createMessage(XmlNode nd)
		{
			return new Response_Reversal(nd);
		}
	}
}
