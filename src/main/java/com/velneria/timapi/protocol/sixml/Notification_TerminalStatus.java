/*
 * Models a Status/TerminalStatus notification, a snapshot of terminal state sent as an XML
 * sixml:Notification element. Function group and function are attributes; every other value is an
 * optional child element. Each value is held as a string, a Boolean, or a nested object
 * (DisplayContent, CardData, FinalAmount) that parses and writes its own subtree. The node
 * constructor and toXmlNode use the same element names, and each null field means the element is
 * absent. Booleans travel as the text 1 or 0.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_TerminalStatus extends SixmlMessage {
	
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private DisplayContent m_DisplayContent = null;
	private String m_CardReaderStatus = null;
	private String m_TransactionStatus = null;
	private String m_ConnectionStatus = null;
	private String m_ManagementStatus = null;
	private String m_SleepModeStatus = null;
	/**
	 * Boxed Booleans keep three states: null for an absent element, otherwise true or false; the
	 * same holds for m_SwUpdateAvailable and m_OwnRisk2ActivationStatus.
	 */
	private Boolean m_ReceiptInformation = null;
	private CardData m_CardData = null;
	private Boolean m_SwUpdateAvailable = null;
	private Boolean m_OwnRisk2ActivationStatus = null;
	private String m_TerminalId = null;
	private FinalAmount m_FinalAmount = null;
	
	
	/**
	 * Sets the group and function that identify this notification kind; every other field starts
	 * null, so a fresh instance serialises to just the two attributes and the namespace
	 * declaration.
	 */
	public Notification_TerminalStatus() {
		super();
		
		setFunctionGroup("Status");
		setFunction("TerminalStatus");
	}
	
	/**
	 * Strings and Booleans are copied by reference, which is enough since both are immutable.
	 * DisplayContent, CardData and FinalAmount are rebuilt through their copy constructors, so
	 * this notification does not hold the same nested objects as the source.
	 */
	public Notification_TerminalStatus(Notification_TerminalStatus notification) {
		super(notification);
		
		this.m_FunctionGroup = notification.m_FunctionGroup;
		this.m_Function = notification.m_Function;
		this.m_DisplayContent = (notification.m_DisplayContent != null ? new DisplayContent(notification.m_DisplayContent) : null);
		this.m_CardReaderStatus = notification.m_CardReaderStatus;
		this.m_TransactionStatus = notification.m_TransactionStatus;
		this.m_ConnectionStatus = notification.m_ConnectionStatus;
		this.m_ManagementStatus = notification.m_ManagementStatus;
		this.m_SleepModeStatus = notification.m_SleepModeStatus;
		this.m_ReceiptInformation = notification.m_ReceiptInformation;
		this.m_CardData = (notification.m_CardData != null ? new CardData(notification.m_CardData) : null);
		this.m_SwUpdateAvailable = notification.m_SwUpdateAvailable;
		this.m_OwnRisk2ActivationStatus = notification.m_OwnRisk2ActivationStatus;
		this.m_TerminalId = notification.m_TerminalId;
		this.m_FinalAmount = (notification.m_FinalAmount != null ? new FinalAmount(notification.m_FinalAmount) : null);
	}
	
	/**
	 * Each field is set only when its attribute or child exists, so a missing element leaves null;
	 * unlike the no-argument constructor, no Status or TerminalStatus default is filled in.
	 */
	public Notification_TerminalStatus(XmlNode node) {
		
		if(xmlHasAttribute(node, "FunctionGroup"))
			this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		if(xmlHasAttribute(node, "Function"))
			this.m_Function = xmlGetAttribute(node, "Function");
		if(xmlHasChild(node, "sixml:DisplayContent"))
			this.m_DisplayContent = new DisplayContent(xmlGetChild(node, "sixml:DisplayContent"));
		if(xmlHasChild(node, "sixml:CardReaderStatus"))
			this.m_CardReaderStatus = xmlGetChild(node, "sixml:CardReaderStatus").getTextContent();
		if(xmlHasChild(node, "sixml:TransactionStatus"))
			this.m_TransactionStatus = xmlGetChild(node, "sixml:TransactionStatus").getTextContent();
		if(xmlHasChild(node, "sixml:ConnectionStatus"))
			this.m_ConnectionStatus = xmlGetChild(node, "sixml:ConnectionStatus").getTextContent();
		if(xmlHasChild(node, "sixml:ManagementStatus"))
			this.m_ManagementStatus = xmlGetChild(node, "sixml:ManagementStatus").getTextContent();
		if(xmlHasChild(node, "sixml:SleepModeStatus"))
			this.m_SleepModeStatus = xmlGetChild(node, "sixml:SleepModeStatus").getTextContent();
		// Only the exact text 1 gives true; 0, an empty element, or any other text such as true
		// gives false. Example: an element whose text is 1 sets true, and one whose text is 0 sets
		// false.
		if(xmlHasChild(node, "sixml:ReceiptInformation"))
			this.m_ReceiptInformation = xmlGetChild(node, "sixml:ReceiptInformation").getTextContent().equals("1");
		// CardData parses its own subtree from the child node; none of its contents are read here.
		if(xmlHasChild(node, "sixml:CardData"))
			this.m_CardData = new CardData(xmlGetChild(node, "sixml:CardData"));
		if(xmlHasChild(node, "sixml:SwUpdateAvailable"))
			this.m_SwUpdateAvailable = xmlGetChild(node, "sixml:SwUpdateAvailable").getTextContent().equals("1");
		if(xmlHasChild(node, "sixml:OwnRisk2ActivationStatus"))
			this.m_OwnRisk2ActivationStatus = xmlGetChild(node, "sixml:OwnRisk2ActivationStatus").getTextContent().equals("1");
		if(xmlHasChild(node, "sixml:TerminalId"))
			this.m_TerminalId = xmlGetChild(node, "sixml:TerminalId").getTextContent();
		if(xmlHasChild(node, "sixml:FinalAmount"))
			this.m_FinalAmount = new FinalAmount(xmlGetChild(node, "sixml:FinalAmount"));
	}
	
	
	@Override
	public String getFunctionGroup() {
		return m_FunctionGroup;
	}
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
	
	
	/**
	 * Returns the stored instance, so changes made through it alter this notification and what
	 * toXmlNode later writes.
	 */
	public DisplayContent getDisplayContent() {
		return m_DisplayContent;
	}
	public void setDisplayContent(DisplayContent value) {
		m_DisplayContent = value;
	}
	
	
	public String getCardReaderStatus() {
		return m_CardReaderStatus;
	}
	public void setCardReaderStatus(String value) {
		m_CardReaderStatus = value;
	}
	
	
	public String getTransactionStatus() {
		return m_TransactionStatus;
	}
	public void setTransactionStatus(String value) {
		m_TransactionStatus = value;
	}
	
	
	public String getConnectionStatus() {
		return m_ConnectionStatus;
	}
	public void setConnectionStatus(String value) {
		m_ConnectionStatus = value;
	}
	
	
	public String getManagementStatus() {
		return m_ManagementStatus;
	}
	public void setManagementStatus(String value) {
		m_ManagementStatus = value;
	}
	
	
	public String getSleepModeStatus() {
		return m_SleepModeStatus;
	}
	public void setSleepModeStatus(String value) {
		m_SleepModeStatus = value;
	}
	
	
	/**
	 * Returns null when the notification had no ReceiptInformation element, so callers must not
	 * unbox it to a boolean without a null check.
	 */
	public Boolean getReceiptInformation() {
		return m_ReceiptInformation;
	}
	public void setReceiptInformation(Boolean value) {
		m_ReceiptInformation = value;
	}
	
	
	public CardData getCardData() {
		return m_CardData;
	}
	public void setCardData(CardData value) {
		m_CardData = value;
	}
	
	
	public Boolean getSwUpdateAvailable() {
		return m_SwUpdateAvailable;
	}
	public void setSwUpdateAvailable(Boolean value) {
		m_SwUpdateAvailable = value;
	}
	
	
	public Boolean getOwnRisk2ActivationStatus() {
		return m_OwnRisk2ActivationStatus;
	}
	public void setOwnRisk2ActivationStatus(Boolean value) {
		m_OwnRisk2ActivationStatus = value;
	}
	
	
	public String getTerminalId() {
		return m_TerminalId;
	}
	public void setTerminalId(String value) {
		m_TerminalId = value;
	}
	
	
	public FinalAmount getFinalAmount() {
		return m_FinalAmount;
	}
	public void setFinalAmount(FinalAmount value) {
		m_FinalAmount = value;
	}
	
	
	/**
	 * Writes the attributes first, then the children in a fixed order matching the field order. A
	 * null field produces no element, and a Boolean is written as 1 or 0, so a value parsed from 1
	 * is written back as 1.
	 */
	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:Notification");
		
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		
		if(m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		if(m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		if(m_DisplayContent != null)
			xmlAddChild(node, "sixml:DisplayContent", m_DisplayContent);
		if(m_CardReaderStatus != null)
			xmlAddChild(node, "sixml:CardReaderStatus", m_CardReaderStatus);
		if(m_TransactionStatus != null)
			xmlAddChild(node, "sixml:TransactionStatus", m_TransactionStatus);
		if(m_ConnectionStatus != null)
			xmlAddChild(node, "sixml:ConnectionStatus", m_ConnectionStatus);
		if(m_ManagementStatus != null)
			xmlAddChild(node, "sixml:ManagementStatus", m_ManagementStatus);
		if(m_SleepModeStatus != null)
			xmlAddChild(node, "sixml:SleepModeStatus", m_SleepModeStatus);
		if(m_ReceiptInformation != null)
			xmlAddChild(node, "sixml:ReceiptInformation", (m_ReceiptInformation ? "1" : "0"));
		if(m_CardData != null)
			xmlAddChild(node, "sixml:CardData", m_CardData);
		if(m_SwUpdateAvailable != null)
			xmlAddChild(node, "sixml:SwUpdateAvailable", (m_SwUpdateAvailable ? "1" : "0"));
		if(m_OwnRisk2ActivationStatus != null)
			xmlAddChild(node, "sixml:OwnRisk2ActivationStatus", (m_OwnRisk2ActivationStatus ? "1" : "0"));
		if(m_TerminalId != null)
			xmlAddChild(node, "sixml:TerminalId", m_TerminalId);
		if(m_FinalAmount != null)
			xmlAddChild(node, "sixml:FinalAmount", m_FinalAmount);
		
		return node;
	}
	
	
	/**
	 * Returns a new notification for each node passed in, built by the parsing constructor, so
	 * factory-created messages get no function defaults beyond what the node holds.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		public SixmlMessage createMessage(XmlNode node) {
			return new Notification_TerminalStatus(node);
		}
	}
}
