/*
 * Represents a refund reply as an OgoneMessage with a RefundOutput, a status string, a
 * StatusOutput and an id. The JSON constructor fills only the fields whose keys are present. The
 * copy constructor clones the two nested containers and shares the strings. toJsonNode emits the
 * set fields, under the same keys, below a root named Response.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

public class Response_Refund extends OgoneMessage {
//----------------------------------------------------------------------------------------------------------------------
// Member
//----------------------------------------------------------------------------------------------------------------------

private RefundOutput		m_RefundOutput					= null;
private String				m_Status						= null;
private StatusOutput		m_StatusOutput					= null;
private String				m_Id							= null;

//----------------------------------------------------------------------------------------------------------------------
// Construction/Operation
//----------------------------------------------------------------------------------------------------------------------

/*
 * Default C'tor
 */
public Response_Refund()
{
	super();
}

/*
 * Copy C'tor
 */
public Response_Refund(Response_Refund response_Refund)
{
	super(response_Refund);
	// Because the containers are deep-copied, changing the copy's RefundOutput or StatusOutput
	// leaves the source untouched; a null source container simply stays null.
	this.m_RefundOutput = (response_Refund.m_RefundOutput != null) ? new RefundOutput(response_Refund.m_RefundOutput) : null;
	this.m_Status = response_Refund.m_Status;
	this.m_StatusOutput = (response_Refund.m_StatusOutput != null) ? new StatusOutput(response_Refund.m_StatusOutput) : null;
	this.m_Id = response_Refund.m_Id;
}

public Response_Refund(JsonNode jsonNode)
{
	super();
	// Keys are optional: a reply carrying only an id, for example, yields an object whose other
	// three getters return null.
	if (jsonHasChild(jsonNode, "refundOutput"))
	{
		this.m_RefundOutput = new RefundOutput(jsonGetChild(jsonNode, "refundOutput"));
	}
	if (jsonHasChild(jsonNode, "status"))
	{
		this.m_Status = (String) jsonGetChild(jsonNode, "status").getValue();
	}
	if (jsonHasChild(jsonNode, "statusOutput"))
	{
		this.m_StatusOutput = new StatusOutput(jsonGetChild(jsonNode, "statusOutput"));
	}
	if (jsonHasChild(jsonNode, "id"))
	{
		// The cast requires the parsed id to be a String; a numeric id would throw
		// ClassCastException here.
		this.m_Id = (String) jsonGetChild(jsonNode, "id").getValue();
	}
}

/*
 * Getter/Setter
 */
public RefundOutput getRefundOutput()
{
	return this.m_RefundOutput;
}

public void setRefundOutput(RefundOutput refundOutput)
{
	this.m_RefundOutput = refundOutput;
}

public String getStatus()
{
	return this.m_Status;
}

public void setStatus(String status)
{
	this.m_Status = status;
}

public StatusOutput getStatusOutput()
{
	return this.m_StatusOutput;
}

public void setStatusOutput(StatusOutput statusOutput)
{
	this.m_StatusOutput = statusOutput;
}

public String getId()
{
	return this.m_Id;
}

public void setId(String id)
{
	this.m_Id = id;
}

//----------------------------------------------------------------------------------------------------------------------
// Overwrites
//----------------------------------------------------------------------------------------------------------------------
@Override
public JsonNode toJsonNode()
{
	JsonNode jsonNode = new JsonNode("Response");
	// Only fields that are set produce a child, so entries missing from a parsed reply are not
	// added back when it is serialized again.
	if (this.m_RefundOutput != null)
	{
		jsonAddChild(jsonNode, "refundOutput", this.m_RefundOutput);
	}
	if (this.m_Status != null)
	{
		jsonAddChild(jsonNode, "status", this.m_Status);
	}
	if (this.m_StatusOutput != null)
	{
		jsonAddChild(jsonNode, "statusOutput", this.m_StatusOutput);
	}
	if (this.m_Id != null)
	{
		jsonAddChild(jsonNode, "id", this.m_Id);
	}
	return jsonNode;
}

} // Response_Refund
