package com.velneria.timapi;

/**
 * A basket item (entry of receipt).
 *
 * <p>Either amount (item amount) or amountDiscount (discount line) or
 * amount with amountDiscount (so called "Plain Old Display" / POD line) are set.</p>
 *
 * <p>Members authResult, loyaltyId are only set if loyalty processing was
 * active.</p>
 *
 * <p>If loyalty processing was active:</p>
 * <ul>
 * <li>For an amount basket item, the item amount after loyalty processing (but
 * before adding general discounts) is set in amount and amountDiscount is not set.</li>
 * <li>For a discount line, the item amount after loyalty processing is set in amount
 * and the discount amount is set in amountDiscount.</li>
 * <li>For a POD line, the item amount before loyalty processing is set in
 * amount, the applied discount is set in amountDiscount and the authResult and
 * loyaltyId. Since loyalty applications can specify more than one item to
 * discount in their authResult, this has to be matched with loyaltyId.</li>
 * </ul>
 *
 * <p>If loyalty processing was not active:</p>
 * <ul>
 * <li>For an amount basket item, the item amount is set in amount and amountDiscount is not set.</li>
 * <li>For a POD line, the the item amount is set in amount and the applied
 * discount is set in amountDiscount.</li>
 * <li>The discount line is not used in this case.</li>
 * </ul>
 */
public class BasketItem {

  /**
   * Every field starts as null, so "not set" is always null and callers must check for it before
   * use.
   */
  private Long authResult = null;
  private String itemId = null;
  private String loyaltyId = null;
  private Amount amount = null;
  private Amount amountTotal = null;
  private AmountDiscount amountDiscount = null;
  private Amount amountTax = null;
  private Amount amountGross = null;
  private Amount unitAmountDiscount = null;
  private Amount unitAmountGross = null;
  private ItemQuantity itemQuantity = null;
  private String prodDescription = null;
  private Integer petrolPumpNumber = null;


  /**
   * Creates a new basket item.
   */
  public BasketItem() {
  }

  /**
   * Creates a basket item as a copy of another basket item.
   *
   * @param b The basket item to copy.
   */
  public BasketItem(BasketItem b) {
    // Shallow copy: the amount objects and the item quantity are shared with the source, so
    // changing one of them through either item shows in both.
    this.authResult = b.authResult;
    this.itemId = b.itemId;
    this.loyaltyId = b.loyaltyId;
    this.amount = b.amount;
    this.amountTotal = b.amountTotal;
    this.amountDiscount = b.amountDiscount;
    this.amountTax = b.amountTax;
    // Field order here differs from the declarations; a field added to the class has to be added
    // here too, or copies silently drop it.
    this.itemQuantity = b.itemQuantity;
    this.prodDescription = b.prodDescription;
    this.amountGross = b.amountGross;
    this.unitAmountDiscount = b.unitAmountDiscount;
    this.unitAmountGross = b.unitAmountGross;
    this.petrolPumpNumber = b.petrolPumpNumber;
  }

  /**
   * @return Loyalty-Authorization-Result (GAID).
   */
  public Long getAuthResult() {
    return authResult;
  }

  /**
   * @param authResult Sets the Loyalty-Authorization-Result (GAID).
   */
  public void setAuthResult(Long authResult) {
    this.authResult = authResult;
  }

  /**
   * @return Product-Description-Code/PLU.
   */
  public String getItemId() {
    return itemId;
  }

  /**
   * @param itemId Sets the Product-Description-Code/PLU.
   */
  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  /**
   * @return The barcode or PAN that was used to activate the loyalty application for this discount.
   */
  public String getLoyaltyId() {
    return loyaltyId;
  }

  /**
   * @param loyaltyId The barcode or PAN that was used to activate the loyalty application for this discount.
   */
  public void setLoyaltyId(String loyaltyId) {
    this.loyaltyId = loyaltyId;
  }

  /**
   * Consists of amount (unit price) and calculated total amount based on quantity (total price).
   *
   * <p>Not set, if item is a discount line.</p>
   *
   * <p>If loyalty processing was active, the item amount after loyalty processing (but before adding general discounts)
   * is set in amount for a normal amount basket item or for a POD line the item amount before loyalty processing.</p>
   *
   * <p>Value is in minor units.</p>
   *
   * @return Item amount.
   */
  public Amount getAmount() {
    return amount;
  }

  /**
   * @param amount Sets the item amount.
   */
  public void setAmount(Amount amount) {
    this.amount = amount;
  }

  /**
   * The amount multiplied by quantity without NEW discounts and taxes. Either amountTotal or amountDiscount are filled
   * in. Only used if loyalty processing was active.
   *
   * <p>The amount multiplied by quantity without NEW discounts and taxes.</p>
   *
   * <p>If loyalty processing was active, the total item amount after loyalty
   * processing (but before adding general discounts) is set in
   * amountTotal.</p>
   *
   * <p>Value is in minor units.</p>
   *
   * @return Total amount.
   */
  public Amount getAmountTotal() {
    return amountTotal;
  }

  /**
   * @param amountTotal Sets the total amount.
   */
  public void setAmountTotal(Amount amountTotal) {
    this.amountTotal = amountTotal;
  }

  /**
   * Either that the amount for amount basket items from attribute amount) is discounted or
   * amount for discount items.
   *
   * <p>Not set, if item is a POD line.</p>
   *
   * <p>If loyalty processing was active:</p>
   * <ul>
   * <li>If set, the discount amount and discount type of the loyalty discount.</li>
   * <li>If loyalty processing was not active, the discount amounts and discount types of the NEW or legacy discounts.</li>
   * </ul>
   *
   * @return Discount amount and discount identification.
   */
  public AmountDiscount getAmountDiscount() {
    return amountDiscount;
  }

  /**
   * @param amountDiscount Sets the discount amount.
   */
  public void setAmountDiscount(AmountDiscount amountDiscount) {
    this.amountDiscount = amountDiscount;
  }

  /**
   * Total tax for the amount basket item from attribute amount according to the tax rate attribute field.
   *
   * <p>If loyalty processing was active and the loyalty application provided
   * tax information, the tax amounts after the loyalty processing is set in
   * amountTax (is sum of all taxes).</p>
   *
   * <p>If loyalty processing was not active, the total tax amount is set in
   * amountTax (is sum of all taxes).
   *
   * <p>Value is in minor units.</p>
   *
   * @return Total tax amount.
   */
  public Amount getAmountTax() {
    return amountTax;
  }

  /**
   * @param amountTax Sets total tax amount.
   */
  public void setAmountTax(Amount amountTax) {
    this.amountTax = amountTax;
  }

  /**
   * @return Gross amount of items.
   */
  public Amount getAmountGross() {
    return amountGross;
  }

  /**
   * @param amountGross Sets the gross amount of items.
   */
  public void setAmountGross(Amount amountGross) {
    this.amountGross = amountGross;
  }

  /**
   * @return Discount per unit.
   */
  public Amount getUnitAmountDiscount() {
    return unitAmountDiscount;
  }

  /**
   * @param unitAmountDiscount Sets the discount per unit.
   */
  public void setUnitAmountDiscount(Amount unitAmountDiscount) {
    this.unitAmountDiscount = unitAmountDiscount;
  }

  /**
   * @return Amount per unit before discount.
   */
  public Amount getUnitAmountGross() {
    return unitAmountGross;
  }

  /**
   * @param unitAmountGross Sets the amount per unit before discount.
   */
  public void setUnitAmountGross(Amount unitAmountGross) {
    this.unitAmountGross = unitAmountGross;
  }

  /**
   * @return Item type - this can be amount or quantity.
   */
  public ItemQuantity getItemQuantity() {
    return itemQuantity;
  }

  /**
   * @param itemQuantity Sets the item type - this can be amount or quantity.
   */
  public void setItemQuantity(ItemQuantity itemQuantity) {
    this.itemQuantity = itemQuantity;
  }

  /**
   * @return Name of the basket item.
   */
  public String getProdDescription() {
    return prodDescription;
  }

  /**
   * @param prodDescription Sets the name of the basket item.
   */
  public void setProdDescription(String prodDescription) {
    this.prodDescription = prodDescription;
  }

  /**
   * @return An internal identification of the discount. Used internally during loyalty processing.
   */
  public String getDiscountId() {
    // Discount lines and POD lines carry amountDiscount; a plain amount item has none, so null is
    // returned for it.
    if (this.amountDiscount != null) {
      return this.amountDiscount.getDiscountId();
    }

   return null;
  }

  /**
   * @return The petrol pump number if this line is part of a fuel order.
   */
  public Integer getPetrolPumpNumber() {
    return petrolPumpNumber;
  }

  /**
   * Sets the petrol pump number.
   *
   * @param petrolPumpNumber The petrol pump number if this line is part of a fuel order.
   */
  public void setPetrolPumpNumber(Integer petrolPumpNumber) {
    this.petrolPumpNumber = petrolPumpNumber;
  }

  /**
   * Creates a simple string representation. It is primarily for logging/debugging/monitoring purposes.
   *
   * @return A simple string representation.
   */
  @Override
  public String toString() {
    return  this.getClass().getCanonicalName() +
               "(authResult='" + authResult + "'" +
               " itemId='" + itemId + "'" +
               " loyaltyId='" + loyaltyId + "'" +
               " amount='" + amount + "'" +
               " amountTotal='" + amountTotal + "'" +
               " amountDiscount='" + amountDiscount + "'" +
               " amountTax='" + amountTax + "'" +
               " itemQuantity='" + itemQuantity + "'" +
               " prodDescription='" + prodDescription + "'" +
               " petrolPumpNumber='" + petrolPumpNumber + "'" +
            ")";
  }
}
