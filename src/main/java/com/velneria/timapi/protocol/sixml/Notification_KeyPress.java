/*
 * Models a Status/KeyPress notification with an optional reason text, and maps it to and from an
 * XML sixml:Notification element. Function group and function travel as attributes, and the reason
 * travels as a sixml:Reason child element whose text is taken as is. The default constructor sets
 * the group and function; the node constructor sets only what the node contains; toXmlNode omits
 * any null value.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_KeyPress extends SixmlMessage {
	
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private String m_Reason = null;
	
	
	public Notification_KeyPress() {
		super();
		
		setFunctionGroup("Status");
		setFunction("KeyPress");
	}
	
	public Notification_KeyPress(Notification_KeyPress notification) {
		super(notification);
		
		this.m_FunctionGroup = notification.m_FunctionGroup;
		this.m_Function = notification.m_Function;
		this.m_Reason = notification.m_Reason;
	}
	
	/**
	 * Any field left null here is also left out by toXmlNode, so an absent attribute or child
	 * stays absent when the message is written again. A Reason element with no text yields an
	 * empty string, not null, and is therefore written back as an empty element.
	 */
	public Notification_KeyPress(XmlNode node) {
		
		if(xmlHasAttribute(node, "FunctionGroup"))
			this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		if(xmlHasAttribute(node, "Function"))
			this.m_Function = xmlGetAttribute(node, "Function");
		if(xmlHasChild(node, "sixml:Reason"))
			this.m_Reason = xmlGetChild(node, "sixml:Reason").getTextContent();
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
	
	
	public String getReason() {
		return m_Reason;
	}
	public void setReason(String value) {
		m_Reason = value;
	}
	
	
	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:Notification");
		
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		
		if(m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		if(m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		if(m_Reason != null)
			xmlAddChild(node, "sixml:Reason", m_Reason);
		
		return node;
	}
	
	
	public static class Factory implements SixmlMessageFactories.Factory {
		public SixmlMessage createMessage(XmlNode node) {
			return new Notification_KeyPress(node);
		}
	}
}
