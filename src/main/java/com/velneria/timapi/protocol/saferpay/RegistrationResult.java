/*
 * Holds the outcome of a registration: a required success flag, plus an optional alias and an
 * optional error, each converted to and from a JsonNode tree. The JSON constructor reads "Alias"
 * and "Error" only when the child exists. toJsonNode writes them only when they are non-null, so
 * an absent child stays absent after a round trip.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

public class RegistrationResult extends SaferpayContainer {

	private Boolean m_Success 			= null;
	private RegistrationResultAlias m_Alias 	= null;
	private Error m_Error 						= null;
	
	public RegistrationResult() {
		super();
	}
	
	public RegistrationResult(RegistrationResult other) {
		super(other);
		m_Success = other.m_Success;
		// Nested containers are copied through their own copy constructors, so the copy never
		// shares alias or error objects with the source.
		m_Alias = other.m_Alias != null ? 
				new RegistrationResultAlias(other.m_Alias) : null;
		m_Error = other.m_Error != null ? new Error(other.m_Error) : null;
	}
	
	public RegistrationResult(JsonNode json) {
		Boolean value = null;
		// The cast throws ClassCastException if "Success" does not hold a Boolean.
		value = (Boolean) jsonGetChild(json, "Success").getValue();
		assert null != value;
		m_Success = value;
		m_Alias = jsonHasChild(json, "Alias") ? new RegistrationResultAlias(jsonGetChild(json, "Alias")) : null;  
		m_Error = jsonHasChild(json, "Error") ? new Error(jsonGetChild(json, "Error")) : null;   
	}

	public Boolean getSuccess() {
		return m_Success;
	}
	public void setSuccess(Boolean success) {
		m_Success = success;
	}
	public RegistrationResultAlias getAlias() {
		return m_Alias;
	}
	public void setAlias(RegistrationResultAlias alias) {
		m_Alias = alias;
	}
	public Error getError() {
		return m_Error;
	}
	public void setError(Error error) {
		m_Error = error;
	}
	
	@Override
	public JsonNode toJsonNode() {
		JsonNode json = new JsonNode("RegistrationResult");
		jsonAddChild(json, "Success", m_Success);
		if (null != m_Alias) {
			jsonAddChild(json, "Alias", m_Alias);
		}
		if (null != m_Error) {
			jsonAddChild(json, "Error", m_Error);
		}
		return json;		
	}
}
