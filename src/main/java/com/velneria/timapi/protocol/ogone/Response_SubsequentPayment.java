/*
 * Wraps the Payment returned for a subsequent payment request in an OgoneMessage. It reads the
 * Payment from the payment key of a JsonNode, deep-copies it in the copy constructor, and writes
 * it back under the same key from toJsonNode.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneMessage;

public class Response_SubsequentPayment extends OgoneMessage {
//----------------------------------------------------------------------------------------------------------------------
// Member
//----------------------------------------------------------------------------------------------------------------------

private Payment				m_Payment						= null;

//----------------------------------------------------------------------------------------------------------------------
// Construction/Operation
//----------------------------------------------------------------------------------------------------------------------

/*
 * Default C'tor
 */
public Response_SubsequentPayment()
{
	super();
}

/*
 * Copy C'tor
 */
public Response_SubsequentPayment(Response_SubsequentPayment response_SubsequentPayment)
{
	super(response_SubsequentPayment);
	// A new Payment is built from the source so the two responses do not share the nested object;
	// a null payment stays null.
	this.m_Payment = (response_SubsequentPayment.m_Payment != null) ? new Payment(response_SubsequentPayment.m_Payment) : null;
}

public Response_SubsequentPayment(JsonNode jsonNode)
{
	super();
	// Without a payment key the field stays null, and toJsonNode then returns a Response root with
	// no children.
	if (jsonHasChild(jsonNode, "payment"))
	{
		this.m_Payment = new Payment(jsonGetChild(jsonNode, "payment"));
	}
}

/*
 * Getter/Setter
 */
public Payment getPayment()
{
	return this.m_Payment;
}

public void setPayment(Payment payment)
{
	this.m_Payment = payment;
}

//----------------------------------------------------------------------------------------------------------------------
// Overwrites
//----------------------------------------------------------------------------------------------------------------------
@Override
public JsonNode toJsonNode()
{
	JsonNode jsonNode = new JsonNode("Response");
	if (this.m_Payment != null)
	{
		jsonAddChild(jsonNode, "payment", this.m_Payment);
	}
	return jsonNode;
}

} // Response_SubsequentPayment
