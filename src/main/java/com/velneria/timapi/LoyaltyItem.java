package com.velneria.timapi;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is mutable and holds item data for loyalty processing. The lists are never null
 * unless replaced by a copy of a null list.
 */
public class LoyaltyItem
{
    private String itemId;
    private String prodDescription;
    private Amount amount;
    private ItemQuantity itemQuantity;
    private Amount amountTotal;
    private List<LoyaltyDiscount> loyaltyDiscounts;
    private List<LoyaltyCoupon> loyaltyCoupons;
    private DisplayProductInfo displayProductInfo;

    public LoyaltyItem()
    {
        this.itemId = null;
        this.prodDescription = null;
        this.amount = null;
        this.itemQuantity = null;
        this.amountTotal = null;
        this.loyaltyDiscounts = new ArrayList<LoyaltyDiscount>();
        this.loyaltyCoupons = new ArrayList<LoyaltyCoupon>();
        this.displayProductInfo = null;
    }

    /**
     * Fields are first reset to defaults and then overwritten from the source. The lists are new
     * but share their elements, and amounts and quantity are shared by reference.
     */
    public LoyaltyItem(final LoyaltyItem source)
    {
        this.itemId = null;
        this.prodDescription = null;
        this.amount = null;
        this.itemQuantity = null;
        this.amountTotal = null;
        this.loyaltyDiscounts = new ArrayList<LoyaltyDiscount>();
        this.loyaltyCoupons = new ArrayList<LoyaltyCoupon>();
        this.displayProductInfo = null;
        this.itemId = source.itemId;
        this.prodDescription = source.prodDescription;
        this.amount = source.amount;
        this.itemQuantity = source.itemQuantity;
        this.amountTotal = source.amountTotal;
        // A source with a null list throws NullPointerException here.
        this.loyaltyDiscounts = new ArrayList<LoyaltyDiscount>(source.loyaltyDiscounts);
        this.loyaltyCoupons = new ArrayList<LoyaltyCoupon>(source.loyaltyCoupons);
        // Only DisplayProductInfo is deep copied, through its own copy constructor.
        this.displayProductInfo = source.displayProductInfo != null ? new DisplayProductInfo(source.displayProductInfo) : null;
    }

    /**
     * Item identifier. Possibly null. Note may be Printable Extended ASCII so toSupportedString should be called.
     */
    public String getItemId()
    {
        return this.itemId;

    }

    /**
     * Item identifier. Possibly null.
     */
    public void setItemId(final String itemId)
    {
        this.itemId = itemId;
    }

    /**
     * Product description. Possibly null. Note may be Printable Extended ASCII so toSupportedString should be called.
     */
    public String getProdDescription()
    {
        return this.prodDescription;
    }

    /**
     * Set product description. null or an empty is allowed.
     */
    public void setProdDescription(final String prodDescription)
    {
        this.prodDescription = prodDescription;
    }

    /**
     * Get product amount sold, possibly null.
     */
    public Amount getAmount()
    {
        return this.amount;
    }

    /**
     * Set amount sold, possibly null.
     */
    public void setAmount(final Amount amount)
    {
        this.amount = amount;
    }

    /**
     * Get quantity.
     */
    public ItemQuantity getItemQuantity()
    {
        return this.itemQuantity;
    }

    /**
     * Set quantity of items purchased.
     */
    public void setItemQuantity(final ItemQuantity itemQuantity)
    {
        this.itemQuantity = itemQuantity;
    }

    /**
     * Get total amount, possibly null.
     */
    public Amount getAmountTotal()
    {
        return this.amountTotal;
    }

    /**
     * Set total amount, possibly null.
     */
    public void setAmountTotal(final Amount amountTotal)
    {
        this.amountTotal = amountTotal;
    }

    /**
     * Get discounts, never null, possibly empty.
     */
    public List<LoyaltyDiscount> getLoyaltyDiscounts()
    {
        // The live list is returned, so callers add discounts by changing it directly.
        return this.loyaltyDiscounts;
    }

    /**
     * Get coupons.
     */
    public List<LoyaltyCoupon> getLoyaltyCoupons()
    {
        // The live list is returned, and changes to it show in this item.
        return this.loyaltyCoupons;
    }

    /**
     * Get display product information.
     */
    public DisplayProductInfo getDisplayProductInfo()
    {
        return this.displayProductInfo;
    }

    /**
     * Set display product information.
     */
    public void setDisplayProductInfo(final DisplayProductInfo displayProductInfo)
    {
        this.displayProductInfo = displayProductInfo;
    }
}
