/*
 * Holds the reply to an account verification request and converts it to and from an XmlNode. A
 * reply can be built in three ways: empty with its function group and function preset, as a copy
 * of another reply, or parsed from a node, which the nested Factory does for callers that hold
 * only the node. Scalar values travel as attributes of the root element and nested records as
 * child elements, and toXmlNode writes back only the fields that are not null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_AccountVerification extends SixmlMessage
{
	/**
	 * Presets FunctionGroup to "NonFinTransaction" and Function to "AccountVerification" so a new
	 * reply serializes with its identifying attributes; every other field starts null and is left
	 * out of the XML until set.
	 */
	public Response_AccountVerification()
	{
		super();
		setFunctionGroup("NonFinTransaction");
		setFunction("AccountVerification");
	}
	
	/**
	 * TransactionInformation, PrintData, CardData and CustomerData get new instances through their
	 * own copy constructors, so editing them on the copy leaves the source alone; the TimeDate
	 * reference is assigned as is, so both replies share that object.
	 */
	public Response_AccountVerification(Response_AccountVerification instance)
	{
		super(instance);
		this.m_FunctionGroup = instance.m_FunctionGroup;
		this.m_Function = instance.m_Function;
		this.m_SequenceNumber = instance.m_SequenceNumber;
		this.m_ResultCode = instance.m_ResultCode;
		this.m_TimeStamp = instance.m_TimeStamp;
		this.m_TransactionInformation = instance.m_TransactionInformation != null ? new TransactionInformation(instance.m_TransactionInformation) : null;
		this.m_Disclaimer = instance.m_Disclaimer;
		this.m_PrintData = instance.m_PrintData != null ? new PrintData(instance.m_PrintData) : null;
		this.m_CardData = instance.m_CardData != null ? new CardData(instance.m_CardData) : null;
		this.m_CustomerData = instance.m_CustomerData != null ? new CustomerData(instance.m_CustomerData) : null;
		this.m_Language = instance.m_Language;
	}
	
	/**
	 * Presets nothing: each field is set only when its attribute or child is present and otherwise
	 * stays null, including FunctionGroup and Function.
	 */
	public Response_AccountVerification(XmlNode node)
	{
		if (xmlHasAttribute(node, "FunctionGroup")) { this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup"); }
		if (xmlHasAttribute(node, "Function")) { this.m_Function = xmlGetAttribute(node, "Function"); }
		// An empty attribute becomes 0 and a missing one leaves null: SequenceNumber="" gives 0
		// and "42" gives 42, while a non-numeric value such as "x" makes Long.parseLong throw
		// NumberFormatException out of the constructor.
		if (xmlHasAttribute(node, "SequenceNumber")) { this.m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L; }
		if (xmlHasAttribute(node, "ResultCode")) { this.m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L; }
		// The pattern must match the one toXmlNode formats with, so a timestamp written there
		// parses back here.
		if (xmlHasAttribute(node, "TimeStamp")) { this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp")); }
		if (xmlHasChild(node, "sixml:TransactionInformation")) { this.m_TransactionInformation = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation")); }
		// Disclaimer and Language are read as plain element text, unlike the other children, which
		// are parsed into their own record types.
		if (xmlHasChild(node, "sixml:Disclaimer")) { this.m_Disclaimer = xmlGetChild(node, "sixml:Disclaimer").getTextContent(); }
		if (xmlHasChild(node, "sixml:PrintData")) { this.m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData")); }
		if (xmlHasChild(node, "sixml:CardData")) { this.m_CardData = new CardData(xmlGetChild(node, "sixml:CardData")); }
		if (xmlHasChild(node, "sixml:CustomerData")) { this.m_CustomerData = new CustomerData(xmlGetChild(node, "sixml:CustomerData")); }
		if (xmlHasChild(node, "sixml:Language")) { this.m_Language = xmlGetChild(node, "sixml:Language").getTextContent(); }
	}

	private String m_FunctionGroup;
	
	public String getFunctionGroup()
	{
		return this.m_FunctionGroup;
	}	
	public void setFunctionGroup(String functionGroupValue)
	{
		this.m_FunctionGroup = functionGroupValue;
	}
	
	private String m_Function;
	
	public String getFunction()
	{
		return this.m_Function;
	}	
	public void setFunction(String functionValue)
	{
		this.m_Function = functionValue;
	}
	
	private Long m_SequenceNumber;
	
	public Long getSequenceNumber()
	{
		return this.m_SequenceNumber;
	}
	public void setSequenceNumber(Long sequenceNumberValue)
	{
		this.m_SequenceNumber = sequenceNumberValue;
	}
	
	private Long m_ResultCode;
	
	public Long getResultCode()
	{
		return this.m_ResultCode;
	}
	public void setResultCode(Long resultCodeValue)
	{
		this.m_ResultCode = resultCodeValue;
	}
	
	private TimeDate m_TimeStamp;
	
	public TimeDate getTimeStamp()
	{
		return this.m_TimeStamp;
	}
	public void setTimeStamp(TimeDate timeStampValue)
	{
		this.m_TimeStamp = timeStampValue;
	}
	
	private TransactionInformation m_TransactionInformation;
	
	public TransactionInformation getTransactionInformation()
	{
		return this.m_TransactionInformation;
	}
	public void setTransactionInformation(TransactionInformation transactionInformationValue)
	{
		this.m_TransactionInformation = transactionInformationValue;
	}
	
	private String m_Disclaimer;
	
	public String getDisclaimer()
	{
		return this.m_Disclaimer;
	}
	public void setDisclaimer(String disclaimerValue)
	{
		this.m_Disclaimer = disclaimerValue;
	}
	
	private PrintData m_PrintData;
	
	public PrintData getPrintData()
	{
		return this.m_PrintData;
	}
	public void setPrintData(PrintData printDataValue)
	{
		this.m_PrintData = printDataValue;
	}
	
	private CardData m_CardData;
	
	public CardData getCardData()
	{
		return this.m_CardData;
	}
	public void setCardData(CardData cardDataValue)
	{
		this.m_CardData = cardDataValue;
	}
	
	private CustomerData m_CustomerData;
	
	public CustomerData getCustomerData()
	{
		return this.m_CustomerData;
	}
	public void setCustomerData(CustomerData customerDataValue)
	{
		this.m_CustomerData = customerDataValue;
	}
	
	private String m_Language;
	
	public String getLanguage()
	{
		return this.m_Language;
	}
	public void setLanguage(String languageValue)
	{
		this.m_Language = languageValue;
	}
	/**
	 * Builds a sixml:Response element, always with the namespace declaration and then in a fixed
	 * order only the non-null fields. A reply parsed with an empty ResultCode comes back out with
	 * ResultCode="0", because parsing stored 0.
	 */
	public XmlNode toXmlNode()
	{
		XmlNode node = new XmlNode("sixml:Response");
		
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		if (this.m_FunctionGroup != null) { xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup.toString()); }
		if (this.m_Function != null) { xmlSetAttribute(node, "Function", this.m_Function.toString()); }
		if (this.m_SequenceNumber != null) { xmlSetAttribute(node, "SequenceNumber", this.m_SequenceNumber.toString()); }
		if (this.m_ResultCode != null) { xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString()); }
		if (this.m_TimeStamp != null) { xmlSetAttribute(node, "TimeStamp", this.m_TimeStamp.format("yyyyMMdd'T'HHmmssZ")); }
		if (this.m_TransactionInformation != null) { xmlAddChild(node, "sixml:TransactionInformation", this.m_TransactionInformation); }
		if (this.m_Disclaimer != null) { xmlAddChild(node, "sixml:Disclaimer", this.m_Disclaimer); }
		if (this.m_PrintData != null) { xmlAddChild(node, "sixml:PrintData", this.m_PrintData); }
		if (this.m_CardData != null) { xmlAddChild(node, "sixml:CardData", this.m_CardData); }
		if (this.m_CustomerData != null) { xmlAddChild(node, "sixml:CustomerData", this.m_CustomerData); }
		if (this.m_Language != null) { xmlAddChild(node, "sixml:Language", this.m_Language); }
		
		return node;		
	}
	
	/**
	 * Lets a registry of factories build this reply from a received node without naming the
	 * concrete class, by delegating to the XmlNode constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		public SixmlMessage createMessage(XmlNode node)
		{
			return new Response_AccountVerification(node);
		}
	}
}
