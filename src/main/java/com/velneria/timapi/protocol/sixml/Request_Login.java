/*
 * Builds the Admin/Login request and converts it between fields and an XmlNode tree. It carries a
 * POS id, an integrator id, protocol and print option lists, and numeric manufacturer flags.
 * Senders use the no-argument constructor plus setters and call toXmlNode. Received nodes go
 * through the nested Factory into the deserialization constructor. The copy constructor duplicates
 * the two option lists and shares the immutable Strings and Longs.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Login extends SixmlMessage {

// Fields

	private String	m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;

	private String m_PosId = null;
	private String m_IntegratorId = null;
	
	private ProtocolOptionList m_ProtocolOptionList = null;
	private PrintOptionList m_PrintOptionList = null;

	/**
	 * The flags travel as decimal text in a child element, not as an attribute. For example, 5 is
	 * written as the text "5" and parsed back to 5.
	 */
	private Long m_ManufacturerFlags = null;
	
// Factory
	static public class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode xmlMessage) {
			// Delegates to the XmlNode constructor, which fills only the fields present in the
			// received node.
			return new Request_Login(xmlMessage);
		}
	}
	
// Constructor	
	
	public Request_Login() {
		super();
		// These defaults exist only on freshly built messages. Parsed or copied messages take
		// their FunctionGroup and Function from the source.
		setFunctionGroup("Admin");
		setFunction("Login");
	}
	
// Constructor (Cloning)
	
	public Request_Login(Request_Login msg) {
		super(msg);
		m_FunctionGroup = msg.m_FunctionGroup;
		m_Function = msg.m_Function;
		m_SequenceNumber = msg.m_SequenceNumber;
		m_PosId = msg.m_PosId;
		m_IntegratorId = msg.m_IntegratorId; 
		// Only the two option lists are rebuilt through copy constructors. All other fields are
		// immutable values and are copied as references.
		m_ProtocolOptionList = (msg.m_ProtocolOptionList == null) ? null : new ProtocolOptionList(msg.m_ProtocolOptionList); 
		m_PrintOptionList = (msg.m_PrintOptionList == null) ? null : new PrintOptionList(msg.m_PrintOptionList);
		m_ManufacturerFlags = msg.m_ManufacturerFlags; 
	}

// Constructor (Deserialization)
	
	public Request_Login(XmlNode xmlNode) {
		super();
		if (xmlHasAttribute(xmlNode, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");
		if (xmlHasAttribute(xmlNode, "Function"))
			m_Function = xmlGetAttribute(xmlNode, "Function");
		// SequenceNumber="" becomes 0, and "7" becomes 7. A value that is not a number throws
		// NumberFormatException out of the constructor.
		if (xmlHasAttribute(xmlNode, "SequenceNumber"))
			m_SequenceNumber = !xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() 
				? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) 
				: 0;
		// PosId and IntegratorId are taken as the plain text of their child elements.
		if (xmlHasChild(xmlNode, "sixml:PosId"))
			m_PosId = xmlGetChild(xmlNode, "sixml:PosId").getTextContent();
		if (xmlHasChild(xmlNode, "sixml:IntegratorId"))
			m_IntegratorId = xmlGetChild(xmlNode, "sixml:IntegratorId").getTextContent();
		if (xmlHasChild(xmlNode, "sixml:ProtocolOptionList"))
			m_ProtocolOptionList = new ProtocolOptionList(xmlGetChild(xmlNode, "sixml:ProtocolOptionList"));
		if (xmlHasChild(xmlNode, "sixml:PrintOptionList"))
			m_PrintOptionList = new PrintOptionList(xmlGetChild(xmlNode, "sixml:PrintOptionList"));
		// Empty element text gives 0 rather than null, so a flags element that was present but
		// empty is written back as "0". Non-numeric text throws NumberFormatException.
		if (xmlHasChild(xmlNode, "sixml:ManufacturerFlags"))
			m_ManufacturerFlags = !xmlGetChild(xmlNode, "sixml:ManufacturerFlags").getTextContent().isEmpty()
				? Long.parseLong(xmlGetChild(xmlNode, "sixml:ManufacturerFlags").getTextContent())
				: 0;
	}

// FunctionGroup
	
	@Override
	public String getFunctionGroup() {
		return m_FunctionGroup;
	}
	
	public void setFunctionGroup(String value) {
		m_FunctionGroup = value;
	}		

// Function
	
	@Override
	public String getFunction() {
		return m_Function;
	}	
	
	public void setFunction(String value) {
		m_Function = value;
	}
	
// SequenceNumber
	
	@Override
	public Long getSequenceNumber() {
		return m_SequenceNumber;
	}	
	
	public void setSequenceNumber(Long value) {
		m_SequenceNumber = value;
	}
	
// PosId
	
	public String getPosId() {
		return m_PosId;
	}	
	
	public void setPosId(String value) {
		// Stored as given, with no check on format or length.
		m_PosId = value;
	}
	
// IntegratorId
	
	public String getIntegratorId() {
		return m_IntegratorId;
	}	
	
	public void setIntegratorId(String value) {
		m_IntegratorId = value;
	}
	
// ProtocolOptionList
	
	public ProtocolOptionList getProtocolOptionList() {
		return m_ProtocolOptionList;
	}	

	public void setProtocolOptionList(ProtocolOptionList value) {
		m_ProtocolOptionList = value;
	}
	
// PrintOptionList
	
	public PrintOptionList getPrintOptionList() {
		return m_PrintOptionList;
	}	
	
	public void setPrintOptionList(PrintOptionList value) {
		m_PrintOptionList = value;
	}
	
// ManufacturerFlags
	
	public Long getManufacturerFlags() {
		return m_ManufacturerFlags;
	}	
	
	public void setManufacturerFlags(Long value) {
		m_ManufacturerFlags = value;
	}
		
	
// Serialization
	
	@Override
	public XmlNode toXmlNode() {
		// Attributes are written before the children, and each part appears only when its field is
		// non-null.
		XmlNode xmlNode = new XmlNode("sixml:Request");
		xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup != null)
			xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(xmlNode, "Function", m_Function);
		if (m_SequenceNumber != null)
			xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());
		if (m_PosId != null)
			xmlAddChild(xmlNode, "sixml:PosId", m_PosId);			
		if (m_IntegratorId != null)
			xmlAddChild(xmlNode, "sixml:IntegratorId", m_IntegratorId);			
		if (m_ProtocolOptionList != null)
			xmlAddChild(xmlNode, "sixml:ProtocolOptionList", m_ProtocolOptionList);			
		if (m_PrintOptionList != null)
			xmlAddChild(xmlNode, "sixml:PrintOptionList", m_PrintOptionList);			
		// The Long is turned into decimal text with toString, matching what the deserialization
		// constructor parses with Long.parseLong.
		if (m_ManufacturerFlags != null)
			xmlAddChild(xmlNode, "sixml:ManufacturerFlags", m_ManufacturerFlags.toString());			
		return xmlNode;
	}		
}
