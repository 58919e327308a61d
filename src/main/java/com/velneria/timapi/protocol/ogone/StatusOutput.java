/*
 * Carries the status part of a reply: a list of Errors, three Boolean flags, a status category and
 * code, and the time of the last code change kept as text. Response_GetPayment and Response_Refund
 * embed it under the statusOutput key, parse it with the JSON constructor and clone it with the
 * copy constructor. All seven fields are optional: absent keys leave them null, and null fields
 * are left out of the node that toJsonNode returns.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

import java.util.ArrayList;
import java.util.List;

public class StatusOutput extends OgoneContainer {
//----------------------------------------------------------------------------------------------------------------------
// Member
//----------------------------------------------------------------------------------------------------------------------

private List<Errors>		m_Errors						= null;
/**
 * The flags are Boolean objects rather than primitives, so a missing key stays null and can be
 * told apart from an explicit false.
 */
private Boolean				m_IsCancellable					= null;
private String				m_StatusCategory				= null;
private Long				m_StatusCode					= null;
/**
 * Kept as the raw string from the JSON; this class does no date parsing or checking.
 */
private String				m_StatusCodeChangeDateTime		= null;
private Boolean				m_IsAuthorized					= null;
private Boolean				m_IsRefundable					= null;

//----------------------------------------------------------------------------------------------------------------------
// Construction/Operation
//----------------------------------------------------------------------------------------------------------------------

/*
 * Default C'tor
 */
public StatusOutput()
{
	super();
}

/*
 * Copy C'tor
 */
public StatusOutput(StatusOutput statusOutput)
{
	super(statusOutput);
	// Builds a fresh list so that adding to or removing from the copy's errors does not touch the
	// source. Each Errors is cloned, and null entries stay null. The remaining fields are Strings
	// or immutable boxed values and are shared directly.
	if (statusOutput.m_Errors != null)
	{
		this.m_Errors = new ArrayList<Errors>();
		for (Errors _elem : statusOutput.m_Errors)
		{
			this.m_Errors.add((_elem != null) ? new Errors(_elem) : null);
		}
	}
	this.m_IsCancellable = statusOutput.m_IsCancellable;
	this.m_StatusCategory = statusOutput.m_StatusCategory;
	this.m_StatusCode = statusOutput.m_StatusCode;
	this.m_StatusCodeChangeDateTime = statusOutput.m_StatusCodeChangeDateTime;
	this.m_IsAuthorized = statusOutput.m_IsAuthorized;
	this.m_IsRefundable = statusOutput.m_IsRefundable;
}

public StatusOutput(JsonNode jsonNode)
{
	super();
	if (jsonHasChild(jsonNode, "errors"))
	{
		this.m_Errors = new ArrayList<Errors>();
		List<JsonNode> _jsonNodeChildren = jsonGetChild(jsonNode, "errors").getChildren();
		for (JsonNode _jsonNode : _jsonNodeChildren)
		{
			// Every child of the errors node is parsed as one Errors, in order. An errors node
			// with no children gives an empty list, not null.
			this.m_Errors.add(new Errors(_jsonNode));
		}
	}
	if (jsonHasChild(jsonNode, "isCancellable"))
	{
		this.m_IsCancellable = (Boolean) jsonGetChild(jsonNode, "isCancellable").getValue();
	}
	if (jsonHasChild(jsonNode, "statusCategory"))
	{
		this.m_StatusCategory = (String) jsonGetChild(jsonNode, "statusCategory").getValue();
	}
	if (jsonHasChild(jsonNode, "statusCode"))
	{
		// The cast needs the value as a Long; a status code parsed into another numeric type
		// throws ClassCastException here.
		this.m_StatusCode = (Long) jsonGetChild(jsonNode, "statusCode").getValue();
	}
	if (jsonHasChild(jsonNode, "statusCodeChangeDateTime"))
	{
		this.m_StatusCodeChangeDateTime = (String) jsonGetChild(jsonNode, "statusCodeChangeDateTime").getValue();
	}
	if (jsonHasChild(jsonNode, "isAuthorized"))
	{
		this.m_IsAuthorized = (Boolean) jsonGetChild(jsonNode, "isAuthorized").getValue();
	}
	if (jsonHasChild(jsonNode, "isRefundable"))
	{
		this.m_IsRefundable = (Boolean) jsonGetChild(jsonNode, "isRefundable").getValue();
	}
}

/*
 * Getter/Setter
 */
public List<Errors> getErrors()
{
	// Returns the stored list itself, not a copy, so callers that modify it change this object.
	return this.m_Errors;
}

public void setErrors(List<Errors> errors)
{
	this.m_Errors = errors;
}

public Boolean getIsCancellable()
{
	return this.m_IsCancellable;
}

public void setIsCancellable(Boolean isCancellable)
{
	this.m_IsCancellable = isCancellable;
}

public String getStatusCategory()
{
	return this.m_StatusCategory;
}

public void setStatusCategory(String statusCategory)
{
	this.m_StatusCategory = statusCategory;
}

public Long getStatusCode()
{
	return this.m_StatusCode;
}

public void setStatusCode(Long statusCode)
{
	this.m_StatusCode = statusCode;
}

public String getStatusCodeChangeDateTime()
{
	return this.m_StatusCodeChangeDateTime;
}

public void setStatusCodeChangeDateTime(String statusCodeChangeDateTime)
{
	this.m_StatusCodeChangeDateTime = statusCodeChangeDateTime;
}

public Boolean getIsAuthorized()
{
	return this.m_IsAuthorized;
}

public void setIsAuthorized(Boolean isAuthorized)
{
	this.m_IsAuthorized = isAuthorized;
}

public Boolean getIsRefundable()
{
	return this.m_IsRefundable;
}

public void setIsRefundable(Boolean isRefundable)
{
	this.m_IsRefundable = isRefundable;
}

//----------------------------------------------------------------------------------------------------------------------
// Overwrites
//----------------------------------------------------------------------------------------------------------------------
@Override
public JsonNode toJsonNode()
{
	JsonNode jsonNode = new JsonNode("statusOutput");
	if (this.m_Errors != null)
	{
		JsonNode jsonArrayNode = new JsonNode("errors");
		// A non-null but empty list still produces an errors node with no children; only a null
		// list leaves the key out.
		jsonArrayNode.setIsDictionary(false);
		for (Errors item : this.m_Errors)
		{
			jsonAddListChild(jsonArrayNode, item);
		}
		jsonNode.getChildren().add(jsonArrayNode);
	}
	if (this.m_IsCancellable != null)
	{
		jsonAddChild(jsonNode, "isCancellable", this.m_IsCancellable);
	}
	if (this.m_StatusCategory != null)
	{
		jsonAddChild(jsonNode, "statusCategory", this.m_StatusCategory);
	}
	if (this.m_StatusCode != null)
	{
		jsonAddChild(jsonNode, "statusCode", this.m_StatusCode);
	}
	if (this.m_StatusCodeChangeDateTime != null)
	{
		jsonAddChild(jsonNode, "statusCodeChangeDateTime", this.m_StatusCodeChangeDateTime);
	}
	if (this.m_IsAuthorized != null)
	{
		jsonAddChild(jsonNode, "isAuthorized", this.m_IsAuthorized);
	}
	if (this.m_IsRefundable != null)
	{
		jsonAddChild(jsonNode, "isRefundable", this.m_IsRefundable);
	}
	return jsonNode;
}

} // StatusOutput
