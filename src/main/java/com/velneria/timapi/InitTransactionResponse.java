package com.velneria.timapi;

import com.velneria.timapi.constants.Reason;

/**
 * Response data structure from Initialisation.initTransaction.
 */
public class InitTransactionResponse
{
	private final Reason reason;
	private final CardData cardData;

	/**
	 * InitTransactionResponse constructor.
	 *
	 * @param reason Reason supplied for the fallback.
	 * @param cardData Card data, possibly null.
	 */
	public InitTransactionResponse(final Reason reason,
	                               final CardData cardData)
	{
		// Both values are stored as given; cardData may be null when no card data could be read.
		this.reason = reason;
		this.cardData = cardData;
	}

	/**
	 * Reason given for the fallback.
	 * @return Reason given for the fallback.
	 */
	public Reason getReason()
	{
		return reason;
	}

	/**
	 * Card data.
	 * @return Card data, possibly null if it can not be read.
	 */
	public CardData getCardData()
	{
		return cardData;
	}

	@Override
	public String toString()
	{
		return getClass().getCanonicalName() +
				"(reason=" + reason +
				" cardData=" + cardData + ')';
	}
}
