package com.torlarex.domain.payment;

/** Port of the credit-payment operations consumed by the domain layer. */
public interface PaymentPort {

  void connectDevice();

  void onDestroy();

  boolean isConnected();

  /**
   * The product is passed as a JSON string.
   */
  void paymentValidate(String productJson);

  String getVoucherContent();

  /** Start the daily-close settlement on the card terminal. */
  void startDailyClose();

  /** Reset the card terminal. */
  void resetTerminal();

  void init(long selectedProductAppearanceId);

  /**
   * The total credit is passed as an int.
   */
  void doCredit(int totalCredit);

  void queryOrder(String mOrderNumber);

  String getLastTraceNumber();
}
