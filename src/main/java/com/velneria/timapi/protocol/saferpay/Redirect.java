package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * This is the class Redirect.
 */
public class Redirect extends SaferpayContainer
{
	/**
	 * The unique token for the payment page.
	 */
	private String m_RedirectUrl = null;

	/**
	 * Defines whether the payment means selection is necessary (True) or not (False).
	 */
	private Boolean m_PaymentMeansRequired = null;

	/**
	 * Instantiates a new redirect.
	 */
	public Redirect()
	{
	}

	/**
	 * Instantiates a new redirect.
	 *
	 * @param other
	 *            the other
	 */
	public Redirect( final Redirect other )
	{
		super( other );
		this.m_RedirectUrl = other.m_RedirectUrl;
		this.m_PaymentMeansRequired = other.m_PaymentMeansRequired;
	}

	/**
	 * Constructor from JSON representation.
	 * 
	 * @param json
	 *            the json
	 */
	public Redirect( final JsonNode json )
	{
		// Both fields are mandatory and read without presence checks.
		this.m_RedirectUrl = (String)jsonGetChild( json, "RedirectUrl" ).getValue();
		// A null value under PaymentMeansRequired throws NullPointerException when unboxed to the
		// primitive boolean.
		boolean tmpVal = (Boolean)jsonGetChild( json, "PaymentMeansRequired" ).getValue();
		this.m_PaymentMeansRequired = Boolean.valueOf( tmpVal );

	}

	/**
	 * Gets the redirect url.
	 *
	 * @return the redirect url
	 *           The unique token for the payment page
	 */
	public String getRedirectUrl()
	{
		return this.m_RedirectUrl;
	}

	/**
	 * Sets the redirect url.
	 *
	 * @param redirectUrl
	 *            the new redirect url
	 *            The unique token for the payment page
	 */
	public void setRedirectUrl( final String redirectUrl )
	{
		this.m_RedirectUrl = redirectUrl;
	}

	/**
	 * Gets the payment means required.
	 *
	 * @return the payment means required
	 *           Defines whether the payment means selection is necessary (True) or not (False)
	 */
	public Boolean getPaymentMeansRequired()
	{
		return this.m_PaymentMeansRequired;
	}

	/**
	 * Sets the payment means required.
	 *
	 * @param paymentMeansRequired
	 *            the new payment means required
	 *            Defines whether the payment means selection is necessary (True) or not (False)
	 */
	public void setPaymentMeansRequired( final Boolean paymentMeansRequired )
	{
		this.m_PaymentMeansRequired = paymentMeansRequired;
	}

	/**
	 * Converts the Redirect to its JSon representation.
	 *
	 * @return the json node
	 */
	@Override
	public JsonNode toJsonNode()
	{
		/* create JSon container */
		JsonNode json = new JsonNode( "Redirect" );

		// Both fields are always written, even when null.
		jsonAddChild( json, "RedirectUrl", this.m_RedirectUrl );
		jsonAddChild( json, "PaymentMeansRequired", this.m_PaymentMeansRequired );
		return json;
	}
}
