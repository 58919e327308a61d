/*
 * Holds a FinTransaction/PreAuthorization reply made of five header values, carried as attributes
 * of a sixml:Response element, and eleven optional body parts, carried as child elements. Every
 * field starts null. The XML constructor sets a header field only when its attribute exists and a
 * body field only when its child exists, and toXmlNode emits only non-null fields, so anything
 * absent stays absent across a parse and re-export. Nine body parts are nested message types built
 * from their child node, while the two disclaimers are plain element text. The Factory hands an
 * incoming node to the XML constructor.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_PreAuthorization extends SixmlMessage 
{
	public Response_PreAuthorization() 
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Amount = null;
		m_AmountDcc = null;
		m_Basket = null;
		m_AdditionalInfoList = null;
		m_PrintData = null;
		m_DccDisclaimer = null;
		m_Disclaimer = null;
		m_AmountSaldo = null;
		m_CardData = null;
		m_TransactionInformation = null;
		m_CustomerData = null;

		// constant values
		setFunctionGroup("FinTransaction");
		setFunction("PreAuthorization");
	}

	/** copy constructor */
	public Response_PreAuthorization(Response_PreAuthorization that)
	{
		// super(that) copies the base part. The field list is then reset to null and refilled,
		// header values by reference and body parts through their own copy constructors.
		super(that);
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Amount = null;
		m_AmountDcc = null;
		m_Basket = null;
		m_AdditionalInfoList = null;
		m_PrintData = null;
		m_DccDisclaimer = null;
		m_Disclaimer = null;
		m_AmountSaldo = null;
		m_CardData = null;
		m_TransactionInformation = null;
		m_CustomerData = null;

		// header members
		m_FunctionGroup = that.m_FunctionGroup;
		m_Function = that.m_Function;
		m_SequenceNumber = that.m_SequenceNumber;
		m_ResultCode = that.m_ResultCode;
		// m_TimeStamp points at the same TimeDate object as the source; only the body parts below
		// get new instances.
		m_TimeStamp = that.m_TimeStamp;

		// data members
		m_Amount = (that.m_Amount != null) ? new Amount(that.m_Amount) : null;
		m_AmountDcc = (that.m_AmountDcc != null) ? new AmountDcc(that.m_AmountDcc) : null;
		m_Basket = (that.m_Basket != null) ? new Basket(that.m_Basket) : null;
		m_AdditionalInfoList = (that.m_AdditionalInfoList != null) ? new AdditionalInfoList(that.m_AdditionalInfoList) : null;
		m_PrintData = (that.m_PrintData != null) ? new PrintData(that.m_PrintData) : null;
		// The disclaimers are immutable Strings, so sharing the reference is enough.
		m_DccDisclaimer = that.m_DccDisclaimer;
		m_Disclaimer = that.m_Disclaimer;
		m_AmountSaldo = (that.m_AmountSaldo != null) ? new AmountSaldo(that.m_AmountSaldo) : null;
		m_CardData = (that.m_CardData != null) ? new CardData(that.m_CardData) : null;
		m_TransactionInformation = (that.m_TransactionInformation != null) ? new TransactionInformation(that.m_TransactionInformation) : null;
		m_CustomerData = (that.m_CustomerData != null) ? new CustomerData(that.m_CustomerData) : null;
	}

	/** create message from xml node */
	public Response_PreAuthorization(XmlNode node)
	{
		m_FunctionGroup = null;
		m_Function = null;
		m_SequenceNumber = null;
		m_ResultCode = null;
		m_TimeStamp = null;
		m_Amount = null;
		m_AmountDcc = null;
		m_Basket = null;
		m_AdditionalInfoList = null;
		m_PrintData = null;
		m_DccDisclaimer = null;
		m_Disclaimer = null;
		m_AmountSaldo = null;
		m_CardData = null;
		m_TransactionInformation = null;
		m_CustomerData = null;


		if (xmlHasAttribute(node, "FunctionGroup")) 
		{
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		if (xmlHasAttribute(node, "Function")) 
		{
			m_Function = xmlGetAttribute(node, "Function");
		}
		if (xmlHasAttribute(node, "SequenceNumber")) 
		{
			// A SequenceNumber that is present but empty maps to 0L, not null. Any other text goes
			// to Long.parseLong, which throws NumberFormatException on input such as "12a" and
			// abandons construction.
			m_SequenceNumber = (!xmlGetAttribute(node, "SequenceNumber").isEmpty()) ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0L;
		}
		if (xmlHasAttribute(node, "ResultCode")) 
		{
			// ResultCode follows the same rule, so "" and "0" both give 0L and cannot be told
			// apart after parsing, while "-5" gives -5L.
			m_ResultCode = (!xmlGetAttribute(node, "ResultCode").isEmpty()) ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0L;
		}
		if (xmlHasAttribute(node, "TimeStamp")) 
		{
			// toXmlNode formats with this same pattern string, so a parsed timestamp is written
			// back in the same layout.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
		}

		// Body parts are looked up by their sixml-prefixed element name, and each nested type
		// parses its own child node; a part whose child is missing stays null.
		if (xmlHasChild(node, "sixml:Amount")) 
		{
			m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
		}
		if (xmlHasChild(node, "sixml:AmountDcc")) 
		{
			m_AmountDcc = new AmountDcc(xmlGetChild(node, "sixml:AmountDcc"));
		}
		if (xmlHasChild(node, "sixml:Basket")) 
		{
			m_Basket = new Basket(xmlGetChild(node, "sixml:Basket"));
		}
		if (xmlHasChild(node, "sixml:AdditionalInfoList")) 
		{
			m_AdditionalInfoList = new AdditionalInfoList(xmlGetChild(node, "sixml:AdditionalInfoList"));
		}
		if (xmlHasChild(node, "sixml:PrintData")) 
		{
			m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
		}
		if (xmlHasChild(node, "sixml:DccDisclaimer")) 
		{
			// Only this element's text content is kept, as a String, and toXmlNode writes it back
			// as a text child.
			m_DccDisclaimer = xmlGetChild(node, "sixml:DccDisclaimer").getTextContent();
		}
		if (xmlHasChild(node, "sixml:Disclaimer")) 
		{
			m_Disclaimer = xmlGetChild(node, "sixml:Disclaimer").getTextContent();
		}
		if (xmlHasChild(node, "sixml:AmountSaldo")) 
		{
			m_AmountSaldo = new AmountSaldo(xmlGetChild(node, "sixml:AmountSaldo"));
		}
		if (xmlHasChild(node, "sixml:CardData")) 
		{
			m_CardData = new CardData(xmlGetChild(node, "sixml:CardData"));
		}
		if (xmlHasChild(node, "sixml:TransactionInformation")) 
		{
			m_TransactionInformation = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
		}
		if (xmlHasChild(node, "sixml:CustomerData")) 
		{
			m_CustomerData = new CustomerData(xmlGetChild(node, "sixml:CustomerData"));
		}
	}

	// header members
	private String m_FunctionGroup;
	/**
	 * These header getters override the base class's accessors, so code holding a plain
	 * SixmlMessage reads the values stored in this subclass's fields.
	 */
	@Override
	public String getFunctionGroup() { return m_FunctionGroup; }
	public void setFunctionGroup(String value) { m_FunctionGroup = value; }
	private String m_Function;
	@Override
	public String getFunction() { return m_Function; }
	public void setFunction(String value) { m_Function = value; }
	private Long m_SequenceNumber;
	@Override
	public Long getSequenceNumber() { return m_SequenceNumber; }
	public void setSequenceNumber(Long value) { m_SequenceNumber = value; }
	private Long m_ResultCode;
	@Override
	public Long getResultCode() { return m_ResultCode; }
	public void setResultCode(Long value) { m_ResultCode = value; }
	private TimeDate m_TimeStamp;
	public TimeDate getTimeStamp() { return m_TimeStamp; }
	public void setTimeStamp(TimeDate value) { m_TimeStamp = value; }

	// data members
	private Amount m_Amount;
	public Amount getAmount() { return m_Amount; }
	public void setAmount(Amount value) { m_Amount = value; }
	private AmountDcc m_AmountDcc;
	public AmountDcc getAmountDcc() { return m_AmountDcc; }
	public void setAmountDcc(AmountDcc value) { m_AmountDcc = value; }
	private Basket m_Basket;
	public Basket getBasket() { return m_Basket; }
	public void setBasket(Basket value) { m_Basket = value; }
	private AdditionalInfoList m_AdditionalInfoList;
	public AdditionalInfoList getAdditionalInfoList() { return m_AdditionalInfoList; }
	public void setAdditionalInfoList(AdditionalInfoList value) { m_AdditionalInfoList = value; }
	private PrintData m_PrintData;
	public PrintData getPrintData() { return m_PrintData; }
	public void setPrintData(PrintData value) { m_PrintData = value; }
	private String m_DccDisclaimer;
	public String getDccDisclaimer() { return m_DccDisclaimer; }
	public void setDccDisclaimer(String value) { m_DccDisclaimer = value; }
	private String m_Disclaimer;
	public String getDisclaimer() { return m_Disclaimer; }
	public void setDisclaimer(String value) { m_Disclaimer = value; }
	private AmountSaldo m_AmountSaldo;
	public AmountSaldo getAmountSaldo() { return m_AmountSaldo; }
	public void setAmountSaldo(AmountSaldo value) { m_AmountSaldo = value; }
	private CardData m_CardData;
	public CardData getCardData() { return m_CardData; }
	public void setCardData(CardData value) { m_CardData = value; }
	private TransactionInformation m_TransactionInformation;
	public TransactionInformation getTransactionInformation() { return m_TransactionInformation; }
	public void setTransactionInformation(TransactionInformation value) { m_TransactionInformation = value; }
	private CustomerData m_CustomerData;
	public CustomerData getCustomerData() { return m_CustomerData; }
	public void setCustomerData(CustomerData value) { m_CustomerData = value; }

	// export to xml
	@Override
	public XmlNode toXmlNode()
	{
		XmlNode node = new XmlNode("sixml:Response");
		// The namespace declaration is added on every export so that the sixml prefix used in the
		// element names is bound.
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

		if (m_FunctionGroup!=null) 
		{
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		}
		if (m_Function!=null) 
		{
			xmlSetAttribute(node, "Function", m_Function);
		}
		if (m_SequenceNumber!=null) 
		{
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		}
		if (m_ResultCode!=null) 
		{
			xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
		}
		if (m_TimeStamp!=null) 
		{
			xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		// Children are appended in this fixed order, Amount through CustomerData, whatever order
		// they had in a parsed input; reordering these blocks changes the emitted document.
		if (m_Amount!=null) 
		{
			xmlAddChild(node, "sixml:Amount", m_Amount);
		}
		if (m_AmountDcc!=null) 
		{
			xmlAddChild(node, "sixml:AmountDcc", m_AmountDcc);
		}
		if (m_Basket!=null) 
		{
			xmlAddChild(node, "sixml:Basket", m_Basket);
		}
		if (m_AdditionalInfoList!=null) 
		{
			xmlAddChild(node, "sixml:AdditionalInfoList", m_AdditionalInfoList);
		}
		if (m_PrintData!=null) 
		{
			xmlAddChild(node, "sixml:PrintData", m_PrintData);
		}
		// The disclaimers go to xmlAddChild as plain Strings, whereas the other parts pass the
		// part object itself.
		if (m_DccDisclaimer!=null) 
		{
			xmlAddChild(node, "sixml:DccDisclaimer", m_DccDisclaimer);
		}
		if (m_Disclaimer!=null) 
		{
			xmlAddChild(node, "sixml:Disclaimer", m_Disclaimer);
		}
		if (m_AmountSaldo!=null) 
		{
			xmlAddChild(node, "sixml:AmountSaldo", m_AmountSaldo);
		}
		if (m_CardData!=null) 
		{
			xmlAddChild(node, "sixml:CardData", m_CardData);
		}
		if (m_TransactionInformation!=null) 
		{
			xmlAddChild(node, "sixml:TransactionInformation", m_TransactionInformation);
		}
		if (m_CustomerData!=null) 
		{
			xmlAddChild(node, "sixml:CustomerData", m_CustomerData);
		}

		return node;
	}

	/** message factory */
	public static class Factory implements SixmlMessageFactories.Factory 
	{
		@Override
		public SixmlMessage createMessage(XmlNode node)
		{
			// Builds the message through the XML constructor, so the returned object holds exactly
			// the attributes and children present on the node.
			return new Response_PreAuthorization(node);
		}
	}
}
