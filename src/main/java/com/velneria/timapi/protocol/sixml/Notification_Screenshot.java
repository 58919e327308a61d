/*
 * Models a Remote/Screenshot notification that may carry a ScreenshotInformation element, and
 * converts it to and from an XML sixml:Notification element. Function group and function are
 * attributes; the screenshot data is a nested child that ScreenshotInformation parses and writes
 * itself. The copy constructor builds a new ScreenshotInformation through its copy constructor, so
 * the copy does not hold the source's object, while the setter stores whatever object it is given.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_Screenshot extends SixmlMessage {
	
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private ScreenshotInformation m_ScreenshotInformation = null;
	
	
	public Notification_Screenshot() {
		super();
		
		setFunctionGroup("Remote");
		setFunction("Screenshot");
	}
	
	public Notification_Screenshot(Notification_Screenshot notification) {
		super(notification);
		
		this.m_FunctionGroup = notification.m_FunctionGroup;
		this.m_Function = notification.m_Function;
		this.m_ScreenshotInformation = (notification.m_ScreenshotInformation != null ? new ScreenshotInformation(notification.m_ScreenshotInformation) : null);
	}
	
	/**
	 * Reads only the attributes and the child that are present; with no
	 * sixml:ScreenshotInformation child the field stays null, and toXmlNode will then write no
	 * such child.
	 */
	public Notification_Screenshot(XmlNode node) {
		
		if(xmlHasAttribute(node, "FunctionGroup"))
			this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		if(xmlHasAttribute(node, "Function"))
			this.m_Function = xmlGetAttribute(node, "Function");
		if(xmlHasChild(node, "sixml:ScreenshotInformation"))
			this.m_ScreenshotInformation = new ScreenshotInformation(xmlGetChild(node, "sixml:ScreenshotInformation"));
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
	
	
	public ScreenshotInformation getScreenshotInformation() {
		return m_ScreenshotInformation;
	}
	public void setScreenshotInformation(ScreenshotInformation value) {
		m_ScreenshotInformation = value;
	}
	
	
	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:Notification");
		
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		
		if(m_FunctionGroup != null)
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		if(m_Function != null)
			xmlSetAttribute(node, "Function", m_Function);
		if(m_ScreenshotInformation != null)
			xmlAddChild(node, "sixml:ScreenshotInformation", m_ScreenshotInformation);
		
		return node;
	}
	
	
	/**
	 * Lets code that holds only a SixmlMessageFactories.Factory build this type from a node, each
	 * call returning a new instance from the parsing constructor.
	 */
	public static class Factory implements SixmlMessageFactories.Factory {
		public SixmlMessage createMessage(XmlNode node) {
			return new Notification_Screenshot(node);
		}
	}
}
