package com.velneria.timapi;

import com.velneria.timapi.constants.LoyaltyFunctionType;

/**
 * Loyalty information read from the loyalty transaction creation process.
 */
public class LoyaltyInformation
{
	/**
	 * The byte arrays are shared with whoever supplied them, so later changes to those arrays show
	 * here and through the getters.
	 */
	private final byte[] value;
	private final String loyaltyInfoType;
	private final LoyaltyFunctionType loyaltyFunctionType;
	private final byte[] loyaltyNumber;
	
	public LoyaltyInformation(
		final byte[] value, 
		final String loyaltyInfoType,
		final LoyaltyFunctionType loyaltyFunctionType, 
		final byte[] loyaltyNumber)
	{
		this.value = value;
		this.loyaltyInfoType = loyaltyInfoType;
		this.loyaltyFunctionType = loyaltyFunctionType;
		this.loyaltyNumber = loyaltyNumber;
	}

	/**
	 * This constructor leaves the function type and loyalty number null.
	 */
	public LoyaltyInformation(
		final byte[] value, 
		final String loyaltyInfoType)
	{
		this.value = value;
		this.loyaltyInfoType = loyaltyInfoType;
		this.loyaltyFunctionType = null;
		this.loyaltyNumber = null;
	}

	/**
	 * This copy is shallow: it shares the same byte arrays as the source.
	 */
	public LoyaltyInformation(final LoyaltyInformation source)
	{
		this.value = source.value;
		this.loyaltyInfoType = source.loyaltyInfoType;
		this.loyaltyFunctionType = source.loyaltyFunctionType;
		this.loyaltyNumber = source.loyaltyNumber;
	}
	
	/**
	 * Get the loyalty value. The loyalty value is the loyalty information as defined in
	 * EMVCo. Beware that due to padding (check length) the loyalty value
	 * might contain extra zeros at the beginning. An example is shown below:<br><br>
	 * Loyalty value length = 4<br>
	 * Loyalty value = 0000304E000003E8<br>
	 * which has to be interpreted as:<br>
	 * 304E000003E8<br>
	 * BCD encoding: representation of character '1' = Tag<br>
	 * BCD encoding: representation of character '3' = Length<br>
	 * BCD encoding: representation of character ‘0’ and ‘4’ = Value<br>
	 * BCD encoding: representation of character ‘N’ and ‘(’ = RFU<br>
	 * 
	 * @return Loyalty value, possibly null.
	 */
	public byte[] getValue()
	{
		return value != null ? value : null;
	}
	
	/**
	 * Get Loyalty type.
	 * 
	 * @return Loyalty type, possibly null or empty.
	 */
	public String getLoyaltyInfoType()
	{
		return loyaltyInfoType != null ? loyaltyInfoType : null;
	}
	
	/**
	 * Get Loyalty function type.
	 * 
	 * @return Loyalty function type, possibly null.
	 */
	public LoyaltyFunctionType getLoyaltyFunctionType()
	{
		return loyaltyFunctionType != null ? loyaltyFunctionType : null;
	}
	
	/**
	 * Get Loyalty number.
	 * 
	 * @return Loyalty number, possibly null or empty.
	 */
	public byte[] getLoyaltyNumber()
	{
		return loyaltyNumber != null ? loyaltyNumber : null;
	}

	@Override
	public String toString()
	{
		// The quote placement is uneven, so the output is not meant to be parsed.
		return getClass().getCanonicalName() + "(value=" + ConversionHelper.byteOrNullToHexString(this.value) +
			"' loyaltyInfoType='" + loyaltyInfoType +
			"' loyaltyFunctionType=" + loyaltyFunctionType +
			" loyaltyNumber=" + ConversionHelper.byteOrNullToHexString(this.loyaltyNumber) +
			"')";
	}
}
