/*
 * Lists the function names used in protocol messages, each constant holding its exact wire string,
 * and resolves an incoming string back to a constant by a case-sensitive linear scan over
 * values(). The two lookups differ only in how a miss is reported: withValue throws an exception,
 * while withValueIfValid returns null.
 */
package com.velneria.timapi.protocol.constants.sixml;

public enum Function
{
	TERMINAL_STATUS("TerminalStatus"),
	FEATURE_REQUEST("FeatureRequest"),
	SYSTEM_INFORMATION("SystemInformation"),
	APPLICATION_INFORMATION("ApplicationInformation"),
	HARDWARE_INFORMATION("HardwareInformation"),
	KEEP_ALIVE("KeepAlive"),
	LICENSE_CHANGED("LicenseChanged"),
	LOGIN("Login"),
	LOGOUT("Logout"),
	RECONFIG("Reconfig"),
	REBOOT("Reboot"),
	SOFTWARE_UPDATE("SoftwareUpdate"),
	CHANGE_SETTINGS("ChangeSettings"),
	ACTIVATE("Activate"),
	DEACTIVATE("Deactivate"),
	COUNTER_REQUEST("CounterRequest"),
	RECONCILIATION("Reconciliation"),
	BALANCE("Balance"),
	DCC_RATES("DccRates"),
	CANCEL("Cancel"),
	PURCHASE("Purchase"),
	CREDIT("Credit"),
	REVERSAL("Reversal"),
	COMMIT("Commit"),
	ROLLBACK("Rollback"),
	RECEIPT_REQUEST("ReceiptRequest"),
	ERROR("Error"),
	CONFIGURATION_CHANGED("ConfigurationChanged"),
	WAKE_UP("WakeUp"),
	TRANSACTION_INFO_REQUEST("TransactionInfoRequest"),
	PRE_AUTHORIZATION("PreAuthorization"),
	FINALIZE_PURCHASE("FinalizePurchase"),
	INIT_TRANSACTION("InitTransaction"),
	CHANGE_LANGUAGE("ChangeLanguage"),
	KEY_PRESS("KeyPress"),
	CLOSE_READER("CloseReader"),
	OPEN_READER("OpenReader"),
	EJECT_CARD("EjectCard"),
	OPEN_MAINTENANCE_WINDOW("OpenMaintenanceWindow"),
	HOLD_COMMIT("HoldCommit"),
	CLOSE_MAINTENANCE_WINDOW("CloseMaintenanceWindow"),
	ACTIVATE_SERVICE_MENU("ActivateServiceMenu"),

	AMT_ADJUSTMENT("AmtAdjustment"),
	DEFERRED_AUTH("DeferredAuth"),
	DEBT_RECOVERY("DebtRecovery"),
	BALANCE_INQUIRY("BalanceInquiry"),
	CASH_ADVANCE("CashAdvance"),
	PURCHASE_FORCED_ACCEPTANCE("PurchaseForcedAcceptance"),
	PURCHASE_WITH_CASHBACK("PurchaseWithCashback"),
	PURCHASE_PHONE_AUTHORIZED("PurchasePhoneAuthorized"),
	PURCHASE_PHONE_ORDERED("PurchasePhoneOrdered"),
	PURCHASE_MAIL_ORDERED("PurchaseMailOrdered"),
	ACCOUNT_VERIFICATION("AccountVerification"),
	CLIENT_IDENTIFICATION("ClientIdentification"),
	GIRO("Giro"),
	COMBINED("Combined"),
	AUTHORIZE_CREDIT("AuthorizeCredit"),
	AUTHORIZE_DEPOSIT("AuthorizeDeposit"),

	OPEN_DIALOG_MODE("OpenDialogMode"),
	CLOSE_DIALOG_MODE("CloseDialogMode"),
	SHOW_SIGNATURE_CAPTURE("ShowSignatureCapture"),
	SHOW_DIALOG("ShowDialog"),
	SEND_CARD_COMMAND("SendCardCommand"),
	PRINT_ON_TERMINAL("PrintOnTerminal"),
	DEVICE_MAINTENANCE("DeviceMaintenance"),
	SCREENSHOT("Screenshot"),
	RESERVATION("Reservation"),
	ADJUST_RESERVATION("AdjustReservation"),
	CANCEL_RESERVATION("CancelReservation"),
	PURCHASE_RESERVATION("PurchaseReservation"),
	PURCHASE_RESERVATION_PHONE_AUTHORIZED("PurchaseReservationPhoneAuthorized"),
	LOAD_VOUCHER("LoadVoucher"),
	COLLECT_POINTS("CollectPoints"),
	LOYALTY_DATA("LoyaltyData"),
	START_CHECKOUT("StartCheckout"),
	FINISH_CHECKOUT("FinishCheckout"),
	PROVIDE_LOYALTY_BASKET("ProvideLoyaltyBasket"),
	VAS_INFO("VasInfo"),
	PROVIDE_VAS_RESULT("ProvideVasResult"),
	ACTIVATE_CARD("ActivateCard"),
	LOAD("Load"),
	UNLOAD("Unload"),
	FUNDING("Funding"),
	REFUNDING("Refunding"),
	MOBILE_TOPUP_ISSUER_INFO("MobileTopupIssuerInfo"),
	MOBILE_TOPUP_PURCHASE("MobileTopupPurchase"),
	MOBILE_TOPUP_REVERSAL("MobileTopupReversal"),
	THIRD_PARTY_APP_DATA("ThirdPartyAppData"),
	AGE_CHECK("AgeCheck");

	/**
	 * Exact, case-sensitive protocol string that both lookups compare with equals, so "purchase"
	 * matches nothing while "Purchase" gives PURCHASE.
	 */
	public final String value;

	private Function(String value)
	{
		this.value = value;
	}

	/**
	 * Scans the constants in declaration order and returns the first whose value equals the
	 * argument; values() builds a new array on every call, so each lookup costs a copy plus up to
	 * one comparison per constant.
	 */
	public static Function withValue(String value)
	{
		for (Function function : values()) {
			if (function.value.equals(value)) {
				return function;
			}
		}
		// Reached for any string that matches no constant, including null, because
		// value.equals(null) is false for every constant; the exception carries no message.
		throw new IllegalArgumentException();
	}

	/**
	 * Same scan as withValue, for callers that can cope with unknown names: a miss or a null
	 * argument yields null instead of an exception, so the caller must null-check the result
	 * before using it.
	 */
	public static Function withValueIfValid(String value)
	{
		for (Function function : values()) {
			if (function.value.equals(value)) {
				return function;
			}
		}
		return null;
	}
}
