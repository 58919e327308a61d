/*
 * Holds two optional token strings and converts them to and from JsonNode. Only keys that are
 * present are read, and only non-null fields are written.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class ExternalTokenLinked extends OgoneContainer
{
	private String m_ComputedToken = null;
	private String m_GeneratedToken = null;
	
	public ExternalTokenLinked()
	{
		
	}
	
	public ExternalTokenLinked(ExternalTokenLinked other)
	{
		super(other);
		
		m_ComputedToken = other.m_ComputedToken;
		m_GeneratedToken = other.m_GeneratedToken;		
	}
	
	public ExternalTokenLinked(JsonNode node)
	{				
		// These keys start with a capital letter, unlike the other containers here. toJsonNode
		// uses the same spelling, so a round trip keeps them.
		if(jsonHasChild(node, "ComputedToken"))
			m_ComputedToken = (String)jsonGetChild(node, "ComputedToken").getValue();		
		if(jsonHasChild(node, "GeneratedToken"))
			m_GeneratedToken = (String)jsonGetChild(node, "GeneratedToken").getValue();				
	}
	
	public String getComputedToken()
	{
		return m_ComputedToken;		
	}
	
	public void setComputedToken(String computedToken)
	{
		m_ComputedToken = computedToken;		
	}
	
	public String getGeneratedToken()
	{
		return m_GeneratedToken;		
	}
	
	public void setGeneratedToken(String generatedToken)
	{
		m_GeneratedToken = generatedToken;		
	}
	
	@Override
	public JsonNode toJsonNode()
	{		
		// With both tokens null, no child is added to the externalTokenLinked node.
		JsonNode node = new JsonNode("externalTokenLinked");
				
		if(m_ComputedToken != null)
			jsonAddChild(node,"ComputedToken", m_ComputedToken);	
		
		if(m_GeneratedToken != null)
			jsonAddChild(node,"GeneratedToken", m_GeneratedToken);	
						
		return node;
	}
}
