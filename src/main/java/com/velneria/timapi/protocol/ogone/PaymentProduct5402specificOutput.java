/*
 * Wraps a single optional brand string and converts it to and from a JsonNode named
 * paymentProduct5402SpecificOutput, leaving the brand child out when it is null.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class PaymentProduct5402specificOutput extends OgoneContainer
{
	public PaymentProduct5402specificOutput()
	{
		this.m_Brand = null;
	}

	public PaymentProduct5402specificOutput( final PaymentProduct5402specificOutput src )
	{
		super(src);
		// Sharing the String is enough, since it cannot change.
		this.m_Brand = src.m_Brand;
	}

	public PaymentProduct5402specificOutput( final JsonNode json )
	{
		this.m_Brand = null;

		// Without a brand key the field stays null, and toJsonNode then returns a node with no
		// children.
		if ( jsonHasChild(json, "brand") ) {
			this.m_Brand = (String)jsonGetChild(json, "brand").getValue();
		}
	}

	/* getters and setters */

	public String getBrand()
	{
		return this.m_Brand;
	}

	public void setBrand( final String par )
	{
		this.m_Brand = par;
	}

	/* methods to overwrite */

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode json = new JsonNode( "paymentProduct5402SpecificOutput" );

		/* add properties */

		if ( this.m_Brand != null ) {
			jsonAddChild( json, "brand", this.m_Brand );
		} /* endif */

		/* return JSon-node */

		return json;
	}

	private String m_Brand;
}
