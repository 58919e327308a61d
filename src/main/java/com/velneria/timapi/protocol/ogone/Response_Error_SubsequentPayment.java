/*
 * Holds an error reply to a subsequent payment as an OgoneMessage: an error id, a list of Errors
 * entries and a PaymentResult. An instance can be built from a parsed JsonNode, deep-copied from
 * another instance, or filled through setters, and toJsonNode writes it back under the same keys
 * the JSON constructor looks up. Every field is optional: an absent key leaves its field null, and
 * null fields are left out of the output.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

import java.util.ArrayList;
import java.util.List;

public class Response_Error_SubsequentPayment extends OgoneMessage {
//----------------------------------------------------------------------------------------------------------------------
// Member
//----------------------------------------------------------------------------------------------------------------------

private String			m_ErrorId				= null;
private List<Errors> 	m_Errors				= null;
private PaymentResult	m_PaymentResult			= null;

//----------------------------------------------------------------------------------------------------------------------
// Construction/Operation
//----------------------------------------------------------------------------------------------------------------------

/*
 * Default C'tor
 */
public Response_Error_SubsequentPayment()
{
	super();
}

/*
 * Copy C'tor
 */
public Response_Error_SubsequentPayment(Response_Error_SubsequentPayment response_Error_SubsequentPayment)
{
	super(response_Error_SubsequentPayment);
	this.m_ErrorId = response_Error_SubsequentPayment.m_ErrorId;
	// A null source list stays null. Otherwise a new list is built so the two messages never share
	// it. Each entry is cloned through the Errors copy constructor, and null entries are kept as
	// null in the same position.
	if (response_Error_SubsequentPayment.m_Errors != null)
	{
		this.m_Errors = new ArrayList<Errors>();
		for (Errors _elem : response_Error_SubsequentPayment.m_Errors)
		{
			this.m_Errors.add((_elem != null) ? new Errors(_elem) : null);
		}
	}
	this.m_PaymentResult = (response_Error_SubsequentPayment.m_PaymentResult != null) ? new PaymentResult(response_Error_SubsequentPayment.m_PaymentResult) : null;
}

public Response_Error_SubsequentPayment(JsonNode jsonNode)
{
	super();
	if (jsonHasChild(jsonNode, "errorId"))
	{
		// The cast throws ClassCastException if the parsed value for errorId is not a String.
		this.m_ErrorId = (String) jsonGetChild(jsonNode, "errorId").getValue();
	}
	if (jsonHasChild(jsonNode, "errors"))
	{
		this.m_Errors = new ArrayList<Errors>();
		List<JsonNode> _jsonNodeChildren = jsonGetChild(jsonNode, "errors").getChildren();
		for (JsonNode _jsonNode : _jsonNodeChildren)
		{
			// Every child of the errors node becomes one Errors entry, in document order, so a
			// list built from JSON holds no null entries.
			this.m_Errors.add(new Errors(_jsonNode));
		}
	}
	if (jsonHasChild(jsonNode, "paymentResult"))
	{
		this.m_PaymentResult = new PaymentResult(jsonGetChild(jsonNode, "paymentResult"));
	}
}

/*
 * Getter/Setter
 */
public String getErrorId()
{
	return this.m_ErrorId;
}

public void setErrorId(String errorId)
{
	this.m_ErrorId = errorId;
}

public List<Errors> getErrors()
{
	// Returns the stored list itself, not a copy, so changes the caller makes to it change this
	// message.
	return this.m_Errors;
}

public void setErrors(List<Errors> errors)
{
	this.m_Errors = errors;
}

public PaymentResult getPaymentResult()
{
	return this.m_PaymentResult;
}

public void setPaymentResult(PaymentResult paymentResult)
{
	this.m_PaymentResult = paymentResult;
}

//----------------------------------------------------------------------------------------------------------------------
// Overwrites
//----------------------------------------------------------------------------------------------------------------------
@Override
public JsonNode toJsonNode()
{
	JsonNode jsonNode = new JsonNode("Response");
	if (this.m_ErrorId != null)
	{
		jsonAddChild(jsonNode, "errorId", this.m_ErrorId);
	}
	if (this.m_Errors != null)
	{
		JsonNode jsonArrayNode = new JsonNode("errors");
		// A non-null but empty list still produces an errors node with no children; only a null
		// list leaves the key out entirely.
		jsonArrayNode.setIsDictionary(false);
		for (Errors item : this.m_Errors)
		{
			jsonAddListChild(jsonArrayNode, item);
		}
		jsonNode.getChildren().add(jsonArrayNode);
	}
	if (this.m_PaymentResult != null)
	{
		jsonAddChild(jsonNode, "paymentResult", this.m_PaymentResult);
	}
	return jsonNode;
}

} // Response_Error_SubsequentPayment
