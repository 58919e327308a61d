package com.velneria.timapi;

import com.velneria.timapi.constants.PaymentProtocol;

import java.util.Collections;
import java.util.List;

/**
 * Reader information about a brand.
 */
public class Brands {
  /**
   * Every field is final and set once in the constructor, so a Brands instance does not change
   * after creation.
   */
  private final String name;
  private final boolean dccAvailable;
  private final PaymentProtocol paymentProtocol;
  private final long acqId;
  private final TimeDate lastInitDate;
  private final List<Application> applications;
  private final List<CurrencyItem> currencies;

  /**
   * Creates information about a brand.
   *
   * @param name The brand's name.
   * @param dccAvailable True if DCC is supported for this brand, false otherwise.
   * @param paymentProtocol The payment protocol. Do not call.
   * @param acqId The acquirer ID. Do not call.
   * @param lastInitDate The date of the last init.
   * @param applications The applications of this brand.
   * @param currencies The currencies of this brand.
   */
  public Brands(String name, boolean dccAvailable, PaymentProtocol paymentProtocol, long acqId, TimeDate lastInitDate,
                List<Application> applications, List<CurrencyItem> currencies) {
    this.name = name;
    this.dccAvailable = dccAvailable;
    this.paymentProtocol = paymentProtocol;
    this.acqId = acqId;
    this.lastInitDate = lastInitDate;
    // The lists are wrapped, not copied; changes the caller makes to the passed lists still show
    // through, and a null list makes the wrap throw.
    this.applications = Collections.unmodifiableList(applications);
    this.currencies = Collections.unmodifiableList(currencies);
  }

  /**
   * @return The brand's name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return True if DCC is supported for this brand, false otherwise.
   */
  public boolean isDccAvailable() {
    return dccAvailable;
  }

  /**
   * @return The payment protocol. Do not use.
   */
  public PaymentProtocol getPaymentProtocol() {
    return paymentProtocol;
  }

  /**
   * @return The acquirer ID.
   */
  public long getAcqId() {
    return acqId;
  }

  /**
   * @return The date of the last init.
   */
  public TimeDate getLastInitDate() {
    return lastInitDate;
  }

  /**
   * @return The applications of this brand.
   */
  public List<Application> getApplications() {
    // Returns the unmodifiable view; callers get an exception if they try to add or remove
    // entries.
    return applications;
  }

  /**
   * @return The currencies of this brand.
   */
  public List<CurrencyItem> getCurrencies() {
    return currencies;
  }

  /**
   * Creates a simple string representation.
   * It is primarily for logging/debugging/monitoring purposes.
   *
   * @return A simple string representation.
   */
  @Override
  public String toString() {
    return this.getClass().getCanonicalName() +
               "(name='" + name + "'" +
               " dccAvailable=" + dccAvailable +
               " paymentProtocol=" + paymentProtocol +
               " acqId=" + acqId +
               " lastInitDate=" + lastInitDate +
               " applications=" + applications +
               " currencies=" + currencies +
            ")";
  }
}
