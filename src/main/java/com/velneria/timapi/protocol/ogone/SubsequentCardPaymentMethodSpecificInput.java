/*
 * Holds three string settings for the card part of a subsequent payment request: authorization
 * mode, transaction channel and subsequent type. Unlike the other containers here, it treats all
 * three as required. The JSON constructor reads each key without checking for it first, and
 * toJsonNode writes each one without a null check.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class SubsequentCardPaymentMethodSpecificInput extends OgoneContainer {
//----------------------------------------------------------------------------------------------------------------------
// Member
//----------------------------------------------------------------------------------------------------------------------

private String				m_AuthorizationMode				= null;
private String				m_TransactionChannel			= null;
private String				m_SubsequentType				= null;

//----------------------------------------------------------------------------------------------------------------------
// Construction/Operation
//----------------------------------------------------------------------------------------------------------------------

/*
 * Default C'tor
 */
public SubsequentCardPaymentMethodSpecificInput()
{
	super();
}

/*
 * Copy C'tor
 */
public SubsequentCardPaymentMethodSpecificInput(SubsequentCardPaymentMethodSpecificInput subsequentCardPaymentMethodSpecificInput)
{
	super(subsequentCardPaymentMethodSpecificInput);
	// All three fields are Strings, which are immutable, so copying the references already gives
	// an independent instance.
	this.m_AuthorizationMode = subsequentCardPaymentMethodSpecificInput.m_AuthorizationMode;
	this.m_TransactionChannel = subsequentCardPaymentMethodSpecificInput.m_TransactionChannel;
	this.m_SubsequentType = subsequentCardPaymentMethodSpecificInput.m_SubsequentType;
}

public SubsequentCardPaymentMethodSpecificInput(JsonNode jsonNode)
{
	super();
	// No jsonHasChild guard precedes these reads, so the node must contain authorizationMode,
	// transactionChannel and subsequentType. Each cast also requires the value to be a String, or
	// it throws ClassCastException.
	this.m_AuthorizationMode = (String) jsonGetChild(jsonNode, "authorizationMode").getValue();
	this.m_TransactionChannel = (String) jsonGetChild(jsonNode, "transactionChannel").getValue();
	this.m_SubsequentType = (String) jsonGetChild(jsonNode, "subsequentType").getValue();
}

/*
 * Getter/Setter
 */
public String getAuthorizationMode()
{
	return this.m_AuthorizationMode;
}

public void setAuthorizationMode(String authorizationMode)
{
	this.m_AuthorizationMode = authorizationMode;
}

public String getTransactionChannel()
{
	return this.m_TransactionChannel;
}

public void setTransactionChannel(String transactionChannel)
{
	this.m_TransactionChannel = transactionChannel;
}

public String getSubsequentType()
{
	return this.m_SubsequentType;
}

public void setSubsequentType(String subsequentType)
{
	this.m_SubsequentType = subsequentType;
}

//----------------------------------------------------------------------------------------------------------------------
// Overwrites
//----------------------------------------------------------------------------------------------------------------------
@Override
public JsonNode toJsonNode()
{
	JsonNode jsonNode = new JsonNode("subsequentCardPaymentMethodSpecificInput");
	// Each field is passed to jsonAddChild even when null, in contrast to the null checks in the
	// sibling classes. An instance should therefore have all three values set before it is
	// serialized.
	jsonAddChild(jsonNode, "authorizationMode", this.m_AuthorizationMode);
	jsonAddChild(jsonNode, "transactionChannel", this.m_TransactionChannel);
	jsonAddChild(jsonNode, "subsequentType", this.m_SubsequentType);
	return jsonNode;
}

} // SubsequentCardPaymentMethodSpecificInput
