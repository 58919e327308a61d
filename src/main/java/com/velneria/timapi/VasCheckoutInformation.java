package com.velneria.timapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * VAS data (e.g. Loyalty, Coupon) of the checkout process.
 */
public class VasCheckoutInformation {

	private final List<LoyaltyCoupon> loyaltyCoupons;

	private final List<LoyaltyInformation> loyaltyInformation;

	private final Boolean provideBasket;

	private final List<VasInformationList> vasInformationList;

	public VasCheckoutInformation(
			List<LoyaltyCoupon> loyaltyCoupons,
			List<LoyaltyInformation> loyaltyInformation,
			Boolean provideBasket,
			List<VasInformationList> vasInformationList)
	{
		// Each coupon is copied through its copy constructor and then wrapped as unmodifiable. A
		// null argument stays null rather than becoming an empty list.
		if (loyaltyCoupons != null)
		{
			List<LoyaltyCoupon> loyaltyCouponList = new ArrayList<>();
			for(LoyaltyCoupon loyaltyCoupon : loyaltyCoupons)
			{
				loyaltyCouponList.add(new LoyaltyCoupon(loyaltyCoupon));
			}

			// Unmodifiable copy, so callers cannot change it
			this.loyaltyCoupons = Collections.unmodifiableList(loyaltyCouponList);
		} else
		{
			this.loyaltyCoupons = null;
		}

		// Same deep copy as for the coupons; null is preserved so the getter can tell "not
		// transmitted" apart from empty.
		if (loyaltyInformation != null)
		{
			List<LoyaltyInformation> loyaltyInformationList = new ArrayList<>();
			for(LoyaltyInformation item : loyaltyInformation)
			{
				loyaltyInformationList.add(new LoyaltyInformation(item));
			}
			
			// Unmodifiable copy, so callers cannot change it
			this.loyaltyInformation = Collections.unmodifiableList(loyaltyInformationList);
		}else
		{
			this.loyaltyInformation = null;
		}
		
		this.provideBasket = provideBasket;
		
		// Only a shallow copy is made here: the list stays modifiable, its elements are shared,
		// and the getter returns the list itself.
		if(vasInformationList != null)
		{
			this.vasInformationList = new ArrayList<>(vasInformationList);
		}
		else
		{
			this.vasInformationList = null;
		}
	}

	/**
	 * Gets the coupons.
	 * If null was transmitted for the parameter, this method returns null.
	 */
	public List<LoyaltyCoupon> getLoyaltyCoupons() {
		return this.loyaltyCoupons;
	}

	/**
	 * Gets the list of loyalty information.
	 * If null was transmitted for the parameter, this method returns null.
	 */
	public List<LoyaltyInformation> getLoyaltyInformation() {
		return this.loyaltyInformation;
	}

	/**
	 * Gets the provideBasket flag.
	 */
	public Boolean getProvideBasket() {
		return this.provideBasket;
	}

	/**
	 * Gets the list of vas data.
	 * If null was transmitted for the parameter, this method returns null.
	 */
	public List<VasInformationList> getVasInformationList() {
		return vasInformationList;
	}
}
