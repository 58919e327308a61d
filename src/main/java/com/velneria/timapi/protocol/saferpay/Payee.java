package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * This is the class Payee.
 */
public class Payee extends SaferpayContainer
{
	/**
	 * International Bank Account Number (IBAN).
	 */
	private String m_Iban = null;

	/**
	 * Bank account holder name.
	 */
	private String m_HolderName = null;

	/**
	 * Bank Identification Code (BIC).
	 */
	private String m_Bic = null;

	/**
	 * Bank name.
	 */
	private String m_BankName = null;

	/**
	 * Instantiates a new payee.
	 */
	public Payee()
	{
	}

	/**
	 * Instantiates a new payee.
	 *
	 * @param other
	 *            the other
	 */
	public Payee( final Payee other )
	{
		// The four String fields are immutable, so copying references gives a full copy.
		super( other );
		this.m_Iban = other.m_Iban;
		this.m_HolderName = other.m_HolderName;
		this.m_Bic = other.m_Bic;
		this.m_BankName = other.m_BankName;
	}

	/**
	 * Constructor from JSON representation.
	 * 
	 * @param json
	 *            the json
	 */
	public Payee( final JsonNode json )
	{
		// IBAN is mandatory and read without a presence check; a missing key fails construction.
		this.m_Iban = (String)jsonGetChild( json, "IBAN" ).getValue();

		// HolderName, BIC and BankName are optional and stay null when the key is missing.
		if( jsonHasChild( json, "HolderName" ) )
		{
			this.m_HolderName = (String)jsonGetChild( json, "HolderName" ).getValue();
		}

		if( jsonHasChild( json, "BIC" ) )
		{
			this.m_Bic = (String)jsonGetChild( json, "BIC" ).getValue();
		}

		if( jsonHasChild( json, "BankName" ) )
		{
			this.m_BankName = (String)jsonGetChild( json, "BankName" ).getValue();
		}

	}

	/**
	 * Gets the iban.
	 *
	 * @return the iban
	 *           International Bank Account Number (IBAN)
	 */
	public String getIban()
	{
		return this.m_Iban;
	}

	/**
	 * Sets the iban.
	 *
	 * @param iban
	 *            the new iban
	 *            International Bank Account Number (IBAN)
	 */
	public void setIban( final String iban )
	{
		this.m_Iban = iban;
	}

	/**
	 * Gets the holder name.
	 *
	 * @return the holder name
	 *           Bank account holder name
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
	 *            Bank account holder name
	 */
	public void setHolderName( final String holderName )
	{
		this.m_HolderName = holderName;
	}

	/**
	 * Gets the bic.
	 *
	 * @return the bic
	 *           Bank Identification Code (BIC)
	 */
	public String getBic()
	{
		return this.m_Bic;
	}

	/**
	 * Sets the bic.
	 *
	 * @param bic
	 *            the new bic
	 *            Bank Identification Code (BIC)
	 */
	public void setBic( final String bic )
	{
		this.m_Bic = bic;
	}

	/**
	 * Gets the bank name.
	 *
	 * @return the bank name
	 *           Bank name
	 */
	public String getBankName()
	{
		return this.m_BankName;
	}

	/**
	 * Sets the bank name.
	 *
	 * @param bankName
	 *            the new bank name
	 *            Bank name
	 */
	public void setBankName( final String bankName )
	{
		this.m_BankName = bankName;
	}

	/**
	 * Converts the Payee to its JSon representation.
	 *
	 * @return the json node
	 */
	@Override
	public JsonNode toJsonNode()
	{
		/* create JSon container */
		JsonNode json = new JsonNode( "Payee" );

		// IBAN is always written, even when null; the optional fields are written only when set.
		jsonAddChild( json, "IBAN", this.m_Iban );
		if( this.m_HolderName != null )
		{
			jsonAddChild( json, "HolderName", this.m_HolderName );
		}
		if( this.m_Bic != null )
		{
			jsonAddChild( json, "BIC", this.m_Bic );
		}
		if( this.m_BankName != null )
		{
			jsonAddChild( json, "BankName", this.m_BankName );
		}
		return json;
	}
}
