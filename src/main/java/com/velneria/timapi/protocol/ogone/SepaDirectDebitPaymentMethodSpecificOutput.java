/*
 * Groups a numeric product id, a FraudResults and a PaymentProduct771specificOutput container into
 * one OgoneContainer. Like the other containers it is built from a JsonNode, copied deeply, or
 * filled through setters. toJsonNode writes the set fields back under a node named after the
 * class. Each field is optional on both input and output.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class SepaDirectDebitPaymentMethodSpecificOutput extends OgoneContainer {
//----------------------------------------------------------------------------------------------------------------------
// Member
//----------------------------------------------------------------------------------------------------------------------

private Long							m_PaymentProductId				= null;
private FraudResults					m_FraudResults					= null;
/**
 * The field name spells specific with a lower-case s, but the JSON key used for it is
 * paymentProduct771SpecificOutput with an upper-case S. The key strings in the JSON constructor
 * and in toJsonNode must stay identical, or a written node would no longer be read back into this
 * field.
 */
private PaymentProduct771specificOutput m_PaymentProduct771specificOutput	= null;

//----------------------------------------------------------------------------------------------------------------------
// Construction/Operation
//----------------------------------------------------------------------------------------------------------------------

/*
 * Default C'tor
 */
public SepaDirectDebitPaymentMethodSpecificOutput()
{
	super();
}

/*
 * Copy C'tor
 */
public SepaDirectDebitPaymentMethodSpecificOutput(SepaDirectDebitPaymentMethodSpecificOutput sepaDirectDebitPaymentMethodSpecificOutput)
{
	super(sepaDirectDebitPaymentMethodSpecificOutput);
	// Long is immutable, so sharing the boxed id between the copy and the source is enough; only
	// the two containers need cloning.
	this.m_PaymentProductId = sepaDirectDebitPaymentMethodSpecificOutput.m_PaymentProductId;
	this.m_FraudResults = (sepaDirectDebitPaymentMethodSpecificOutput.m_FraudResults != null) ? new FraudResults(sepaDirectDebitPaymentMethodSpecificOutput.m_FraudResults) : null;
	this.m_PaymentProduct771specificOutput = (sepaDirectDebitPaymentMethodSpecificOutput.m_PaymentProduct771specificOutput != null) ? new PaymentProduct771specificOutput(sepaDirectDebitPaymentMethodSpecificOutput.m_PaymentProduct771specificOutput) : null;
}

public SepaDirectDebitPaymentMethodSpecificOutput(JsonNode jsonNode)
{
	super();
	if (jsonHasChild(jsonNode, "paymentProductId"))
	{
		// The cast expects the parsed number as a Long. If the JSON layer produced an Integer or a
		// Double for this key, a ClassCastException is thrown.
		this.m_PaymentProductId = (Long) jsonGetChild(jsonNode, "paymentProductId").getValue();
	}
	if (jsonHasChild(jsonNode, "fraudResults"))
	{
		this.m_FraudResults = new FraudResults(jsonGetChild(jsonNode, "fraudResults"));
	}
	if (jsonHasChild(jsonNode, "paymentProduct771SpecificOutput"))
	{
		this.m_PaymentProduct771specificOutput = new PaymentProduct771specificOutput(jsonGetChild(jsonNode, "paymentProduct771SpecificOutput"));
	}
}

/*
 * Getter/Setter
 */
public Long getPaymentProductId()
{
	return this.m_PaymentProductId;
}

public void setPaymentProductId(Long paymentProductId)
{
	this.m_PaymentProductId = paymentProductId;
}

public FraudResults getFraudResults()
{
	return this.m_FraudResults;
}

public void setFraudResults(FraudResults fraudResults)
{
	this.m_FraudResults = fraudResults;
}

public PaymentProduct771specificOutput getPaymentProduct771specificOutput()
{
	return this.m_PaymentProduct771specificOutput;
}

public void setPaymentProduct771specificOutput(PaymentProduct771specificOutput paymentProduct771specificOutput)
{
	this.m_PaymentProduct771specificOutput = paymentProduct771specificOutput;
}

//----------------------------------------------------------------------------------------------------------------------
// Overwrites
//----------------------------------------------------------------------------------------------------------------------
@Override
public JsonNode toJsonNode()
{
	// Nothing is written for unset fields. For example, an instance with only paymentProductId set
	// to 5 yields a node with a single paymentProductId child.
	JsonNode jsonNode = new JsonNode("sepaDirectDebitPaymentMethodSpecificOutput");
	if (this.m_PaymentProductId != null)
	{
		jsonAddChild(jsonNode, "paymentProductId", this.m_PaymentProductId);
	}
	if (this.m_FraudResults != null)
	{
		jsonAddChild(jsonNode, "fraudResults", this.m_FraudResults);
	}
	if (this.m_PaymentProduct771specificOutput != null)
	{
		jsonAddChild(jsonNode, "paymentProduct771SpecificOutput", this.m_PaymentProduct771specificOutput);
	}
	return jsonNode;
}

} // SepaDirectDebitPaymentMethodSpecificOutput
