/*
 * Holds three optional strings, a payment reference and a start and end date, and converts them to
 * and from a JsonNode named paymentproduct5500SpecificOutput. The dates stay as the strings read
 * from the JSON, with no parsing and no check that the start precedes the end. Null fields are
 * skipped on output, and absent keys stay null on input.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class Paymentproduct5500specificOutput extends OgoneContainer
{
	public Paymentproduct5500specificOutput()
	{
		this.m_PaymentReference = null;
		this.m_PaymentStartDate = null;
		this.m_PaymentEndDate = null;
	}

	public Paymentproduct5500specificOutput( final Paymentproduct5500specificOutput src )
	{
		super(src);
		// All three fields are Strings, so sharing the references leaves the copy independent in
		// effect.
		this.m_PaymentReference = src.m_PaymentReference;
		this.m_PaymentStartDate = src.m_PaymentStartDate;
		this.m_PaymentEndDate = src.m_PaymentEndDate;
	}

	public Paymentproduct5500specificOutput( final JsonNode json )
	{
		this.m_PaymentReference = null;
		this.m_PaymentStartDate = null;
		this.m_PaymentEndDate = null;

		// Each key is checked on its own, so any subset of the three can be present.
		if ( jsonHasChild(json, "paymentReference") ) {
			this.m_PaymentReference = (String)jsonGetChild(json, "paymentReference").getValue();
		}
		if ( jsonHasChild(json, "paymentStartDate") ) {
			// The date string is taken as stored; a value that is not a String fails the cast with
			// ClassCastException.
			this.m_PaymentStartDate = (String)jsonGetChild(json, "paymentStartDate").getValue();
		}
		if ( jsonHasChild(json, "paymentEndDate") ) {
			this.m_PaymentEndDate = (String)jsonGetChild(json, "paymentEndDate").getValue();
		}
	}

	/* getters and setters */

	public String getPaymentReference()
	{
		return this.m_PaymentReference;
	}

	public void setPaymentReference( final String par )
	{
		this.m_PaymentReference = par;
	}

	public String getPaymentStartDate()
	{
		return this.m_PaymentStartDate;
	}

	public void setPaymentStartDate( final String par )
	{
		this.m_PaymentStartDate = par;
	}

	public String getPaymentEndDate()
	{
		return this.m_PaymentEndDate;
	}

	public void setPaymentEndDate( final String par )
	{
		this.m_PaymentEndDate = par;
	}

	/* methods to overwrite */

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode json = new JsonNode( "paymentproduct5500SpecificOutput" );

		/* add properties */

		if ( this.m_PaymentReference != null ) {
			// Each field is written only when non-null, so an empty instance yields a node with no
			// children.
			jsonAddChild( json, "paymentReference", this.m_PaymentReference );
		} /* endif */
		if ( this.m_PaymentStartDate != null ) {
			jsonAddChild( json, "paymentStartDate", this.m_PaymentStartDate );
		} /* endif */
		if ( this.m_PaymentEndDate != null ) {
			jsonAddChild( json, "paymentEndDate", this.m_PaymentEndDate );
		} /* endif */

		/* return JSon-node */

		return json;
	}

	private String m_PaymentReference;
	private String m_PaymentStartDate;
	private String m_PaymentEndDate;
}
