package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * This is the class Card.
 */
public class Card extends SaferpayContainer
{
	/**
	 * The masked credit card number.
	 */
	private String m_MaskedNumber = null;

	/**
	 * The expiration year.
	 */
	private Long m_ExpYear = null;

	/**
	 * The expiration month (1-Jan, 12-Dec).
	 */
	private Long m_ExpMonth = null;

	/**
	 * The name of the card holder.
	 */
	private String m_HolderName = null;

	/**
	 * The card verification code.
	 */
	private String m_VerificationCode = null;

	/**
	 * Instantiates a new card.
	 */
	public Card()
	{
	}

	/**
	 * Instantiates a new card.
	 *
	 * @param other
	 *            the other
	 */
	public Card( final Card other )
	{
		// All fields are immutable String or Long values, so copying references suffices.
		super( other );
		this.m_MaskedNumber = other.m_MaskedNumber;
		this.m_ExpYear = other.m_ExpYear;
		this.m_ExpMonth = other.m_ExpMonth;
		this.m_HolderName = other.m_HolderName;
		this.m_VerificationCode = other.m_VerificationCode;
	}

	/**
	 * Constructor from JSON representation.
	 * 
	 * @param json
	 *            the json
	 */
	public Card( final JsonNode json )
	{
		// MaskedNumber, ExpYear and ExpMonth are mandatory: they are read without presence checks,
		// so a missing key fails construction.
		this.m_MaskedNumber = (String)jsonGetChild( json, "MaskedNumber" ).getValue();
		{
			// The year is taken as sent; no range check or two-to-four-digit conversion is done.
			long tmpVal = (Long)jsonGetChild( json, "ExpYear" ).getValue();
			this.m_ExpYear = Long.valueOf( tmpVal );
		}
		{
			// The month is not checked to lie in 1 to 12.
			long tmpVal = (Long)jsonGetChild( json, "ExpMonth" ).getValue();
			this.m_ExpMonth = Long.valueOf( tmpVal );
		}

		// Holder name and verification code are optional and remain null when missing.
		if( jsonHasChild( json, "HolderName" ) )
		{
			this.m_HolderName = (String)jsonGetChild( json, "HolderName" ).getValue();
		}

		if( jsonHasChild( json, "VerificationCode" ) )
		{
			this.m_VerificationCode = (String)jsonGetChild( json, "VerificationCode" ).getValue();
		}

	}

	/**
	 * Gets the masked number.
	 *
	 * @return the masked number
	 *           The masked credit card number
	 */
	public String getMaskedNumber()
	{
		return this.m_MaskedNumber;
	}

	/**
	 * Sets the masked number.
	 *
	 * @param maskedNumber
	 *            the new masked number
	 *            The masked credit card number
	 */
	public void setMaskedNumber( final String maskedNumber )
	{
		this.m_MaskedNumber = maskedNumber;
	}

	/**
	 * Gets the exp year.
	 *
	 * @return the exp year
	 *           The expiration year
	 */
	public Long getExpYear()
	{
		return this.m_ExpYear;
	}

	/**
	 * Sets the exp year.
	 *
	 * @param expYear
	 *            the new exp year
	 *            The expiration year
	 */
	public void setExpYear( final Long expYear )
	{
		this.m_ExpYear = expYear;
	}

	/**
	 * Gets the exp month.
	 *
	 * @return the exp month
	 *           The expiration month (1-Jan, 12-Dec)
	 */
	public Long getExpMonth()
	{
		return this.m_ExpMonth;
	}

	/**
	 * Sets the exp month.
	 *
	 * @param expMonth
	 *            the new exp month
	 *            The expiration month (1-Jan, 12-Dec)
	 */
	public void setExpMonth( final Long expMonth )
	{
		this.m_ExpMonth = expMonth;
	}

	/**
	 * Gets the holder name.
	 *
	 * @return the holder name
	 *           The name of the card holder
	 */
	public String getHolderName()
	{
		return this.m_HolderName;
	}

	/**
	 * Sets the holder name.
	 *
	 * @param holderName
	 *            the new holder name
	 *            The name of the card holder
	 */
	public void setHolderName( final String holderName )
	{
		this.m_HolderName = holderName;
	}

	/**
	 * Gets the verification code.
	 *
	 * @return the verification code
	 *           The card verification code
	 */
	public String getVerificationCode()
	{
		return this.m_VerificationCode;
	}

	/**
	 * Sets the verification code.
	 *
	 * @param verificationCode
	 *            the new verification code
	 *            The card verification code
	 */
	public void setVerificationCode( final String verificationCode )
	{
		this.m_VerificationCode = verificationCode;
	}

	/**
	 * Converts the Card to its JSon representation.
	 *
	 * @return the json node
	 */
	@Override
	public JsonNode toJsonNode()
	{
		/* create JSon container */
		JsonNode json = new JsonNode( "Card" );

		// The three mandatory fields are written even when null, so a default-constructed Card
		// serialises them with null values.
		jsonAddChild( json, "MaskedNumber", this.m_MaskedNumber );
		jsonAddChild( json, "ExpYear", this.m_ExpYear );
		jsonAddChild( json, "ExpMonth", this.m_ExpMonth );
		if( this.m_HolderName != null )
		{
			jsonAddChild( json, "HolderName", this.m_HolderName );
		}
		// The verification code is only sent when set; leaving it null keeps it out of the output.
		if( this.m_VerificationCode != null )
		{
			jsonAddChild( json, "VerificationCode", this.m_VerificationCode );
		}
		return json;
	}
}
