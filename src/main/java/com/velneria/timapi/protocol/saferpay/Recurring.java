package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * This is the class Recurring.
 */
public class Recurring extends SaferpayContainer
{
	/**
	 * Supported for DirectDebit/Credit only.
	 * Recurring.
	 */
	private Boolean m_Initial = null;

	/**
	 * Instantiates a new recurring.
	 */
	public Recurring()
	{
	}

	/**
	 * Instantiates a new recurring.
	 *
	 * @param other
	 *            the other
	 */
	public Recurring( final Recurring other )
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
	public Recurring( final JsonNode json )
	{
		// Initial is required: a missing key, or a null value unboxed to boolean, aborts
		// construction.
		boolean tmpVal = (Boolean)jsonGetChild( json, "Initial" ).getValue();
		this.m_Initial = Boolean.valueOf( tmpVal );

	}

	/**
	 * Gets the initial.
	 *
	 * @return the initial
	 *           Supported for DirectDebit/Credit only.
	 *           Recurring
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
	 *            Recurring
	 */
	public void setInitial( final Boolean initial )
	{
		this.m_Initial = initial;
	}

	/**
	 * Converts the Recurring to its JSon representation.
	 *
	 * @return the json node
	 */
	@Override
	public JsonNode toJsonNode()
	{
		/* create JSon container */
		JsonNode json = new JsonNode( "Recurring" );

		// Written unconditionally, so a default-constructed Recurring sends Initial with a null
		// value.
		jsonAddChild( json, "Initial", this.m_Initial );
		return json;
	}
}
