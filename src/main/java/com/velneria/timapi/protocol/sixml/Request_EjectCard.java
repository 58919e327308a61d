/*
 * Models an eject-card admin request, which carries only the three header attributes and no child
 * elements. A new instance presets the function group and function. The XmlNode constructor reads
 * whichever attributes exist, and toXmlNode writes back those that are not null. The nested
 * Factory creates an instance from a received node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_EjectCard extends SixmlMessage
{
	/* 
	 * Elementen:
	 */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;

	/* 
	 * Metoden:
	 */
	public Request_EjectCard()
	{
		// Only the no-argument constructor presets these; the other constructors copy or parse
		// them.
		setFunctionGroup("Admin");
		setFunction("EjectCard");
	}

	public Request_EjectCard(Request_EjectCard other)
	{
		super(other);

		this.m_FunctionGroup = other.m_FunctionGroup == null ? null : other.m_FunctionGroup;
		this.m_Function = other.m_Function == null ? null : other.m_Function;
		// All three fields are immutable, so reference copies keep this instance independent of
		// other.
		this.m_SequenceNumber = other.m_SequenceNumber == null ? null : other.m_SequenceNumber;
	}

	/**
	 * An attribute that is missing leaves its field null and is therefore not written by
	 * toXmlNode.
	 */
	public Request_EjectCard(XmlNode node)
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
			// Empty text gives 0 instead of null; text such as "3" parses to 3, and non-numeric
			// text throws NumberFormatException.
			this.m_SequenceNumber = !xmlGetAttribute(node,"SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node,"SequenceNumber")) : 0L;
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

	/**
	 * The result has only the namespace declaration and the non-null header attributes and no
	 * children; for example, a fresh instance with no sequence number set yields FunctionGroup and
	 * Function only.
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
			// Parses the node directly, so the instance has no preset values.
			return new Request_EjectCard(node);
		}
	}
}
