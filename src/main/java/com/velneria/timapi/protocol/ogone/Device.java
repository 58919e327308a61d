/*
 * Wraps the single ipAddressCountryCode value of a device for JSON conversion under a node named
 * device.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class Device extends OgoneContainer
{
	private String m_IpAddressCountryCode = null;
	
	public Device()
	{
		
	}
	
	public Device(Device other)
	{
		super(other);
		
		m_IpAddressCountryCode = other.m_IpAddressCountryCode;		
	}
	
	public Device(JsonNode node)
	{				
		// Read without a jsonHasChild check, unlike the optional fields of the other containers.
		m_IpAddressCountryCode = (String)jsonGetChild(node, "ipAddressCountryCode").getValue();		
	}
	
	public String getIpAddressCountryCode()
	{
		return m_IpAddressCountryCode;		
	}
	
	public void setIpAddressCountryCode(String ipAddressCountryCode)
	{
		m_IpAddressCountryCode = ipAddressCountryCode;		
	}
	
	@Override
	public JsonNode toJsonNode()
	{		
		JsonNode node = new JsonNode("device");
				
		// Written even when the field is null, since no null check guards this call.
		jsonAddChild(node,"ipAddressCountryCode", m_IpAddressCountryCode);	
						
		return node;
	}
}
