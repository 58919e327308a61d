/*
 * Lists the capability keys a terminal can report, each constant carrying its exact protocol
 * string, and maps a received string back to its constant. The strings are grouped by prefix:
 * sixml, pay, pp, pp:ep2, pp:ctap, hw and config. Both lookups scan values() in declaration order
 * and compare with String.equals, so matching is exact and case-sensitive. The two lookups differ
 * only in what an unknown string yields.
 */
package com.velneria.timapi.protocol.constants.sixml;

public enum FeatureType {

  SIXML_GUIDES("sixml:Guides"),
  SIXML_PROTOCOL_LEVEL("sixml:ProtocolLevel"),
  SIXML_STATUS_FUNCTIONS("sixml:StatusFunctions"),
  SIXML_ADMIN_FUNCTIONS("sixml:AdminFunctions"),
  SIXML_FINANCIAL_TRANSACTIONS("sixml:FinancialTransactions"),
  SIXML_NON_FINANCIAL_TRANSACTIONS("sixml:NonFinancialTransactions"),
  SIXML_REMOTE_FUNCTIONS("sixml:RemoteFunctions"),
  SIXML_DIALOG_FUNCTIONS("sixml:DialogFunctions"),
  SIXML_AUTO_COMMIT("sixml:AutoCommit"),
  SIXML_RECEIPT_SUPPRESSION_FLAG("sixml:ReceiptSuppressionFlag"),
  SIXML_AUTO_SHIFT_MANAGEMENT("sixml:AutoShiftManagement"),
  SIXML_AUTO_SHUTTER_MANAGEMENT("sixml:AutoShutterManagement"),
  SIXML_SLEEP_TIMER("sixml:SleepTimer"),
  SIXML_SW_UPDATE_INFORMATION("sixml:SwUpdateInformation"),
  SIXML_REQUEST_REPETITION("sixml:RequestRepetition"),
  SIXML_ALLOW_CLOSED_CARD_INSERTION("sixml:AllowClosedCardInsert"),
  SIXML_FAST_NOTIFICATION_MODE("sixml:FastNtfMode"),
  SIXML_PERSISTENT_STATE("sixml:PersistentState"),
  SIXML_CUSTOM_INIT_TRANSACTION_SCREEN("sixml:CustomInitTrxScreen"),
  SIXML_WAKE_UP("sixml:WakeUpPossible"),
  SIXML_LONG_ECR_INFO_SUPPORTED("sixml:LongEcrInfoSupported"),
  THIRD_PARTY_APPS("sixml:ThirdPartyApps"),
  PAYMENT_DCC("pay:Dcc"),
  PAYMENT_DECLINED_RECEIPTS("pay:DeclinedReceipts"),
  PAYMENT_PARTIAL_APPROVAL("pay:PartialApproval"),
  PAYMENT_PARTIAL_COMMIT("pay:PartialCommit"),
  GIFTCARD_FUNCTIONS("pp:Giftcard"),
  CREDENTIAL_ON_FILE("pp:CredentialOnFile"),
  DEFERRED_AUTHORISATION("pp:DeferredAuthorisation"),
  PAYMENT_ACCOUNT_SELECTION("pay:AccountSelection"),
  PAYMENT_MCR("pay:MCR"),
  PAYMENT_SURCHARGE("pay:Surcharge"),
  ACCESSIBILITY_OPTIONS("pp:Accessibility"),
  EP2_AVAILABLE("pp:ep2:Available"),
  EP2_DCC("pp:ep2:Dcc"),
  EP2_DECLINED_RECEIPTS("pp:ep2:DeclinedReceipts"),
  EP2_MULTI_ACCOUNT_SELECTION("pp:ep2:MultiAccountSelection"),
  EP2_MULTI_CONTRACT_SELECTION("pp:ep2:MultiContractSelection"),
  EP2_INSTALLMENT("pp:ep2:Installment"),
  EP2_REFERENCED_TRANSACTIONS("pp:ep2:ReferencedTransactions"),
  EP2_GIFTCARD_FUNCTIONS("pp:ep2:Giftcard"),
  EP2_CREDENTIAL_ON_FILE("pp:ep2:CredentialOnfile"),
  EP2_DEFERRED_AUTHORISATION("pp:ep2:DeferredAuthorisation"),
  EP2_AGE_CHECK("pp:ep2:AgeCheck"),
  OWN_RISK2_TRANSACTIONS("pp:ep2:OwnRisk2"),
  CTAP_AVAILABLE("pp:ctap:Available"),
  HARDWARE_PRINTER_INSTALLED("hw:Printer:Installed"),
  HARDWARE_DISPLAY_CARDHOLDER_INSTALLED("hw:Display:Cardholder:Installed"),
  HARDWARE_DISPLAY_MERCHANT_INSTALLED("hw:Display:Merchant:Installed"),
  HARDWARE_SETTING_DISPLAY_BRIGHTNESS("hw:Setting:Display:Brightness"),
  HARDWARE_SETTING_DISPLAY_CONTRAST("hw:Setting:Display:Contrast"),
  HARDWARE_SETTING_TONES_ALERT("hw:Setting:Tones:Alert"),
  HARDWARE_SETTING_TONES_KEYPAD("hw:Setting:Tones:Keypad"),
  HARDWARE_SETTING_TERMINAL_LANGUAGE("hw:Setting:Language"),
  HARDWARE_SETTING_POWER_MANAGEMENT_MODE("hw:Setting:PowerMode"),
  HARDWARE_LIST_SUPPORTED_DISPLAY_LANGUAGES("hw:SupportedLanguages"),
  CONFIGURED_FINANCIAL_TRANSACTIONS("config:FinancialTransactions"),
  LICENSE_BITMAP("config:LicenseBitmap"),
;

  /**
   * Protocol key string for the constant. No two constants share a value, so a scan can return its
   * first match.
   */
  public final String value;

  FeatureType(String value) {
    this.value = value;
  }

  /**
   * Throws IllegalArgumentException, with no message, when no constant matches. A null argument
   * also throws, because equals(null) is false for every constant's non-null value.
   */
  public static FeatureType withValue(String value) {
    // values() returns a new copy of the constant array on each call, so each lookup allocates one
    // array and makes up to 58 string comparisons.
    for (FeatureType type : values()) {
      if (type.value.equals(value)) {
        return type;
      }
    }

    throw new IllegalArgumentException();
  }

  /**
   * Uses the same scan as withValue but returns null for an unknown or null string, so callers
   * must check the result. For example, "hw:Printer:installed" yields null because its case
   * differs from the constant's value.
   */
  public static FeatureType withValueIfValid(String value) {
    for (FeatureType type : values()) {
      if (type.value.equals(value)) {
        return type;
      }
    }

    return null;
  }
}
