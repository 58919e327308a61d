/*
 * Holds the fields of a mobile top-up purchase response and converts them to and from an XmlNode.
 * An instance is built in one of three ways: empty with a preset function group and function,
 * copied from another instance, or read from a parsed node. toXmlNode writes the same attributes
 * and children back, and the nested Factory turns a node into an instance through the node
 * constructor. Attributes and children that are absent stay null and are left out of the output,
 * so reading a node and writing it again keeps the same set of attributes.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

// -------------------- Response_MobileTopupPurchase -------------------- //

public class Response_MobileTopupPurchase extends SixmlMessage {

	/**
	 * Attributes of the root element; each stays null until assigned, and toXmlNode skips null
	 * ones.
	 */
	private String functionGroup;
	private String function;
	private Long sequenceNumber;
	private Long resultCode;
	private TimeDate timeStamp;
	/**
	 * Optional child elements, each read from and written back as its own sixml child node.
	 */
	private MobileTopupData mobileTopupData;
	private PrintData printData;
	
	public Response_MobileTopupPurchase() {
		functionGroup = null;
		function = null;
		sequenceNumber = null;
		resultCode = null;
		timeStamp = null;
		mobileTopupData = null;
		printData = null;
		
		// Only this constructor fills in these two values; the node constructor leaves them null
		// when the node lacks the attributes.
		setFunctionGroup("FinTransaction");
		setFunction("MobileTopupPurchase");
	}
	
	public Response_MobileTopupPurchase(Response_MobileTopupPurchase src) {
		super(src);
		
		functionGroup = null;
		function = null;
		sequenceNumber = null;
		resultCode = null;
		timeStamp = null;
		mobileTopupData = null;
		printData = null;
		
		// Strings, Longs and the TimeDate are shared with src by reference, while the two nested
		// data objects below are rebuilt through their own copy constructors.
		functionGroup = src.functionGroup;
		function = src.function;
		sequenceNumber = src.sequenceNumber;
		resultCode = src.resultCode;
		timeStamp = src.timeStamp;
		mobileTopupData = (src.mobileTopupData != null) ? new MobileTopupData(src.mobileTopupData) : null;
		printData = (src.printData != null) ? new PrintData(src.printData) : null;
	}
	
	public Response_MobileTopupPurchase(XmlNode node) {
		functionGroup = null;
		function = null;
		sequenceNumber = null;
		resultCode = null;
		timeStamp = null;
		mobileTopupData = null;
		printData = null;
		
		if( xmlHasAttribute(node, "FunctionGroup") ) {
		  functionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		
		if( xmlHasAttribute(node, "Function") ) {
		  function = xmlGetAttribute(node, "Function");
		}
		
		if( xmlHasAttribute(node, "SequenceNumber") ) {
		  // An empty attribute becomes 0 rather than null, so SequenceNumber="" gives 0 and "42"
		  // gives 42; text that is not a whole number makes Long.parseLong throw
		  // NumberFormatException, and construction fails.
		  sequenceNumber = ( xmlGetAttribute(node, "SequenceNumber").isEmpty() ) ? 0L : Long.parseLong(xmlGetAttribute(node, "SequenceNumber"));
		}
		
		if( xmlHasAttribute(node, "ResultCode") ) {
		  resultCode = ( xmlGetAttribute(node, "ResultCode").isEmpty() ) ? 0L : Long.parseLong(xmlGetAttribute(node, "ResultCode"));
		}
		
		if( xmlHasAttribute(node, "TimeStamp") ) {
		  // Uses the same pattern as toXmlNode, so a timestamp read here is written back in the
		  // same form.
		  timeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
		}
		
		if( xmlHasChild(node, "sixml:MobileTopupData") ) {
		  mobileTopupData = new MobileTopupData(xmlGetChild(node, "sixml:MobileTopupData"));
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

	public MobileTopupData getMobileTopupData() {
		return mobileTopupData;
	}
	
	
	public void setMobileTopupData(MobileTopupData mobileTopupData) {
		this.mobileTopupData = mobileTopupData;
	}

	public PrintData getPrintData() {
		return printData;
	}
	
	
	public void setPrintData(PrintData printData) {
		this.printData = printData;
	}

	
	@Override
	public XmlNode toXmlNode() {
		// The root is always named sixml:Response and carries the sixml namespace declaration,
		// whatever the function fields hold.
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
		
		if( mobileTopupData != null ) {
		  // MobileTopupData is appended before PrintData, which fixes their order in the output.
		  xmlAddChild(node, "sixml:MobileTopupData", mobileTopupData);
		}
		if( printData != null ) {
		  xmlAddChild(node, "sixml:PrintData", printData);
		}
		
		return node;
	}
	

  // -------------------- Factory extension -------------------- //
	
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode node) {
			// Adapts the node constructor to the factory interface, so a caller can create this
			// message from a node without naming the class.
			return new Response_MobileTopupPurchase(node);
		}
	}
}
