/*
 * Models a notification that carries only a function group and a function name, and converts it to
 * and from an XML element named sixml:Notification. The no-argument constructor fills in Status
 * and KeepAlive. The node constructor reads whichever of the two attributes are present, and
 * toXmlNode writes them back as attributes next to the sixml namespace declaration. The nested
 * Factory lets generic message code build this type from a parsed node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_KeepAlive extends SixmlMessage {
	
	private String m_FunctionGroup = null;
	private String m_Function = null;
	
	
	public Notification_KeepAlive() {
		super();
		
		setFunctionGroup("Status");
		setFunction("KeepAlive");
	}
	
	public Notification_KeepAlive(Notification_KeepAlive notification) {
		super(notification);
		
		this.m_FunctionGroup = notification.m_FunctionGroup;
		this.m_Function = notification.m_Function;
	}
	
	/**
	 * Fields stay null for any attribute missing from the node, because the Status and KeepAlive
	 * defaults are not applied on this path; a null field is then left out by toXmlNode.
	 */
	public Notification_KeepAlive(XmlNode node) {
		
		if(xmlHasAttribute(node, "FunctionGroup"))
			this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		if(xmlHasAttribute(node, "Function"))
			this.m_Function = xmlGetAttribute(node, "Function");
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
	
	
	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:Notification");
		
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		
		if(m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		if(m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		
		return node;
	}
	
	
	public static class Factory implements SixmlMessageFactories.Factory {
		public SixmlMessage createMessage(XmlNode node) {
			return new Notification_KeepAlive(node);
		}
	}
}
