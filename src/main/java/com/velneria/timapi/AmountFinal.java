/*
 * Extends Amount with an AdjustmentResult that records how loyalty processing changed the amount.
 * Each value constructor passes amount, currency and, when given, exponent on to Amount, then
 * stores the result. The TimSavedState constructor and createSavedState must be kept in step: they
 * restore and write the parent's fields first, then the extra "adjustmentResult" entry.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.AdjustmentResult;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.internal.TimSavedState;

/**
 * An amount that may have been adjusted by loyalty applications during loyalty processing and is part of the
 * {@link TransactionInformation}.
 */
public class AmountFinal extends Amount {
  /**
   * No constructor or setter checks this value, so it may be null.
   */
  private AdjustmentResult adjustmentResult;

  public AmountFinal(int amount, Currency currency, AdjustmentResult adjustmentResult) {
    super(amount, currency);
    this.adjustmentResult = adjustmentResult;
  }

  public AmountFinal(int amount, Currency currency, int exponent, AdjustmentResult adjustmentResult) {
    super(amount, currency, exponent);
    this.adjustmentResult = adjustmentResult;
  }

  public AmountFinal(long amount, Currency currency, AdjustmentResult adjustmentResult) {
    super(amount, currency);
    this.adjustmentResult = adjustmentResult;
  }

  public AmountFinal(long amount, Currency currency, int exponent, AdjustmentResult adjustmentResult) {
    super(amount, currency, exponent);
    this.adjustmentResult = adjustmentResult;
  }

  public AmountFinal(double amount, Currency currency, AdjustmentResult adjustmentResult) {
    super(amount, currency);
    this.adjustmentResult = adjustmentResult;
  }

  public AmountFinal(double amount, Currency currency, int exponent, AdjustmentResult adjustmentResult) {
    super(amount, currency, exponent);
    this.adjustmentResult = adjustmentResult;
  }

  /**
   * @return The result how the amount was adjusted during loyalty processing.
   */
  public AdjustmentResult getAdjustmentResult() {
    return adjustmentResult;
  }

  /**
   * @param adjustmentResult The result how the amount was adjusted during loyalty processing.
   */
  public void setAdjustmentResult(AdjustmentResult adjustmentResult) {
    this.adjustmentResult = adjustmentResult;
  }

  @Override
  public String toString() {
    // Amount, currency and exponent come from the parent's getters; only adjustmentResult is read
    // directly.
    return this.getClass().getCanonicalName()
           + "(amount=" + getAmount()
           + " currency=" + getCurrency()
           + " exponent=" + getExponent()
           + " adjustmentResult=" + adjustmentResult
           + ")";
  }

  /////////////////////////////////////
  // Saved/persisted state
  /////////////////////////////////////

  public AmountFinal(TimSavedState savedState) {
    super(savedState);
    // This key must match the one written in createSavedState, or restored objects lose their
    // adjustment result.
    adjustmentResult = savedState.getEnum("adjustmentResult", AdjustmentResult.class);
  }

  @Override
  public TimSavedState createSavedState(String tag) {
    // The parent fills the state under the given tag first; this method only appends the one extra
    // entry, which the saved-state constructor reads back.
    TimSavedState savedState = super.createSavedState(tag);
    savedState.addEnum("adjustmentResult", adjustmentResult);
    return savedState;
  }
}
