/*
 * Holds one error entry: an error code plus optional category, code, HTTP status, id, message and
 * property name, converted to and from JsonNode. errorCode is the only field read without a
 * presence check and written even when null. Every other field is read only if its key exists and
 * written only if non-null, so an absent optional key stays absent after a round trip.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class Errors extends OgoneContainer
{
	private String m_Category = null;
	private String m_Code = null;
	private String m_ErrorCode = null;
	/**
	 * Boxed Long so that null can mark the status as not reported.
	 */
	private Long m_HttpStatusCode = null;
	private String m_Id = null;
	private String m_Message = null;
	private String m_PropertyName = null;
		
	public Errors()
	{
				
	}
	
	/**
	 * String and Long values are immutable, so copying the references gives an independent copy.
	 */
	public Errors(Errors other)
	{
		super(other);
				
		m_Category = other.m_Category;
		m_Code = other.m_Code;
		m_ErrorCode = other.m_ErrorCode;
		m_HttpStatusCode = other.m_HttpStatusCode;
		m_Id = other.m_Id;
		m_Message = other.m_Message;
		m_PropertyName = other.m_PropertyName;
	}
	
	public Errors(JsonNode node)
	{						
		if(jsonHasChild(node, "category"))
			m_Category = (String)jsonGetChild(node, "category").getValue();		
		if(jsonHasChild(node, "code"))
			m_Code = (String)jsonGetChild(node, "code").getValue();		
				
		// Read unconditionally, unlike the fields around it.
		m_ErrorCode = (String)jsonGetChild(node, "errorCode").getValue();		
				
		// The cast needs a Long object; a status such as 404 parsed as an Integer would throw
		// ClassCastException.
		if(jsonHasChild(node, "httpStatusCode"))
			m_HttpStatusCode = (Long)jsonGetChild(node, "httpStatusCode").getValue();		
		if(jsonHasChild(node, "id"))
			m_Id = (String)jsonGetChild(node, "id").getValue();		
		if(jsonHasChild(node, "message"))
			m_Message = (String)jsonGetChild(node, "message").getValue();		
		if(jsonHasChild(node, "propertyName"))
			m_PropertyName = (String)jsonGetChild(node, "propertyName").getValue();				
	}
			
	public String getCategory()
	{
		return m_Category;		
	}
	
	public void setCategory(String category)
	{
		m_Category = category;		
	}
	
	public String getCode()
	{
		return m_Code;		
	}
	
	public void setCode(String code)
	{
		m_Code = code;		
	}
	
	public String getErrorCode()
	{
		return m_ErrorCode;		
	}
	
	public void setErrorCode(String errorCode)
	{
		m_ErrorCode = errorCode;		
	}
	
	public Long getHttpStatusCode()
	{
		return m_HttpStatusCode;		
	}
	
	public void setHttpStatusCode(Long httpStatusCode)
	{
		m_HttpStatusCode = httpStatusCode;		
	}
	
	public String getId()
	{
		return m_Id;		
	}
	
	public void setId(String id)
	{
		m_Id = id;		
	}
	
	public String getMessage()
	{
		return m_Message;		
	}
	
	public void setMessage(String message)
	{
		m_Message = message;		
	}
	
	public String getPropertyName()
	{
		return m_PropertyName;		
	}
	
	public void setPropertyName(String propertyName)
	{
		m_PropertyName = propertyName;		
	}
	
	@Override
	public JsonNode toJsonNode()
	{		
		JsonNode node = new JsonNode("errors");
				
		if(m_Category != null)
			jsonAddChild(node,"category", m_Category);	
		
		if(m_Code != null)
			jsonAddChild(node,"code", m_Code);	
		
		// No null check here, so jsonAddChild is called for errorCode even on a
		// default-constructed instance.
		jsonAddChild(node,"errorCode", m_ErrorCode);	
		
		if(m_HttpStatusCode != null)
			jsonAddChild(node,"httpStatusCode", m_HttpStatusCode);	
		
		if(m_Id != null)
			jsonAddChild(node,"id", m_Id);	
		
		if(m_Message != null)
			jsonAddChild(node,"message", m_Message);	
		
		if(m_PropertyName != null)
			jsonAddChild(node,"propertyName", m_PropertyName);	
						
		return node;
	}
}
