/*
 * Represents a rollback request. It can be built in code, copied, or read from a parsed XML node,
 * and it is written back as a "sixml:Request" element. Function group, function, sequence number
 * and the optional Repeat count are attributes. The optional accessibility options are the only
 * child element. Each null field is omitted when writing. The nested Factory adapts the XML
 * constructor to the SixmlMessageFactories.Factory interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Rollback extends SixmlMessage
{
	private String					m_FunctionGroup			=null;
	private String					m_Function				=null;
	private Long					m_SequenceNumber		=null;
	private AccessibilityOptionList	m_AccessibilityOptionList = null;	// optional
	/**
	 * Repeat is carried as an attribute of the request element, not as a child, both when read and
	 * when written.
	 */
	private Long					m_Repeat				=null;		// Optional
	
	/**
	 * Presets FunctionGroup "FinTransaction" and Function "Rollback". SequenceNumber, the option
	 * list and Repeat stay null until set.
	 */
	public Request_Rollback()
	{
		this.setFunctionGroup("FinTransaction");
		this.setFunction("Rollback");
	}

	/**
	 * Scalars are shared with the source, which is fine because String and Long are immutable. A
	 * non-null AccessibilityOptionList is rebuilt through its copy constructor instead of sharing
	 * the reference.
	 */
	public Request_Rollback(Request_Rollback other) 
	{
		super(other);
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_AccessibilityOptionList = (other.m_AccessibilityOptionList != null ? new AccessibilityOptionList(other.m_AccessibilityOptionList) : null);
		m_Repeat=other.m_Repeat;
	}

	
	// ------------------ Interface code ----------------------------

	public Request_Rollback(final XmlNode node)
	{
		// The node path skips the preset defaults, so a missing FunctionGroup or Function
		// attribute leaves that field null.
		if (xmlHasAttribute(node, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		if (xmlHasAttribute(node, "Function"))
			m_Function = xmlGetAttribute(node, "Function");
		// An empty SequenceNumber attribute becomes 0 and an absent one stays null. Non-numeric
		// text throws NumberFormatException from Long.parseLong.
		if (xmlHasAttribute(node, "SequenceNumber"))
			m_SequenceNumber = (xmlGetAttribute(node, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "SequenceNumber")));
		if (xmlHasChild(node, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
		// Repeat follows the same rule: Repeat="" gives 0, Repeat="2" gives 2, and no attribute
		// leaves null.
		if (xmlHasAttribute(node, "Repeat"))
			m_Repeat = (xmlGetAttribute(node, "Repeat").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "Repeat")));
	}
	
	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}

	public void setFunctionGroup(String functionGroup)
	{
		m_FunctionGroup = functionGroup;
	}

	public String getFunction()
	{
		return m_Function;
	}

	public void setFunction(String function)
	{
		m_Function = function;
	}

	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}

	public void setSequenceNumber(Long SequenceNumber)
	{
		m_SequenceNumber = SequenceNumber;
	}

	public AccessibilityOptionList getAccessibilityOptionList() {
		return m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(AccessibilityOptionList accessibilityoptionlist) {
		this.m_AccessibilityOptionList = accessibilityoptionlist;
	}

	public Long getRepeat() {
		return m_Repeat;
	}

	public void setRepeat(Long mRepeat) {
		m_Repeat = mRepeat;
	}

	@Override
	public XmlNode toXmlNode()
	{
		final XmlNode node = new XmlNode("sixml:Request");
		
		// The namespace declaration is always present so the sixml prefix is bound even with every
		// field null.
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		
		if (m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		if (m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		if (m_SequenceNumber != null)
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());

		if (m_AccessibilityOptionList != null)
			xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
		
		// Written as an attribute, matching how the XML constructor reads Repeat.
		if (m_Repeat != null)
			xmlSetAttribute(node, "Repeat", m_Repeat.toString());

		return node;
	}

	/**
	 * Creates a rollback request from a node through the XML constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(final XmlNode node) { return new Request_Rollback(node); }
	}
}
