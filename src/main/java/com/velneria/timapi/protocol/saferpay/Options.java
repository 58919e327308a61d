package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * This is the class Options.
 */
public class Options extends SaferpayContainer
{
	/**
	 * Defines if the payer invokes a webservice call to SaferPay to confirm the final status of the payment (True) or not (False).
	 */
	private Boolean m_PreAuth = null;

	/**
	 * Instantiates a new options.
	 */
	public Options()
	{
	}

	/**
	 * Instantiates a new options.
	 *
	 * @param other
	 *            the other
	 */
	public Options( final Options other )
	{
		super( other );
		this.m_PreAuth = other.m_PreAuth;
	}

	/**
	 * Constructor from JSON representation.
	 * 
	 * @param json
	 *            the json
	 */
	public Options( final JsonNode json )
	{
		// PreAuth is optional; absence leaves null, which differs from an explicit false.
		if( jsonHasChild( json, "PreAuth" ) )
		{
			// Unboxing throws NullPointerException if the key exists with a null value.
			boolean tmpVal = (Boolean)jsonGetChild( json, "PreAuth" ).getValue();
			this.m_PreAuth = Boolean.valueOf( tmpVal );
		}

	}

	/**
	 * Gets the pre auth.
	 *
	 * @return the pre auth
	 *           Defines if the payer invokes a webservice call to SaferPay to confirm the final status of the payment (True) or not (False).
	 */
	public Boolean getPreAuth()
	{
		return this.m_PreAuth;
	}

	/**
	 * Sets the pre auth.
	 *
	 * @param preAuth
	 *            the new pre auth
	 *            Defines if the payer invokes a webservice call to SaferPay to confirm the final status of the payment (True) or not (False).
	 */
	public void setPreAuth( final Boolean preAuth )
	{
		this.m_PreAuth = preAuth;
	}

	/**
	 * Converts the Options to its JSon representation.
	 *
	 * @return the json node
	 */
	@Override
	public JsonNode toJsonNode()
	{
		/* create JSon container */
		JsonNode json = new JsonNode( "Options" );

		// Only a set value is written, so false is sent but null is left out.
		if( this.m_PreAuth != null )
		{
			jsonAddChild( json, "PreAuth", this.m_PreAuth );
		}
		return json;
	}
}
