/*
 * Carries an alias id and its lifetime, read from and written to a JsonNode named "Alias" in which
 * both children are always present.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

public class RegistrationResultAlias extends SaferpayContainer {

	private String m_Id 	  		= null;
	private Long m_Lifetime 		= null;
	
	public RegistrationResultAlias() {
		super();
	}
	
	public RegistrationResultAlias(RegistrationResultAlias other) {
		super(other);
		m_Id = other.m_Id;
		m_Lifetime = other.m_Lifetime;
	}
	
	public RegistrationResultAlias(JsonNode json) {
		String sValue = null;
		Long lValue = null;

		// Id is stored without a null check, unlike Lifetime below, so a null value is kept as is.
		sValue = (String)jsonGetChild(json, "Id").getValue();
		m_Id = sValue;
		
		lValue = (Long)jsonGetChild(json, "Lifetime").getValue();
		assert null != lValue;
		m_Lifetime = lValue;
	}

	public String getId() {
		return m_Id;
	}
	public void setId(String id) {
		m_Id = id;
	}
	public Long getLifetime() {
		return m_Lifetime;
	}
	public void setLifetime(Long lifetime) {
		m_Lifetime = lifetime;
	}
	
	@Override
	public JsonNode toJsonNode() {
		// The node name matches the "Alias" key under which RegistrationResult nests this object.
		JsonNode json = new JsonNode("Alias");
		jsonAddChild(json, "Id", m_Id);
		jsonAddChild(json, "Lifetime", m_Lifetime);
		return json;		
	}
	
}
