/*
 * Models the reply to a get-payment call as five optional fields: three nested containers (hosted
 * checkout output, payment output and status output) and two plain strings (status and id).
 * Instances come from a parsed JsonNode, from a deep copy of another instance, or are filled
 * through setters. toJsonNode turns them back into a node tree using the same keys the JSON
 * constructor looks up. A missing key leaves its field null, and null fields are skipped on
 * output, so absent data is not turned into an entry.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

public class Response_GetPayment extends OgoneMessage {
//----------------------------------------------------------------------------------------------------------------------
// Member
//----------------------------------------------------------------------------------------------------------------------

private HostedCheckoutSpecificOutput m_HostedCheckoutSpecificOutput	= null;
private PaymentOutput		m_PaymentOutput					= null;
private String				m_Status						= null;
private StatusOutput		m_StatusOutput					= null;
private String				m_Id							= null;

//----------------------------------------------------------------------------------------------------------------------
// Construction/Operation
//----------------------------------------------------------------------------------------------------------------------

/*
 * Default C'tor
 */
public Response_GetPayment()
{
	super();
}

/*
 * Copy C'tor
 */
public Response_GetPayment(Response_GetPayment response_GetPayment)
{
	super(response_GetPayment);
	// Nested containers are cloned through their own copy constructors, so edits to the copy do
	// not reach the source. The String fields are shared, which is enough because String is
	// immutable.
	this.m_HostedCheckoutSpecificOutput = (response_GetPayment.m_HostedCheckoutSpecificOutput != null) ? new HostedCheckoutSpecificOutput(response_GetPayment.m_HostedCheckoutSpecificOutput) : null;
	this.m_PaymentOutput = (response_GetPayment.m_PaymentOutput != null) ? new PaymentOutput(response_GetPayment.m_PaymentOutput) : null;
	this.m_Status = response_GetPayment.m_Status;
	this.m_StatusOutput = (response_GetPayment.m_StatusOutput != null) ? new StatusOutput(response_GetPayment.m_StatusOutput) : null;
	this.m_Id = response_GetPayment.m_Id;
}

public Response_GetPayment(JsonNode jsonNode)
{
	super();
	// Each key is checked before it is read, so a reply that carries only some of these entries
	// still parses, and the rest stay null.
	if (jsonHasChild(jsonNode, "hostedCheckoutSpecificOutput"))
	{
		this.m_HostedCheckoutSpecificOutput = new HostedCheckoutSpecificOutput(jsonGetChild(jsonNode, "hostedCheckoutSpecificOutput"));
	}
	if (jsonHasChild(jsonNode, "paymentOutput"))
	{
		this.m_PaymentOutput = new PaymentOutput(jsonGetChild(jsonNode, "paymentOutput"));
	}
	if (jsonHasChild(jsonNode, "status"))
	{
		// Status is taken as raw text; a non-String value here makes the cast throw
		// ClassCastException.
		this.m_Status = (String) jsonGetChild(jsonNode, "status").getValue();
	}
	if (jsonHasChild(jsonNode, "statusOutput"))
	{
		this.m_StatusOutput = new StatusOutput(jsonGetChild(jsonNode, "statusOutput"));
	}
	if (jsonHasChild(jsonNode, "id"))
	{
		this.m_Id = (String) jsonGetChild(jsonNode, "id").getValue();
	}
}

/*
 * Getter/Setter
 */
public HostedCheckoutSpecificOutput getHostedCheckoutSpecificOutput()
{
	return this.m_HostedCheckoutSpecificOutput;
}

public void setHostedCheckoutSpecificOutput(HostedCheckoutSpecificOutput hostedCheckoutSpecificOutput)
{
	this.m_HostedCheckoutSpecificOutput = hostedCheckoutSpecificOutput;
}

public PaymentOutput getPaymentOutput()
{
	return this.m_PaymentOutput;
}

public void setPaymentOutput(PaymentOutput paymentOutput)
{
	this.m_PaymentOutput = paymentOutput;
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
	JsonNode jsonNode = new JsonNode("Request");
	// Each field is written only when set, in declaration order, so a default-constructed instance
	// yields a root node with no children.
	if (this.m_HostedCheckoutSpecificOutput != null)
	{
		jsonAddChild(jsonNode, "hostedCheckoutSpecificOutput", this.m_HostedCheckoutSpecificOutput);
	}
	if (this.m_PaymentOutput != null)
	{
		jsonAddChild(jsonNode, "paymentOutput", this.m_PaymentOutput);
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

} // Response_GetPayment
