/*
 * Models a remote device maintenance request that has the three header attributes and one optional
 * MaintenanceType child. It can be created empty with its function group and function preset,
 * copied, or parsed from an XML element. toXmlNode rebuilds a "sixml:Request" element from
 * whichever fields are non-null. The nested Factory builds an instance from a node for a factory
 * lookup.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_DeviceMaintenance extends SixmlMessage
{
	/* 
	 * Elementen:
	 */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;

	/**
	 * Holds the text of the MaintenanceType child as given; the code does not check its value, so
	 * an empty string is kept and written back.
	 */
	private String m_MaintenanceType = null;

	/* 
	 * Metoden:
	 */
	public Request_DeviceMaintenance()
	{
		// The copy and XML constructors do not set these values themselves; they take them only
		// from their source.
		setFunctionGroup("Remote");
		setFunction("DeviceMaintenance");
	}

	public Request_DeviceMaintenance(Request_DeviceMaintenance other)
	{
		super(other);

		this.m_FunctionGroup = other.m_FunctionGroup == null ? null : other.m_FunctionGroup;
		this.m_Function = other.m_Function == null ? null : other.m_Function;
		// All four fields are immutable types, so copying the references is enough to keep the two
		// instances independent.
		this.m_SequenceNumber = other.m_SequenceNumber == null ? null : other.m_SequenceNumber;

		this.m_MaintenanceType = other.m_MaintenanceType == null ? null : other.m_MaintenanceType;
	}

	/**
	 * Fields whose attribute or child is absent stay null, and toXmlNode then omits them.
	 */
	public Request_DeviceMaintenance(XmlNode node)
	{
		if (xmlHasAttribute(node,"FunctionGroup"))
		{
			this.m_FunctionGroup = xmlGetAttribute(node,"FunctionGroup");
		}
		if (xmlHasAttribute(node,"Function"))
		{
			this.m_Function = xmlGetAttribute(node,"Function");
		}
		if (xmlHasAttribute(node,"SequenceNumber"))
		{
			// An empty attribute becomes 0 and a value such as "7" becomes 7; non-numeric text
			// makes Long.parseLong throw NumberFormatException.
			this.m_SequenceNumber = !xmlGetAttribute(node,"SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node,"SequenceNumber")) : 0L;
		}
		if (xmlHasChild(node,"sixml:MaintenanceType"))
		{
			this.m_MaintenanceType = xmlGetChild(node,"sixml:MaintenanceType").getTextContent();
		}
	}

	public String getFunctionGroup(){
		return m_FunctionGroup; }
	public void setFunctionGroup(String value){
		this.m_FunctionGroup = value; }
	public String getFunction(){
		return m_Function; }
	public void setFunction(String value){
		this.m_Function = value; }
	public Long getSequenceNumber(){
		return m_SequenceNumber; }
	public void setSequenceNumber(Long value){
		this.m_SequenceNumber = value; }

	public String getMaintenanceType()
	{
		return m_MaintenanceType;
	}
	public void setMaintenanceType(String value)
	{
		this.m_MaintenanceType = value;
	}

	/**
	 * Attributes come first, then the single child when it is set, so an instance with a null
	 * MaintenanceType gives an element with attributes only.
	 */
	public XmlNode toXmlNode()
	{
		XmlNode node = new XmlNode("sixml:Request");
		xmlSetAttribute(node,"xmlns:sixml","http://www.worldline.com/");
		if (this.m_FunctionGroup != null)
		{
			xmlSetAttribute(node,"FunctionGroup",this.m_FunctionGroup);
		}
		if (this.m_Function != null)
		{
			xmlSetAttribute(node,"Function",this.m_Function);
		}
		if (this.m_SequenceNumber != null)
		{
			xmlSetAttribute(node,"SequenceNumber",this.m_SequenceNumber.toString());
		}

		if (this.m_MaintenanceType != null)
		{
			xmlAddChild(node,"sixml:MaintenanceType",this.m_MaintenanceType);
		}
		return node;
	}
  
	/*********************************************************************************************
	 * Klasse: Factory
	 * <p>
	 * Zweck: F&uuml;r das erzeugen des korrekten Elements
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		/* 
		 * Metoden:
		 */
		public Factory()
		{
		}
    
		public SixmlMessage createMessage(XmlNode node)
		{
			// Uses the XmlNode constructor, so the presets of the no-argument constructor do not
			// apply.
			return new Request_DeviceMaintenance(node);
		}
	}
}
