package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * This is the class RegisterAlias.
 */
public class RegisterAlias extends SaferpayContainer
{
	/**
	 * Setting the value of IdGenerator to RANDOM makes the call return a randomly generated token.
	 * Setting the value to NONE enables the user to set the token himself in the Id field.
	 * NONE (Default).
	 */
	private String m_IdGenerator = null;

	/**
	 * In case no token should be generated this field is used in order to set the text with which is used in order to create the token.
	 */
	private String m_Id = null;

	/**
	 * Defines the lifetime of the token in days.
	 * If the Lifetime is not set the token is valid as long as it is used within 3 years.
	 */
	private Long m_Lifetime = null;

	/**
	 * Instantiates a new register alias.
	 */
	public RegisterAlias()
	{
	}

	/**
	 * Instantiates a new register alias.
	 *
	 * @param other
	 *            the other
	 */
	public RegisterAlias( final RegisterAlias other )
	{
		// All fields are immutable String or Long values, so the copy is independent of the
		// source.
		super( other );
		this.m_IdGenerator = other.m_IdGenerator;
		this.m_Id = other.m_Id;
		this.m_Lifetime = other.m_Lifetime;
	}

	/**
	 * Constructor from JSON representation.
	 * 
	 * @param json
	 *            the json
	 */
	public RegisterAlias( final JsonNode json )
	{
		// All three keys are optional; absent ones stay null rather than taking the documented
		// NONE default, which is left to the server.
		if( jsonHasChild( json, "IdGenerator" ) )
		{
			this.m_IdGenerator = (String)jsonGetChild( json, "IdGenerator" ).getValue();
		}

		// Id is read whether or not IdGenerator is NONE; no rule between the two fields is
		// enforced here.
		if( jsonHasChild( json, "Id" ) )
		{
			this.m_Id = (String)jsonGetChild( json, "Id" ).getValue();
		}

		if( jsonHasChild( json, "Lifetime" ) )
		{
			// Unboxing throws NullPointerException if Lifetime is present with a null value; the
			// number of days is not range-checked.
			long tmpVal = (Long)jsonGetChild( json, "Lifetime" ).getValue();
			this.m_Lifetime = Long.valueOf( tmpVal );
		}

	}

	/**
	 * Gets the id generator.
	 *
	 * @return the id generator
	 *           Setting the value of IdGenerator to RANDOM makes the call return a randomly generated token
	 *           Setting the value to NONE enables the user to set the token himself in the Id field
	 *           NONE (Default)
	 */
	public String getIdGenerator()
	{
		return this.m_IdGenerator;
	}

	/**
	 * Sets the id generator.
	 *
	 * @param idGenerator
	 *            the new id generator
	 *            Setting the value of IdGenerator to RANDOM makes the call return a randomly generated token
	 *            Setting the value to NONE enables the user to set the token himself in the Id field
	 *            NONE (Default)
	 */
	public void setIdGenerator( final String idGenerator )
	{
		this.m_IdGenerator = idGenerator;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 *           In case no token should be generated this field is used in order to set the text with which is used in order to create the token.
	 */
	public String getId()
	{
		return this.m_Id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id
	 *            the new id
	 *            In case no token should be generated this field is used in order to set the text with which is used in order to create the token.
	 */
	public void setId( final String id )
	{
		this.m_Id = id;
	}

	/**
	 * Gets the lifetime.
	 *
	 * @return the lifetime
	 *           Defines the lifetime of the token in days
	 *           If the Lifetime is not set the token is valid as long as it is used within 3 years.
	 */
	public Long getLifetime()
	{
		return this.m_Lifetime;
	}

	/**
	 * Sets the lifetime.
	 *
	 * @param lifetime
	 *            the new lifetime
	 *            Defines the lifetime of the token in days
	 *            If the Lifetime is not set the token is valid as long as it is used within 3 years.
	 */
	public void setLifetime( final Long lifetime )
	{
		this.m_Lifetime = lifetime;
	}

	/**
	 * Converts the RegisterAlias to its JSon representation.
	 *
	 * @return the json node
	 */
	@Override
	public JsonNode toJsonNode()
	{
		/* create JSon container */
		JsonNode json = new JsonNode( "RegisterAlias" );

		// A null IdGenerator is omitted, so the server-side default applies, not a value set here.
		if( this.m_IdGenerator != null )
		{
			jsonAddChild( json, "IdGenerator", this.m_IdGenerator );
		}
		if( this.m_Id != null )
		{
			jsonAddChild( json, "Id", this.m_Id );
		}
		// Leaving Lifetime null omits it, which selects the server's default lifetime rather than
		// sending 0.
		if( this.m_Lifetime != null )
		{
			jsonAddChild( json, "Lifetime", this.m_Lifetime );
		}
		return json;
	}
}
