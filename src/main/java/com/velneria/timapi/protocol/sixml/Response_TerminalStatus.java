/*
 * Models the terminal status response, mapping between an XmlNode tree and typed fields. It holds
 * five header attributes and optional child elements for display content, reader, transaction,
 * connection, management and sleep-mode states, receipt and update flags, card data and the
 * terminal identifier. Instances come from the preset no-argument constructor, from a copy of
 * another instance, or from the XML constructor that the nested Factory calls. toXmlNode emits
 * each non-null field, header values as attributes and the rest as child elements in a fixed
 * order, so a null field and a missing element mean the same thing.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_TerminalStatus extends com.velneria.timapi.protocol.SixmlMessage
{
	public Response_TerminalStatus()
	{
		setFunctionGroup("Status");
		setFunction("TerminalStatus");
	}

	/**
	 * Only DisplayContent and CardData are deep-copied through their own copy constructors. The
	 * remaining String, Long, Boolean and TimeDate references are assigned as they are.
	 */
	public Response_TerminalStatus(Response_TerminalStatus src)
	{
		super(src);
		m_FunctionGroup = src.m_FunctionGroup;
		m_Function = src.m_Function;
		m_SequenceNumber = src.m_SequenceNumber;
		m_ResultCode = src.m_ResultCode;
		m_TimeStamp = src.m_TimeStamp;
		m_DisplayContent = (src.m_DisplayContent != null ? new DisplayContent(src.m_DisplayContent) : null);
		m_CardReaderStatus = src.m_CardReaderStatus;
		m_TransactionStatus = src.m_TransactionStatus;
		m_ConnectionStatus = src.m_ConnectionStatus;
		m_ManagementStatus = src.m_ManagementStatus;
		m_SleepModeStatus = src.m_SleepModeStatus;
		m_ReceiptInformation = src.m_ReceiptInformation;
		m_CardData = (src.m_CardData != null ? new CardData(src.m_CardData) : null);
		m_SwUpdateAvailable = src.m_SwUpdateAvailable;
		m_OwnRisk2ActivationStatus = src.m_OwnRisk2ActivationStatus;
		m_TerminalId = src.m_TerminalId;
	}

	/**
	 * Absent attributes and children leave their fields null, including FunctionGroup and
	 * Function, which the no-argument constructor would preset.
	 */
	public Response_TerminalStatus(XmlNode node)
	{
		if (xmlHasAttribute(node, "FunctionGroup")) { m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup"); }
		if (xmlHasAttribute(node, "Function")) { m_Function = xmlGetAttribute(node, "Function"); }
		// Empty SequenceNumber or ResultCode text becomes 0, not null. Non-numeric text makes
		// Long.parseLong throw NumberFormatException.
		if (xmlHasAttribute(node, "SequenceNumber")) { m_SequenceNumber = (!xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0); }
		if (xmlHasAttribute(node, "ResultCode")) { m_ResultCode = (!xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0); }
		// Parsed with the same pattern toXmlNode formats with, so the stamp keeps its shape on a
		// round trip.
		if (xmlHasAttribute(node, "TimeStamp")) { m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp")); }
		if (xmlHasChild(node, "sixml:DisplayContent")) { m_DisplayContent = new DisplayContent(xmlGetChild(node, "sixml:DisplayContent")); }
		// The status children keep their raw text content, and nothing checks it against a set of
		// allowed values.
		if (xmlHasChild(node, "sixml:CardReaderStatus")) { m_CardReaderStatus = xmlGetChild(node, "sixml:CardReaderStatus").getTextContent(); }
		if (xmlHasChild(node, "sixml:TransactionStatus")) { m_TransactionStatus = xmlGetChild(node, "sixml:TransactionStatus").getTextContent(); }
		if (xmlHasChild(node, "sixml:ConnectionStatus")) { m_ConnectionStatus = xmlGetChild(node, "sixml:ConnectionStatus").getTextContent(); }
		if (xmlHasChild(node, "sixml:ManagementStatus")) { m_ManagementStatus = xmlGetChild(node, "sixml:ManagementStatus").getTextContent(); }
		if (xmlHasChild(node, "sixml:SleepModeStatus")) { m_SleepModeStatus = xmlGetChild(node, "sixml:SleepModeStatus").getTextContent(); }
		// Only the exact text "1" gives true; "0", "true", "yes" and empty text all give false. A
		// child reading "true" is therefore written back by toXmlNode as "0".
		if (xmlHasChild(node, "sixml:ReceiptInformation")) { m_ReceiptInformation = (xmlGetChild(node, "sixml:ReceiptInformation").getTextContent().equals("1")); }
		if (xmlHasChild(node, "sixml:CardData")) { m_CardData = new CardData(xmlGetChild(node, "sixml:CardData")); }
		// This uses the same flag rule as ReceiptInformation: anything other than "1" is false.
		if (xmlHasChild(node, "sixml:SwUpdateAvailable")) { m_SwUpdateAvailable = (xmlGetChild(node, "sixml:SwUpdateAvailable").getTextContent().equals("1")); }
		if (xmlHasChild(node, "sixml:OwnRisk2ActivationStatus")) { m_OwnRisk2ActivationStatus = (xmlGetChild(node, "sixml:OwnRisk2ActivationStatus").getTextContent().equals("1")); }
		if (xmlHasChild(node, "sixml:TerminalId")) { m_TerminalId = xmlGetChild(node, "sixml:TerminalId").getTextContent(); }
	}

	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}
	public void setFunctionGroup(String value)
	{
		m_FunctionGroup = value;
	}

	public String getFunction()
	{
		return m_Function;
	}
	public void setFunction(String value)
	{
		m_Function = value;
	}

	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}
	public void setSequenceNumber(Long value)
	{
		m_SequenceNumber = value;
	}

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

	public DisplayContent getDisplayContent()
	{
		return m_DisplayContent;
	}
	public void setDisplayContent(DisplayContent value)
	{
		m_DisplayContent = value;
	}

	public String getCardReaderStatus()
	{
		return m_CardReaderStatus;
	}
	public void setCardReaderStatus(String value)
	{
		m_CardReaderStatus = value;
	}

	public String getTransactionStatus()
	{
		return m_TransactionStatus;
	}
	public void setTransactionStatus(String value)
	{
		m_TransactionStatus = value;
	}

	public String getConnectionStatus()
	{
		return m_ConnectionStatus;
	}
	public void setConnectionStatus(String value)
	{
		m_ConnectionStatus = value;
	}

	public String getManagementStatus()
	{
		return m_ManagementStatus;
	}
	public void setManagementStatus(String value)
	{
		m_ManagementStatus = value;
	}

	public String getSleepModeStatus()
	{
		return m_SleepModeStatus;
	}
	public void setSleepModeStatus(String value)
	{
		m_SleepModeStatus = value;
	}

	public Boolean getReceiptInformation()
	{
		return m_ReceiptInformation;
	}
	public void setReceiptInformation(Boolean value)
	{
		m_ReceiptInformation = value;
	}

	public CardData getCardData()
	{
		return m_CardData;
	}
	public void setCardData(CardData value)
	{
		m_CardData = value;
	}

	public Boolean getSwUpdateAvailable()
	{
		return m_SwUpdateAvailable;
	}
	public void setSwUpdateAvailable(Boolean value)
	{
		m_SwUpdateAvailable = value;
	}

	public Boolean getOwnRisk2ActivationStatus()
	{
		return m_OwnRisk2ActivationStatus;
	}
	public void setOwnRisk2ActivationStatus(Boolean value)
	{
		m_OwnRisk2ActivationStatus = value;
	}

	public String getTerminalId()
	{
		return m_TerminalId;
	}
	public void setTerminalId(String value)
	{
		m_TerminalId = value;
	}


	@Override
	public XmlNode toXmlNode()
	{
		XmlNode result = new XmlNode("sixml:Response");
		// The namespace declaration is always written, so an instance with every field null still
		// serialises to a Response element carrying that one attribute.
		xmlSetAttribute(result, "xmlns:sixml", "http://www.worldline.com/");

		if (m_FunctionGroup != null)
			xmlSetAttribute(result, "FunctionGroup", m_FunctionGroup);

		if (m_Function != null)
			xmlSetAttribute(result, "Function", m_Function);

		if (m_SequenceNumber != null)
			xmlSetAttribute(result, "SequenceNumber", m_SequenceNumber.toString());

		if (m_ResultCode != null)
			xmlSetAttribute(result, "ResultCode", m_ResultCode.toString());

		if (m_TimeStamp != null)
			xmlSetAttribute(result, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));

		// Children are appended in this order whatever order they had in a parsed node, because
		// the XML constructor looks them up by name. A round trip can therefore reorder elements.
		if (m_DisplayContent != null)
			xmlAddChild(result, "sixml:DisplayContent", m_DisplayContent);

		if (m_CardReaderStatus != null)
			xmlAddChild(result, "sixml:CardReaderStatus", m_CardReaderStatus);

		if (m_TransactionStatus != null)
			xmlAddChild(result, "sixml:TransactionStatus", m_TransactionStatus);

		if (m_ConnectionStatus != null)
			xmlAddChild(result, "sixml:ConnectionStatus", m_ConnectionStatus);

		if (m_ManagementStatus != null)
			xmlAddChild(result, "sixml:ManagementStatus", m_ManagementStatus);

		if (m_SleepModeStatus != null)
			xmlAddChild(result, "sixml:SleepModeStatus", m_SleepModeStatus);

		// Flags are written as "1" or "0", matching the parse rule. A false flag still produces an
		// element; only null omits it.
		if (m_ReceiptInformation != null)
			xmlAddChild(result, "sixml:ReceiptInformation", (m_ReceiptInformation ? "1" : "0"));

		if (m_CardData != null)
			xmlAddChild(result, "sixml:CardData", m_CardData);

		if (m_SwUpdateAvailable != null)
			xmlAddChild(result, "sixml:SwUpdateAvailable", (m_SwUpdateAvailable ? "1" : "0"));

		if (m_OwnRisk2ActivationStatus != null)
			xmlAddChild(result, "sixml:OwnRisk2ActivationStatus", (m_OwnRisk2ActivationStatus ? "1" : "0"));

		if (m_TerminalId != null)
			xmlAddChild(result, "sixml:TerminalId", m_TerminalId);

		return result;
	}


	/**
	 * Every message built through this registry hook goes through the XML constructor, so the
	 * no-argument presets never apply to parsed messages.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		public SixmlMessage createMessage(XmlNode node)
		{
			return new Response_TerminalStatus(node);
		}
	}
	/* Internal Variables */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private TimeDate m_TimeStamp = null;
	private DisplayContent m_DisplayContent = null;
	private String m_CardReaderStatus = null;
	private String m_TransactionStatus = null;
	private String m_ConnectionStatus = null;
	private String m_ManagementStatus = null;
	private String m_SleepModeStatus = null;
	/**
	 * Tri-state: null means the element is absent and omitted on output, while false and true map
	 * to "0" and "1".
	 */
	private Boolean m_ReceiptInformation = null;
	private CardData m_CardData = null;
	private Boolean m_SwUpdateAvailable = null;
	private Boolean m_OwnRisk2ActivationStatus = null;
	private String m_TerminalId = null;
}
