/*
 * Carries three optional check results: a fraud service result, an address verification result and
 * a card validation code result. Each is read only if its key is present and written only if
 * non-null, so null stands for an absent key in both directions.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class FraudResults extends OgoneContainer
{
	// Optional
	private String m_FraudServiceResult = null;
	private String m_AvsResult = null; // Address and Postal Code Verification Result
	private String m_CvvResult = null; // Card Validation Code Result
	
	public FraudResults()
	{
		
	}
	
	public FraudResults(FraudResults other)
	{
		super(other);
		
		m_FraudServiceResult = other.m_FraudServiceResult;
		m_AvsResult = other.m_AvsResult;
		m_CvvResult = other.m_CvvResult;
	}
	
	/**
	 * A present value must be a String object, or the cast throws ClassCastException. Absent keys
	 * leave the matching field null.
	 */
	public FraudResults(JsonNode node)
	{				
		if(jsonHasChild(node, "fraudServiceResult"))
			m_FraudServiceResult = (String)jsonGetChild(node, "fraudServiceResult").getValue();		
		if(jsonHasChild(node, "avsResult"))
			m_AvsResult = (String)jsonGetChild(node, "avsResult").getValue();		
		if(jsonHasChild(node, "cvvResult"))
			m_CvvResult = (String)jsonGetChild(node, "cvvResult").getValue();				
	}
	
	public String getFraudServiceResult()
	{
		return m_FraudServiceResult;
	}
	
	public void setFraudServiceResult(String fraudServiceResult)
	{
		m_FraudServiceResult = fraudServiceResult;
	}
	
	public String getAvsResult()
	{
		return m_AvsResult;
	}
	
	public void setAvsResult(String avsResult)
	{
		m_AvsResult = avsResult;
	}
	
	public String getCvvResult()
	{
		return m_CvvResult;
	}
	
	public void setCvvResult(String cvvResult)
	{
		m_CvvResult = cvvResult;
	}
	
	@Override
	public JsonNode toJsonNode()
	{		
		// jsonAddChild is called in the fixed order fraudServiceResult, avsResult, cvvResult,
		// whatever order the input had.
		JsonNode node = new JsonNode("fraudResults");
				
		if(m_FraudServiceResult != null)
			jsonAddChild(node,"fraudServiceResult", m_FraudServiceResult);	
		
		if(m_AvsResult != null)
			jsonAddChild(node,"avsResult", m_AvsResult);	
		
		if(m_CvvResult != null)
			jsonAddChild(node,"cvvResult", m_CvvResult);	
						
		return node;
	}
}
