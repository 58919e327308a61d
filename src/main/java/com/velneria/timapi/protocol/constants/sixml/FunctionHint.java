/*
 * Translates between the API-level function hint constants and their protocol strings through two
 * static hash maps filled once when the class is loaded. The maps are hand-written mirrors of each
 * other, so a hint added to one must be added to the other with the same string, or a value
 * converted out will not convert back. Each of the twenty strings is also the value of a Function
 * constant, so a hint string read from a message can be resolved with Function.withValue as well.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class FunctionHint
{
	/**
	 * API constant to protocol string, used in the outgoing direction; it is created at
	 * declaration, so it already exists when the static block starts filling it.
	 */
	private static final Map<com.velneria.timapi.constants.FunctionHint, String> timApi2Protocol = new HashMap<>();

	/**
	 * Protocol string to API constant; as a blank static final it must be assigned exactly once,
	 * which the static block does before the first put.
	 */
	private static final Map<String, com.velneria.timapi.constants.FunctionHint> protocol2TimApi;

	static
	{
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.PURCHASE, "Purchase");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.CREDIT, "Credit");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.REVERSAL, "Reversal");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.PRE_AUTHORIZATION, "PreAuthorization");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.FINALIZE_PURCHASE, "FinalizePurchase");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.CASH_ADVANCE, "CashAdvance");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.PURCHASE_FORCED_ACCEPTANCE, "PurchaseForcedAcceptance");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.PURCHASE_WITH_CASHBACK, "PurchaseWithCashback");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.PURCHASE_PHONE_AUTHORIZED, "PurchasePhoneAuthorized");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.PURCHASE_PHONE_ORDERED, "PurchasePhoneOrdered");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.PURCHASE_MAIL_ORDERED, "PurchaseMailOrdered");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.ACCOUNT_VERIFICATION, "AccountVerification");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.GIRO, "Giro");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.COMBINED, "Combined");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.AUTHORIZE_CREDIT, "AuthorizeCredit");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.AUTHORIZE_DEPOSIT, "AuthorizeDeposit");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.RESERVATION, "Reservation");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.LOAD_VOUCHER, "LoadVoucher");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.COLLECT_POINTS, "CollectPoints");
		timApi2Protocol.put(com.velneria.timapi.constants.FunctionHint.LOAD, "Load");

		protocol2TimApi = new HashMap<>();
		protocol2TimApi.put("Purchase", com.velneria.timapi.constants.FunctionHint.PURCHASE);
		protocol2TimApi.put("Credit", com.velneria.timapi.constants.FunctionHint.CREDIT);
		protocol2TimApi.put("Reversal", com.velneria.timapi.constants.FunctionHint.REVERSAL);
		protocol2TimApi.put("PreAuthorization", com.velneria.timapi.constants.FunctionHint.PRE_AUTHORIZATION);
		protocol2TimApi.put("FinalizePurchase", com.velneria.timapi.constants.FunctionHint.FINALIZE_PURCHASE);
		protocol2TimApi.put("CashAdvance", com.velneria.timapi.constants.FunctionHint.CASH_ADVANCE);
		protocol2TimApi.put("PurchaseForcedAcceptance", com.velneria.timapi.constants.FunctionHint.PURCHASE_FORCED_ACCEPTANCE);
		protocol2TimApi.put("PurchaseWithCashback", com.velneria.timapi.constants.FunctionHint.PURCHASE_WITH_CASHBACK);
		protocol2TimApi.put("PurchasePhoneAuthorized", com.velneria.timapi.constants.FunctionHint.PURCHASE_PHONE_AUTHORIZED);
		protocol2TimApi.put("PurchasePhoneOrdered", com.velneria.timapi.constants.FunctionHint.PURCHASE_PHONE_ORDERED);
		protocol2TimApi.put("PurchaseMailOrdered", com.velneria.timapi.constants.FunctionHint.PURCHASE_MAIL_ORDERED);
		protocol2TimApi.put("AccountVerification", com.velneria.timapi.constants.FunctionHint.ACCOUNT_VERIFICATION);
		protocol2TimApi.put("Giro", com.velneria.timapi.constants.FunctionHint.GIRO);
		protocol2TimApi.put("Combined", com.velneria.timapi.constants.FunctionHint.COMBINED);
		protocol2TimApi.put("AuthorizeCredit", com.velneria.timapi.constants.FunctionHint.AUTHORIZE_CREDIT);
		protocol2TimApi.put("AuthorizeDeposit", com.velneria.timapi.constants.FunctionHint.AUTHORIZE_DEPOSIT);
		protocol2TimApi.put("Reservation", com.velneria.timapi.constants.FunctionHint.RESERVATION);
		protocol2TimApi.put("LoadVoucher", com.velneria.timapi.constants.FunctionHint.LOAD_VOUCHER);
		protocol2TimApi.put("CollectPoints", com.velneria.timapi.constants.FunctionHint.COLLECT_POINTS);
		protocol2TimApi.put("Load", com.velneria.timapi.constants.FunctionHint.LOAD);
	}

	private FunctionHint()
	{
		// enforce static usage
	}

	/**
	 * Plain map lookup: PURCHASE gives "Purchase", and a hint with no entry gives null rather than
	 * an exception.
	 */
	public static String convert(com.velneria.timapi.constants.FunctionHint timApiFunction)
	{
		return timApi2Protocol.get(timApiFunction);
	}

	/**
	 * Exact, case-sensitive lookup of a received string: "Load" gives LOAD, while "load" or an
	 * unlisted name such as "Screenshot" gives null.
	 */
	public static com.velneria.timapi.constants.FunctionHint convert(String protocolFunctionHint)
	{
		return protocol2TimApi.get(protocolFunctionHint);
	}

	public static com.velneria.timapi.constants.FunctionHint convertIfValid(String protocolFunctionHint)
	{
		// Membership is checked first so that unknown strings and null produce null explicitly;
		// every stored value is a non-null constant, so a hit never returns null.
		if (!protocol2TimApi.containsKey(protocolFunctionHint))
		{
			return null;
		}
		return protocol2TimApi.get(protocolFunctionHint);
	}
}
