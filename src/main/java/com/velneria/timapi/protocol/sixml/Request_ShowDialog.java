/*
 * Represents a request to show a dialog. It can be built in code, copied, or read from a parsed
 * XML node, and it is written back as a "sixml:Request" element. Function group, function and
 * sequence number are attributes. The resource parameters, resource data and brand bar are nested
 * child elements. The dynamic placeholder and QR code are plain text children. Each null field is
 * skipped on output. The nested Factory adapts the XML constructor to the
 * SixmlMessageFactories.Factory interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_ShowDialog extends SixmlMessage
{
	private String					m_FunctionGroup			= null;
	private String					m_Function				= null;
	private Long					m_SequenceNumber		= null;
	/**
	 * All five optional items map to child elements of the same names. DynamicPlaceholder and
	 * QrCode hold raw text, and the other three are structured types.
	 */
	private ResourceParameterList	m_ResourceParameterList	= null;		// optional
	private String					m_DynamicPlaceholder	= null;		// optional
	private String					m_QrCode				= null;		// optional
	private ResourceData			m_ResourceData			= null;		// optional
	private BrandBar				m_BrandBar				= null;		// optional


	/**
	 * Presets FunctionGroup "Dialog" and Function "ShowDialog". The sequence number and all
	 * optional parts stay null until set.
	 */
	public Request_ShowDialog()
	{
		this.setFunctionGroup("Dialog");
		this.setFunction("ShowDialog");
	}

	/**
	 * DynamicPlaceholder, QrCode and the scalars are shared references to immutable values.
	 * ResourceParameterList, ResourceData and BrandBar are rebuilt through their copy constructors
	 * when non-null, so the copy owns separate instances.
	 */
	public Request_ShowDialog(Request_ShowDialog other)
	{
		super(other);
		
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResourceParameterList=(other.m_ResourceParameterList != null ? new ResourceParameterList(other.m_ResourceParameterList) : null);
		m_DynamicPlaceholder=other.m_DynamicPlaceholder;
		m_QrCode=other.m_QrCode;
		m_ResourceData=(other.m_ResourceData != null ? new ResourceData(other.m_ResourceData) : null);
		m_BrandBar=(other.m_BrandBar != null ? new BrandBar(other.m_BrandBar) : null);
	}
	
	// ------------------ Interface code ----------------------------

	public Request_ShowDialog(final XmlNode node)
	{
		// The no-argument constructor is not involved here. A node lacking FunctionGroup or
		// Function leaves that field null instead of the preset value.
		if (xmlHasAttribute(node, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		
		if (xmlHasAttribute(node, "Function"))
			m_Function = xmlGetAttribute(node, "Function");
		
		// Empty text yields 0L and a missing attribute keeps null. For example, SequenceNumber=""
		// gives 0 and "5" gives 5. Non-numeric text throws NumberFormatException from
		// Long.parseLong.
		if (xmlHasAttribute(node, "SequenceNumber"))
			m_SequenceNumber = (xmlGetAttribute(node, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "SequenceNumber")));
		
		// Each structured child is parsed by its own type's XML constructor. The names match the
		// ones toXmlNode writes, so its output reads back into the same fields.
		if (xmlHasChild(node, "sixml:ResourceParameterList"))
			m_ResourceParameterList = new ResourceParameterList(xmlGetChild(node, "sixml:ResourceParameterList"));
		
		// Both text children are kept exactly as their text content, with no conversion of empty
		// text to null.
		if (xmlHasChild(node, "sixml:DynamicPlaceholder"))
			m_DynamicPlaceholder = xmlGetChild(node, "sixml:DynamicPlaceholder").getTextContent();
		
		if (xmlHasChild(node, "sixml:QrCode"))
			m_QrCode = xmlGetChild(node, "sixml:QrCode").getTextContent();
		
		if (xmlHasChild(node, "sixml:ResourceData"))
			m_ResourceData = new ResourceData(xmlGetChild(node, "sixml:ResourceData"));
		
		if (xmlHasChild(node, "sixml:BrandBar"))
			m_BrandBar = new BrandBar(xmlGetChild(node, "sixml:BrandBar"));
	}
	
	public String getFunctionGroup()
	{
		return m_FunctionGroup;
	}

	public void setFunctionGroup(String FunctionGroup)
	{
		m_FunctionGroup = FunctionGroup;
	}

	public String getFunction()
	{
		return m_Function;
	}

	public void setFunction(String Function)
	{
		m_Function = Function;
	}

	public Long getSequenceNumber()
	{
		return m_SequenceNumber;
	}

	public void setSequenceNumber(Long SequenceNumber)
	{
		m_SequenceNumber = SequenceNumber;
	}
	
	public ResourceParameterList getResourceParameterList() {
		return m_ResourceParameterList;
	}

	public void setResourceParameterList(ResourceParameterList resourceparameterlist) {
		this.m_ResourceParameterList = resourceparameterlist;
	}

	public String getDynamicPlaceholder() {
		return m_DynamicPlaceholder;
	}

	/**
	 * Setters keep the passed reference as is. Structured parts set this way stay shared with the
	 * caller, unlike those made by the copy constructor.
	 */
	public void setDynamicPlaceholder(String mdynamicplaceholder) {
		this.m_DynamicPlaceholder = mdynamicplaceholder;
	}
	
	public String getQrCode() {
		return m_QrCode;
	}

	public void setQrCode(String mqrcode) {
		this.m_QrCode = mqrcode;
	}

	public ResourceData getResourceData() {
		return m_ResourceData;
	}

	public void setResourceData(ResourceData resourcedata) {
		this.m_ResourceData = resourcedata;
	}

	public BrandBar getBrandBar() {
		return m_BrandBar;
	}

	public void setBrandBar(BrandBar brandbar) {
		this.m_BrandBar = brandbar;
	}

	@Override
	public XmlNode toXmlNode()
	{
		final XmlNode node = new XmlNode("sixml:Request");
		
		// The namespace declaration is written unconditionally so the sixml prefix is bound even
		// for an otherwise empty request.
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		
		if (m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		
		if (m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		
		if (m_SequenceNumber != null)
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		
		// Children are appended in the order ResourceParameterList, DynamicPlaceholder, QrCode,
		// ResourceData, BrandBar. Moving these blocks changes the element order in the output.
		if (m_ResourceParameterList != null)
			xmlAddChild(node, "sixml:ResourceParameterList", m_ResourceParameterList);
		
		if (m_DynamicPlaceholder != null)
			xmlAddChild(node, "sixml:DynamicPlaceholder", m_DynamicPlaceholder);
		
		if(m_QrCode != null)
			xmlAddChild(node, "sixml:QrCode", m_QrCode);
		
		if (m_ResourceData != null)
			xmlAddChild(node, "sixml:ResourceData", m_ResourceData);
		
		if (m_BrandBar != null)
			xmlAddChild(node, "sixml:BrandBar", m_BrandBar);

		return node;
	}

	/**
	 * Creates a show-dialog request from a node through the XML constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override
		public SixmlMessage createMessage(final XmlNode node)
		{
			return new Request_ShowDialog(node);
		}
	}
}
