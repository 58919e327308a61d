/*
 * Models the reply to an administrative activation and converts it to and from an XmlNode. Besides
 * the common header attributes it carries optional print data and an activation sequence counter.
 * Callers start from the default constructor, copy an existing reply, or parse a node, the last
 * also reached through the nested Factory, and toXmlNode turns the fields back into a
 * sixml:Response element.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Activate extends SixmlMessage
{
	/**
	 * Presets FunctionGroup "Admin" and Function "Activate"; the other fields stay null until set,
	 * so they are omitted from the XML.
	 */
	public Response_Activate()
	{
		super();
		setFunctionGroup("Admin");
		setFunction("Activate");
	}
	
	/**
	 * Only PrintData is rebuilt through its copy constructor; TimeStamp is the same object as in
	 * the source, and the remaining fields hold immutable Strings and Longs.
	 */
	public Response_Activate(Response_Activate instance)
	{
		super(instance);
		this.m_FunctionGroup = instance.m_FunctionGroup;
		this.m_Function = instance.m_Function;
		this.m_SequenceNumber = instance.m_SequenceNumber;
		this.m_ResultCode = instance.m_ResultCode;
		this.m_TimeStamp = instance.m_TimeStamp;
		this.m_PrintData = instance.m_PrintData != null ? new PrintData(instance.m_PrintData) : null;
		this.m_ActSeqCounter = instance.m_ActSeqCounter;
	}
	
	public Response_Activate(XmlNode node)
	{
		if (xmlHasAttribute(node, "FunctionGroup")) { this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup"); }
		if (xmlHasAttribute(node, "Function")) { this.m_Function = xmlGetAttribute(node, "Function"); }
		// The conditional widens the int literal 0 to long, so an empty attribute stores 0L and a
		// missing one leaves null; a non-numeric value throws NumberFormatException.
		if (xmlHasAttribute(node, "SequenceNumber")) { this.m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0; }
		if (xmlHasAttribute(node, "ResultCode")) { this.m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0; }
		if (xmlHasAttribute(node, "TimeStamp")) { this.m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp")); }
		if (xmlHasChild(node, "sixml:PrintData")) { this.m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData")); }
		// ActSeqCounter is read from a child element's text rather than an attribute, with the
		// same empty-as-0 rule: a child whose text is 7 gives 7.
		if (xmlHasChild(node, "sixml:ActSeqCounter")) { this.m_ActSeqCounter = !xmlGetChild(node, "sixml:ActSeqCounter").getTextContent().isEmpty() ? Long.parseLong(xmlGetChild(node, "sixml:ActSeqCounter").getTextContent()) : 0; }
	}

	private String m_FunctionGroup;
	
	public String getFunctionGroup()
	{
		return this.m_FunctionGroup;
	}	
	public void setFunctionGroup(String functionGroupValue)
	{
		this.m_FunctionGroup = functionGroupValue;
	}
	
	private String m_Function;
	
	public String getFunction()
	{
		return this.m_Function;
	}	
	public void setFunction(String functionValue)
	{
		this.m_Function = functionValue;
	}
	
	private Long m_SequenceNumber;
	
	public Long getSequenceNumber()
	{
		return this.m_SequenceNumber;
	}
	public void setSequenceNumber(Long sequenceNumberValue)
	{
		this.m_SequenceNumber = sequenceNumberValue;
	}
	
	private Long m_ResultCode;
	
	public Long getResultCode()
	{
		return this.m_ResultCode;
	}
	public void setResultCode(Long resultCodeValue)
	{
		this.m_ResultCode = resultCodeValue;
	}
	
	private TimeDate m_TimeStamp;
	
	public TimeDate getTimeStamp()
	{
		return this.m_TimeStamp;
	}
	public void setTimeStamp(TimeDate timeStampValue)
	{
		this.m_TimeStamp = timeStampValue;
	}
	
	private PrintData m_PrintData;
	
	public PrintData getPrintData()
	{
		return this.m_PrintData;
	}
	public void setPrintData(PrintData printDataValue)
	{
		this.m_PrintData = printDataValue;
	}
	
	private Long m_ActSeqCounter;
	
	public Long getActSeqCounter()
	{
		return this.m_ActSeqCounter;
	}
	public void setActSeqCounter(Long actSeqCounterValue)
	{
		this.m_ActSeqCounter = actSeqCounterValue;
	}
	/**
	 * Writes ActSeqCounter back as child element text through toString, mirroring how the XML
	 * constructor reads it, so a value of 7 round-trips as 7; null fields are left out.
	 */
	public XmlNode toXmlNode()
	{
		XmlNode node = new XmlNode("sixml:Response");
		
		xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
		if (this.m_FunctionGroup != null) { xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup.toString()); }
		if (this.m_Function != null) { xmlSetAttribute(node, "Function", this.m_Function.toString()); }
		if (this.m_SequenceNumber != null) { xmlSetAttribute(node, "SequenceNumber", this.m_SequenceNumber.toString()); }
		if (this.m_ResultCode != null) { xmlSetAttribute(node, "ResultCode", this.m_ResultCode.toString()); }
		if (this.m_TimeStamp != null) { xmlSetAttribute(node, "TimeStamp", this.m_TimeStamp.format("yyyyMMdd'T'HHmmssZ")); }
		if (this.m_PrintData != null) { xmlAddChild(node, "sixml:PrintData", this.m_PrintData); }
		if (this.m_ActSeqCounter != null) { xmlAddChild(node, "sixml:ActSeqCounter", this.m_ActSeqCounter.toString()); }
		
		return node;		
	}
	
	/**
	 * Delegates to the XmlNode constructor so a factory registry can build this reply from a node.
	 */
	public static class Factory implements SixmlMessageFactories.Factory
	{
		public SixmlMessage createMessage(XmlNode node)
		{
			return new Response_Activate(node);
		}
	}
}
