package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * This is the class Billpay.
 */
public class Billpay extends SaferpayContainer
{
	/**
	 * Defines in how many days the payment will be debited.
	 * If the order is paid the day before the booking date 1 must be set.
	 * If the order is paid day of the booking date 0 must be set.
	 * Only needed when PaymentMethod = BILLPAY. The debiting must happen within the given certification period. 
	 */
	private Long m_DelayInDays = null;

	/**
	 * Instantiates a new Billpay.
	 */
	public Billpay()
	{
	}

	/**
	 * Instantiates a new Billpay.
	 *
	 * @param other
	 *            the other
	 */
	public Billpay( final Billpay other )
	{
		// Long is immutable, so sharing the boxed value is a full copy.
		super( other );
		this.m_DelayInDays = other.m_DelayInDays;
	}

	/**
	 * Constructor from JSON representation.
	 * 
	 * @param json
	 *            the json
	 */
	public Billpay( final JsonNode json )
	{
		// Absent DelayInDays leaves the field null, which is distinct from an explicit 0 for
		// debiting on the booking day.
		if( jsonHasChild( json, "DelayInDays" ) )
		{
			// Unboxing into a primitive long throws NullPointerException if the node exists but
			// holds a null value, and ClassCastException if it holds a non-Long number.
			long tmpVal = (Long)jsonGetChild( json, "DelayInDays" ).getValue();
			this.m_DelayInDays = Long.valueOf( tmpVal );
		}

	}

	/**
	 * Gets the delay in days.
	 *
	 * @return the delay in days
	 *           Defines in how many days the payment will be debited
	 *           If the order is paid the day before the booking date 1 must be set
	 *           If the order is paid day of the booking date 0 must be set
	 *           Only needed when PaymentMethod = BILLPAY
	 *           The debiting must happen within the given certification period
	 */
	public Long getDelayInDays()
	{
		return this.m_DelayInDays;
	}

	/**
	 * Sets the delay in days.
	 *
	 * @param delayInDays
	 *            the new delay in days
	 *            Defines in how many days the payment will be debited
	 *            If the order is paid the day before the booking date 1 must be set
	 *            If the order is paid day of the booking date 0 must be set
	 *            Only needed when PaymentMethod = BILLPAY
	 *            The debiting must happen within the given certification period
	 */
	public void setDelayInDays( final Long delayInDays )
	{
		this.m_DelayInDays = delayInDays;
	}

	/**
	 * Converts the Billpay to its JSon representation.
	 *
	 * @return the json node
	 */
	@Override
	public JsonNode toJsonNode()
	{
		/* create JSon container */
		JsonNode json = new JsonNode( "Billpay" );

		// Null is left out, but 0 is written, so 0 and "not set" stay distinguishable on the wire.
		if( this.m_DelayInDays != null )
		{
			jsonAddChild( json, "DelayInDays", this.m_DelayInDays );
		}
		return json;
	}
}
