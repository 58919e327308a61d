/*
 * Holds the fields of a mobile top-up reversal response and converts them to and from an XmlNode.
 * The no-argument constructor presets the function group and function, the copy constructor takes
 * over another instance's values, and the node constructor reads the attributes and an optional
 * PrintData child. toXmlNode writes back only the values that are not null, and the nested Factory
 * exposes the node constructor. Unlike the purchase response, it reads and writes no
 * MobileTopupData child.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

// -------------------- Response_MobileTopupReversal -------------------- //

public class Response_MobileTopupReversal extends SixmlMessage {

	private String functionGroup;
	private String function;
	private Long sequenceNumber;
	private Long resultCode;
	private TimeDate timeStamp;
	private PrintData printData;
	
	public Response_MobileTopupReversal() {
		functionGroup = null;
		function = null;
		sequenceNumber = null;
		resultCode = null;
		timeStamp = null;
		printData = null;
		
		// The node constructor does not apply these defaults, so a parsed message lacking the
		// attributes keeps them null.
		setFunctionGroup("FinTransaction");
		setFunction("MobileTopupReversal");
	}
	
	public Response_MobileTopupReversal(Response_MobileTopupReversal src) {
		super(src);
		
		functionGroup = null;
		function = null;
		sequenceNumber = null;
		resultCode = null;
		timeStamp = null;
		printData = null;
		
		// The scalar values and the TimeDate are shared with src, while PrintData is rebuilt
		// through its own copy constructor.
		functionGroup = src.functionGroup;
		function = src.function;
		sequenceNumber = src.sequenceNumber;
		resultCode = src.resultCode;
		timeStamp = src.timeStamp;
		printData = (src.printData != null) ? new PrintData(src.printData) : null;
	}
	
	/**
	 * Java calls the base no-argument constructor implicitly here, not the copy one, so the base
	 * state starts fresh.
	 */
	public Response_MobileTopupReversal(XmlNode node) {
		functionGroup = null;
		function = null;
		sequenceNumber = null;
		resultCode = null;
		timeStamp = null;
		printData = null;
		
		if( xmlHasAttribute(node, "FunctionGroup") ) {
		  functionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		
		if( xmlHasAttribute(node, "Function") ) {
		  function = xmlGetAttribute(node, "Function");
		}
		
		if( xmlHasAttribute(node, "SequenceNumber") ) {
		  // An empty attribute yields 0 and an absent one leaves null; for example "" gives 0 and
		  // "7" gives 7, and non-numeric text throws NumberFormatException.
		  sequenceNumber = ( xmlGetAttribute(node, "SequenceNumber").isEmpty() ) ? 0L : Long.parseLong(xmlGetAttribute(node, "SequenceNumber"));
		}
		
		if( xmlHasAttribute(node, "ResultCode") ) {
		  resultCode = ( xmlGetAttribute(node, "ResultCode").isEmpty() ) ? 0L : Long.parseLong(xmlGetAttribute(node, "ResultCode"));
		}
		
		if( xmlHasAttribute(node, "TimeStamp") ) {
		  // The pattern matches the one in toXmlNode, so the value is written back in the same
		  // form.
		  timeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
		}
		
		if( xmlHasChild(node, "sixml:PrintData") ) {
		  printData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
		}
	}
	
	@Override
	public String getFunctionGroup() {
		return functionGroup;
	}
	
	public void setFunctionGroup(String functionGroup) {
		this.functionGroup = functionGroup;
	}

	@Override
	public String getFunction() {
		return function;
	}
	
	public void setFunction(String function) {
		this.function = function;
	}

	@Override
	public Long getSequenceNumber() {
		return sequenceNumber;
	}
	
	public void setSequenceNumber(Long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public Long getResultCode() {
		return resultCode;
	}
	
	public void setResultCode(Long resultCode) {
		this.resultCode = resultCode;
	}

	public TimeDate getTimeStamp() {
		return timeStamp;
	}
	
	
	public void setTimeStamp(TimeDate timeStamp) {
		this.timeStamp = timeStamp;
	}

	public PrintData getPrintData() {
		return printData;
	}
	
	
	public void setPrintData(PrintData printData) {
		this.printData = printData;
	}

	
	@Override
	public XmlNode toXmlNode() {
		// The root name and namespace declaration are fixed; only the attributes and child below
		// depend on the fields.
		XmlNode node = new XmlNode("sixml:Response");
		
		xmlSetAttribute(node, "xmlns:sixml", "http://www.payment-vendor.example/");
		
		if( functionGroup != null ) {
		  xmlSetAttribute(node, "FunctionGroup", functionGroup);
		}
		
		if( function != null ) {
		  xmlSetAttribute(node, "Function", function);
		}
		
		if( sequenceNumber != null ) {
		  xmlSetAttribute(node, "SequenceNumber", sequenceNumber.toString());
		}
		
		if( resultCode != null ) {
		  xmlSetAttribute(node, "ResultCode", resultCode.toString());
		}
		
		if( timeStamp != null ) {
		  xmlSetAttribute(node, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		
		// PrintData is the only child; when it is null the element has no children.
		if( printData != null ) {
		  xmlAddChild(node, "sixml:PrintData", printData);
		}
		
		return node;
	}
	

  // -------------------- Factory extension -------------------- //
	
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode node) {
			// Lets a caller holding only a node obtain this message through the factory interface.
			return new Response_MobileTopupReversal(node);
		}
	}
}
