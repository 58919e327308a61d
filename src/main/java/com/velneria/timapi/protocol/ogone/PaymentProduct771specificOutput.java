/*
 * Wraps a single optional mandateReference string and converts it to and from a JsonNode named
 * paymentProduct771SpecificOutput. The child is written only when the field is non-null.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class PaymentProduct771specificOutput extends OgoneContainer
{
	public PaymentProduct771specificOutput()
	{
		this.m_MandateReference = null;
	}

	public PaymentProduct771specificOutput( final PaymentProduct771specificOutput src )
	{
		super(src);
		// The String reference is shared, which cannot leak changes because Strings are immutable.
		this.m_MandateReference = src.m_MandateReference;
	}

	public PaymentProduct771specificOutput( final JsonNode json )
	{
		this.m_MandateReference = null;

		// An absent mandateReference key leaves the field null. A present key must hold a String,
		// or the cast throws ClassCastException.
		if ( jsonHasChild(json, "mandateReference") ) {
			this.m_MandateReference = (String)jsonGetChild(json, "mandateReference").getValue();
		}
	}

	/* getters and setters */

	public String getMandateReference()
	{
		return this.m_MandateReference;
	}

	public void setMandateReference( final String par )
	{
		this.m_MandateReference = par;
	}

	/* methods to overwrite */

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode json = new JsonNode( "paymentProduct771SpecificOutput" );

		/* add properties */

		if ( this.m_MandateReference != null ) {
			jsonAddChild( json, "mandateReference", this.m_MandateReference );
		} /* endif */

		/* return JSon-node */

		return json;
	}

	private String m_MandateReference;
}
