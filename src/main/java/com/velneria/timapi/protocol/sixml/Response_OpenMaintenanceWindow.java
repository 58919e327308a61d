/*
 * Holds the attributes of an admin open-maintenance-window response and converts them to and from
 * an XmlNode, without child elements. An instance comes from the no-argument constructor with a
 * preset function group and function, from a copy of another instance, or from a parsed node via
 * the node constructor or the nested Factory. toXmlNode emits only the attributes whose fields are
 * not null, so absent values remain absent after a round trip.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

// -------------------- Response_OpenMaintenanceWindow -------------------- //

public class Response_OpenMaintenanceWindow extends SixmlMessage {

	/**
	 * Initialized at declaration, so every constructor sees null in each field before its own
	 * assignments.
	 */
	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;
	private Long resultCode = null;
	private TimeDate timeStamp = null;
	
	public Response_OpenMaintenanceWindow() {
		setFunctionGroup("Admin");
		setFunction("OpenMaintenanceWindow");
	}
	
	public Response_OpenMaintenanceWindow(Response_OpenMaintenanceWindow src) {
		super(src);
		
		// src and the copy share the same TimeDate reference; only the field references are
		// copied.
		functionGroup = src.functionGroup;
		function = src.function;
		sequenceNumber = src.sequenceNumber;
		resultCode = src.resultCode;
		timeStamp = src.timeStamp;
	}
	
	public Response_OpenMaintenanceWindow(XmlNode node) {
		// Each attribute is read only when present; the function group and function get no
		// defaults here and stay null if missing.
		if( xmlHasAttribute(node, "FunctionGroup") ) {
		  functionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		
		if( xmlHasAttribute(node, "Function") ) {
		  function = xmlGetAttribute(node, "Function");
		}
		
		if( xmlHasAttribute(node, "SequenceNumber") ) {
		  // Empty text maps to 0 rather than null, for example "" gives 0 and "15" gives 15; any
		  // non-numeric value throws NumberFormatException from Long.parseLong.
		  sequenceNumber = ( xmlGetAttribute(node, "SequenceNumber").isEmpty() ) ? 0L : Long.parseLong(xmlGetAttribute(node, "SequenceNumber"));
		}
		
		if( xmlHasAttribute(node, "ResultCode") ) {
		  resultCode = ( xmlGetAttribute(node, "ResultCode").isEmpty() ) ? 0L : Long.parseLong(xmlGetAttribute(node, "ResultCode"));
		}
		
		if( xmlHasAttribute(node, "TimeStamp") ) {
		  // Parsed with the same pattern that toXmlNode formats with, keeping the written form
		  // consistent.
		  timeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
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

	
	@Override
	public XmlNode toXmlNode() {
		// The root is always sixml:Response with its namespace declaration; only the attributes
		// vary with the fields.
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
		
		return node;
	}
	

  // -------------------- Factory extension -------------------- //
	
	public static class Factory implements SixmlMessageFactories.Factory {
		@Override
		public SixmlMessage createMessage(XmlNode node) {
			// Lets a caller turn a node into this message through the factory interface without
			// naming the class.
			return new Response_OpenMaintenanceWindow(node);
		}
	}
}
