/*
 * Translates between the library's transaction-type enum and the text names the protocol uses, in
 * both directions. The static block fills two private hash maps once: one keyed by enum constant,
 * one keyed by protocol string. After that, the static convert overloads and convertIfValid only
 * read these maps. The class holds no instance state and cannot be instantiated, so it is used
 * only through its static methods.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class TransactionType {
	/**
	 * Enum-to-text table. It is created at its declaration, so it already exists when the static
	 * block starts filling it.
	 */
	private static final Map<com.velneria.timapi.constants.TransactionType, String> timApi2Protocol = new HashMap<com.velneria.timapi.constants.TransactionType, String>();
	/**
	 * Text-to-enum table. As a blank static final, the Java compiler requires the static block to
	 * assign it exactly once.
	 */
	private static final Map<String, com.velneria.timapi.constants.TransactionType> protocol2TimApi;
    
    static {
        // Each pair must appear in both tables, and the 29 entries here mirror the 29 below one to
        // one. If an entry is added here without its mirror, convert(String) returns null for that
        // text; the reverse gap makes convert(type) return null.
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.PURCHASE, "Purchase");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.CREDIT, "Credit");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.REVERSAL, "Reversal");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.PRE_AUTHORIZATION, "PreAuthorization");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.FINALIZE_PURCHASE, "FinalizePurchase");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.DEBT_RECOVERY, "DebtRecovery");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.CASH_ADVANCE, "CashAdvance");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.PURCHASE_FORCED_ACCEPTANCE, "PurchaseForcedAcceptance");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.PURCHASE_WITH_CASHBACK, "PurchaseWithCashback");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.PURCHASE_PHONE_AUTHORIZED, "PurchasePhoneAuthorized");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.PURCHASE_PHONE_ORDERED, "PurchasePhoneOrdered");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.PURCHASE_MAIL_ORDERED, "PurchaseMailOrdered");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.ACCOUNT_VERIFICATION, "AccountVerification");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.GIRO, "Giro");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.COMBINED, "Combined");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.AUTHORIZE_CREDIT, "AuthorizeCredit");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.AUTHORIZE_DEPOSIT, "AuthorizeDeposit");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.RESERVATION, "Reservation");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.ADJUST_RESERVATION, "AdjustReservation");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.CANCEL_RESERVATION, "CancelReservation");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.PURCHASE_RESERVATION, "PurchaseReservation");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.PURCHASE_RESERVATION_PHONE_AUTHORIZED, "PurchaseReservationPhoneAuthorized");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.LOAD_VOUCHER, "LoadVoucher");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.COLLECT_POINTS, "CollectPoints");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.FUNDING, "Funding");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.REFUNDING, "Refunding");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.LOAD, "Load");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.UNLOAD, "Unload");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionType.ACTIVATE_CARD, "ActivateCard");
        
        // Neither table reads the other, so filling this one after the enum-to-text table is a
        // matter of layout, not need.
        protocol2TimApi = new HashMap<String, com.velneria.timapi.constants.TransactionType>();
        // Keys are compared with String.equals, so matching is exact and case-sensitive:
        // "Purchase" finds PURCHASE, while "purchase" or " Purchase" finds nothing.
        protocol2TimApi.put("Purchase", com.velneria.timapi.constants.TransactionType.PURCHASE);
        protocol2TimApi.put("Credit", com.velneria.timapi.constants.TransactionType.CREDIT);
        protocol2TimApi.put("Reversal", com.velneria.timapi.constants.TransactionType.REVERSAL);
        protocol2TimApi.put("PreAuthorization", com.velneria.timapi.constants.TransactionType.PRE_AUTHORIZATION);
        protocol2TimApi.put("FinalizePurchase", com.velneria.timapi.constants.TransactionType.FINALIZE_PURCHASE);
        protocol2TimApi.put("DebtRecovery", com.velneria.timapi.constants.TransactionType.DEBT_RECOVERY);
        protocol2TimApi.put("CashAdvance", com.velneria.timapi.constants.TransactionType.CASH_ADVANCE);
        protocol2TimApi.put("PurchaseForcedAcceptance", com.velneria.timapi.constants.TransactionType.PURCHASE_FORCED_ACCEPTANCE);
        protocol2TimApi.put("PurchaseWithCashback", com.velneria.timapi.constants.TransactionType.PURCHASE_WITH_CASHBACK);
        protocol2TimApi.put("PurchasePhoneAuthorized", com.velneria.timapi.constants.TransactionType.PURCHASE_PHONE_AUTHORIZED);
        protocol2TimApi.put("PurchasePhoneOrdered", com.velneria.timapi.constants.TransactionType.PURCHASE_PHONE_ORDERED);
        protocol2TimApi.put("PurchaseMailOrdered", com.velneria.timapi.constants.TransactionType.PURCHASE_MAIL_ORDERED);
        protocol2TimApi.put("AccountVerification", com.velneria.timapi.constants.TransactionType.ACCOUNT_VERIFICATION);
        protocol2TimApi.put("Giro", com.velneria.timapi.constants.TransactionType.GIRO);
        protocol2TimApi.put("Combined", com.velneria.timapi.constants.TransactionType.COMBINED);
        protocol2TimApi.put("AuthorizeCredit", com.velneria.timapi.constants.TransactionType.AUTHORIZE_CREDIT);
        protocol2TimApi.put("AuthorizeDeposit", com.velneria.timapi.constants.TransactionType.AUTHORIZE_DEPOSIT);
        protocol2TimApi.put("Reservation", com.velneria.timapi.constants.TransactionType.RESERVATION);
        protocol2TimApi.put("AdjustReservation", com.velneria.timapi.constants.TransactionType.ADJUST_RESERVATION);
        protocol2TimApi.put("CancelReservation", com.velneria.timapi.constants.TransactionType.CANCEL_RESERVATION);
        protocol2TimApi.put("PurchaseReservation", com.velneria.timapi.constants.TransactionType.PURCHASE_RESERVATION);
        protocol2TimApi.put("PurchaseReservationPhoneAuthorized", com.velneria.timapi.constants.TransactionType.PURCHASE_RESERVATION_PHONE_AUTHORIZED);
        protocol2TimApi.put("LoadVoucher", com.velneria.timapi.constants.TransactionType.LOAD_VOUCHER);
        protocol2TimApi.put("CollectPoints", com.velneria.timapi.constants.TransactionType.COLLECT_POINTS);
        protocol2TimApi.put("Funding", com.velneria.timapi.constants.TransactionType.FUNDING);
        protocol2TimApi.put("Refunding", com.velneria.timapi.constants.TransactionType.REFUNDING);
        protocol2TimApi.put("Load", com.velneria.timapi.constants.TransactionType.LOAD);
        protocol2TimApi.put("Unload", com.velneria.timapi.constants.TransactionType.UNLOAD);
        protocol2TimApi.put("ActivateCard", com.velneria.timapi.constants.TransactionType.ACTIVATE_CARD);
    }

	/**
	 * Private, so no instance can be made; super() only runs Object's constructor.
	 */
	private TransactionType() {
		super();
	}
	
    /**
     * Returns the protocol name for an enum constant; for example, PURCHASE_WITH_CASHBACK gives
     * "PurchaseWithCashback". A constant with no entry, or null, gives null because HashMap.get
     * returns null for an absent key, so callers must check the result before writing it out.
     */
    public static String convert(final com.velneria.timapi.constants.TransactionType type) {
    	return timApi2Protocol.get(type);
    }
    
    /**
     * Returns the enum constant for a protocol name, or null for unknown, misspelled or null text.
     * A literal null passed to convert does not compile, because it fits both overloads equally
     * well; a null variable typed as String picks this one.
     */
    public static com.velneria.timapi.constants.TransactionType convert(final String type) {
    	return protocol2TimApi.get(type);
    }
    
    /**
     * Checks containsKey before get. Since no entry maps to null, the result equals that of
     * convert(String): for instance, "Giro" gives GIRO and "Unknown" gives null.
     */
    public static com.velneria.timapi.constants.TransactionType convertIfValid(final String type) {
        return protocol2TimApi.containsKey(type) ? protocol2TimApi.get(type) : null;
    }
}
