/*
 * Wraps one optional Payment and converts it to and from a JsonNode named paymentResult, leaving
 * the payment child out when the field is null.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class PaymentResult extends OgoneContainer
{
	public PaymentResult()
	{
		this.m_Payment = null;
	}

	public PaymentResult( final PaymentResult src )
	{
		super(src);
		// The copy gets its own Payment built by Payment's copy constructor instead of the
		// source's reference.
		this.m_Payment = src.m_Payment != null ? new Payment(src.m_Payment) : null;
	}

	public PaymentResult( final JsonNode json )
	{
		this.m_Payment = null;

		// A missing payment key leaves the field null; a present one is parsed by Payment itself.
		if ( jsonHasChild(json, "payment") ) {
			this.m_Payment = new Payment( jsonGetChild(json, "payment") );
		}
	}

	/* getters and setters */

	public Payment getPayment()
	{
		return this.m_Payment;
	}

	public void setPayment( final Payment par )
	{
		this.m_Payment = par;
	}

	/* methods to overwrite */

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode json = new JsonNode( "paymentResult" );

		/* add properties */

		if ( this.m_Payment != null ) {
			jsonAddChild( json, "payment", this.m_Payment );
		} /* endif */

		/* return JSon-node */

		return json;
	}

	private Payment m_Payment;
}
