/*
 * Models a status feature request made up only of the three header attributes. The no-argument
 * constructor fills in the function group and function. The copy constructor duplicates another
 * request, and the XmlNode constructor reads attributes from a received element. toXmlNode emits a
 * "sixml:Request" element holding the non-null attributes. The nested Factory turns an incoming
 * node into an instance.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_FeatureRequest extends SixmlMessage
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
	public Request_FeatureRequest()
	{
		// These presets exist only on instances made with this constructor, not on parsed or
		// copied ones.
		setFunctionGroup("Status");
		setFunction("FeatureRequest");
	}
  
	public Request_FeatureRequest(Request_FeatureRequest other)
	{
		super(other);
	  
		this.m_FunctionGroup = other.m_FunctionGroup == null ? null : other.m_FunctionGroup;
		this.m_Function = other.m_Function == null ? null : other.m_Function;
		// String and Long are immutable, so sharing references gives an independent copy.
		this.m_SequenceNumber = other.m_SequenceNumber == null ? null : other.m_SequenceNumber;
	}
  
	/**
	 * Each field is set only when its attribute exists; otherwise it stays null and is later left
	 * out of the output.
	 */
	public Request_FeatureRequest(XmlNode node)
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
			// An empty attribute yields 0, "15" yields 15, and non-numeric text makes
			// Long.parseLong throw NumberFormatException.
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
	 * Null fields are skipped, so a parsed node with no SequenceNumber produces an element without
	 * one.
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
	public static class Factory implements SixmlMessageFactories.Factory
	{
		/* 
		 * Metoden:
		 */
		public Factory()
		{
		}
    
		public SixmlMessage createMessage(XmlNode node)
		{
			// Delegates to the XmlNode constructor, so the fields mirror the node's attributes.
			return new Request_FeatureRequest(node);
		}
	}
}
