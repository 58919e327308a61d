package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * This is the class Installment.
 */
public class Installment extends SaferpayContainer
{
	/**
	 * Supported for DirectDebit/Credit only.
	 */
	private Boolean m_Initial = null;

	/**
	 * Instantiates a new installment.
	 */
	public Installment()
	{
	}

	/**
	 * Instantiates a new installment.
	 *
	 * @param other
	 *            the other
	 */
	public Installment( final Installment other )
	{
		super( other );
		this.m_Initial = other.m_Initial;
	}

	/**
	 * Constructor from JSON representation.
	 * 
	 * @param json
	 *            the json
	 */
	public Installment( final JsonNode json )
	{
		// Initial is mandatory here: a missing key fails, and a null value fails when unboxed to
		// the primitive boolean.
		boolean tmpVal = (Boolean)jsonGetChild( json, "Initial" ).getValue();
		this.m_Initial = Boolean.valueOf( tmpVal );

	}

	/**
	 * Gets the initial.
	 *
	 * @return the initial
	 *           Supported for DirectDebit/Credit only.
	 */
	public Boolean getInitial()
	{
		return this.m_Initial;
	}

	/**
	 * Sets the initial.
	 *
	 * @param initial
	 *            the new initial
	 *            Supported for DirectDebit/Credit only.
	 */
	public void setInitial( final Boolean initial )
	{
		this.m_Initial = initial;
	}

	/**
	 * Converts the Installment to its JSon representation.
	 *
	 * @return the json node
	 */
	@Override
	public JsonNode toJsonNode()
	{
		/* create JSon container */
		JsonNode json = new JsonNode( "Installment" );

		// Initial is written even when null, unlike the optional fields of the other containers.
		jsonAddChild( json, "Initial", this.m_Initial );
		return json;
	}
}
