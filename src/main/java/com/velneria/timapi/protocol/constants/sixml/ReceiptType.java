/*
 * Translates receipt type enum constants to and from their sixml string names. It uses two hash
 * maps, one per direction, and the static initializer fills both when the class is first loaded.
 * The two convert overloads are plain lookups, and convertIfValid adds an explicit membership
 * check before the reverse lookup. Every mapping is one-to-one, so a constant converted to its
 * string and back returns unchanged. The maps are private and written only in the static block.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Final with a private constructor, so all state is static and shared by every caller.
 */
public final class ReceiptType {
	/**
	 * Forward table read by convert(enum); a constant without an entry here converts to null
	 * rather than throwing.
	 */
	private static final Map<com.velneria.timapi.constants.ReceiptType, String> timApi2Protocol =
			new HashMap<com.velneria.timapi.constants.ReceiptType, String>();
	
	/**
	 * Reverse table with case-sensitive, exact string keys, so "purchase" or " Purchase" finds
	 * nothing and yields null.
	 */
	private static final Map<String, com.velneria.timapi.constants.ReceiptType> protocol2TimApi =
			new HashMap<String, com.velneria.timapi.constants.ReceiptType>();
	
	static {
		// Each of these 28 forward entries needs a matching reverse entry below with the identical
		// string; adding a constant to only one block breaks conversion in the other direction.
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.ACTIVATE_CARD, "ActivateCard");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.ADJUST_RESERVATION, "AdjustReservation");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.BALANCE_INQUIRY, "BalanceInquiry");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.CASH_ADVANCE, "CashAdvance");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.CANCEL_RESERVATION, "CancelReservation");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.CREDIT, "Credit");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.CONFIRM_RESERVATION, "ConfirmReservation");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.FINALIZE_PURCHASE, "FinalizePurchase");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.LOAD, "Load");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.PRE_AUTHORIZATION, "PreAuthorization");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.PURCHASE, "Purchase");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.PURCHASE_FORCED_ACCEPTANCE, "PurchaseForcedAcceptance");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.PURCHASE_MAIL_ORDERED, "PurchaseMailOrdered");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.PURCHASE_PHONE_AUTHORIZED, "PurchasePhoneAuthorized");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.PURCHASE_PHONE_ORDERED, "PurchasePhoneOrdered");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.PURCHASE_RESERVATION, "PurchaseReservation");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.PURCHASE_WITH_CASHBACK, "PurchaseWithCashback");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.RESERVATION, "Reservation");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.REVERSAL, "Reversal");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.GIRO, "Giro");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.COMBINED, "Combined");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.AUTHORIZE_CREDIT, "AuthorizeCredit");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.AUTHORIZE_DEPOSIT, "AuthorizeDeposit");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.CLIENT_ID_REQUEST, "ClientIdRequest");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.ACCOUNT_VERIFICATION, "AccountVerification");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.FUNDING, "Funding");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.REFUNDING, "Refunding");
		timApi2Protocol.put(com.velneria.timapi.constants.ReceiptType.UNLOAD, "Unload");

		// Mirror of the block above with key and value swapped; a spelling that differs here, such
		// as "PreAuthorisation", would make an incoming value fail to convert while outgoing
		// conversion still works.
		protocol2TimApi.put("ActivateCard", com.velneria.timapi.constants.ReceiptType.ACTIVATE_CARD);
		protocol2TimApi.put("AdjustReservation", com.velneria.timapi.constants.ReceiptType.ADJUST_RESERVATION);
		protocol2TimApi.put("BalanceInquiry", com.velneria.timapi.constants.ReceiptType.BALANCE_INQUIRY);
		protocol2TimApi.put("CashAdvance", com.velneria.timapi.constants.ReceiptType.CASH_ADVANCE);
		protocol2TimApi.put("CancelReservation", com.velneria.timapi.constants.ReceiptType.CANCEL_RESERVATION);
		protocol2TimApi.put("Credit", com.velneria.timapi.constants.ReceiptType.CREDIT);
		protocol2TimApi.put("ConfirmReservation", com.velneria.timapi.constants.ReceiptType.CONFIRM_RESERVATION);
		protocol2TimApi.put("FinalizePurchase", com.velneria.timapi.constants.ReceiptType.FINALIZE_PURCHASE);
		protocol2TimApi.put("Load", com.velneria.timapi.constants.ReceiptType.LOAD);
		protocol2TimApi.put("PreAuthorization", com.velneria.timapi.constants.ReceiptType.PRE_AUTHORIZATION);
		protocol2TimApi.put("Purchase", com.velneria.timapi.constants.ReceiptType.PURCHASE);
		protocol2TimApi.put("PurchaseForcedAcceptance", com.velneria.timapi.constants.ReceiptType.PURCHASE_FORCED_ACCEPTANCE);
		protocol2TimApi.put("PurchaseMailOrdered", com.velneria.timapi.constants.ReceiptType.PURCHASE_MAIL_ORDERED);
		protocol2TimApi.put("PurchasePhoneAuthorized", com.velneria.timapi.constants.ReceiptType.PURCHASE_PHONE_AUTHORIZED);
		protocol2TimApi.put("PurchasePhoneOrdered", com.velneria.timapi.constants.ReceiptType.PURCHASE_PHONE_ORDERED);
		protocol2TimApi.put("PurchaseReservation", com.velneria.timapi.constants.ReceiptType.PURCHASE_RESERVATION);
		protocol2TimApi.put("PurchaseWithCashback", com.velneria.timapi.constants.ReceiptType.PURCHASE_WITH_CASHBACK);
		protocol2TimApi.put("Reservation", com.velneria.timapi.constants.ReceiptType.RESERVATION);
		protocol2TimApi.put("Reversal", com.velneria.timapi.constants.ReceiptType.REVERSAL);
		protocol2TimApi.put("Giro", com.velneria.timapi.constants.ReceiptType.GIRO);
		protocol2TimApi.put("Combined", com.velneria.timapi.constants.ReceiptType.COMBINED);
		protocol2TimApi.put("AuthorizeCredit", com.velneria.timapi.constants.ReceiptType.AUTHORIZE_CREDIT);
		protocol2TimApi.put("AuthorizeDeposit", com.velneria.timapi.constants.ReceiptType.AUTHORIZE_DEPOSIT);
		protocol2TimApi.put("ClientIdRequest", com.velneria.timapi.constants.ReceiptType.CLIENT_ID_REQUEST);
		protocol2TimApi.put("AccountVerification", com.velneria.timapi.constants.ReceiptType.ACCOUNT_VERIFICATION);
		protocol2TimApi.put("Funding", com.velneria.timapi.constants.ReceiptType.FUNDING);
		protocol2TimApi.put("Refunding", com.velneria.timapi.constants.ReceiptType.REFUNDING);
		protocol2TimApi.put("Unload", com.velneria.timapi.constants.ReceiptType.UNLOAD);
	}

	/**
	 * Prevents instantiation; the class is used only through its static methods.
	 */
	private ReceiptType() {
		// private
	}
	
	/**
	 * Converts from receipt type to sixml protocol.
	 * 
	 * @param receiptType receipt type
	 * @return sixml value
	 */
	public static String convert(com.velneria.timapi.constants.ReceiptType receiptType){
		// HashMap.get returns null both for an unmapped constant and for a null argument, so a
		// null result means there is no sixml name.
		return timApi2Protocol.get(receiptType);
	}
	
	/**
	 * Converts from sixml protocol receipt type to receipt type.
	 * 
	 * @param receiptType sixml value
	 * @return receipt type
	 */
	public static com.velneria.timapi.constants.ReceiptType convert(String receiptType){
		// Same lookup in reverse, for example "CashAdvance" returns CASH_ADVANCE, while an unknown
		// or null string returns null.
		return protocol2TimApi.get(receiptType);
	}
	
	/**
	 * Converts from sixml protocol receipt type to receipt type if valid value passed.
	 *
	 *
	 * @param receiptType receipt type as string in sixml protocol format
	 * @return your receipt type enum of null if used with invalid receipt type string
	 */
	public static com.velneria.timapi.constants.ReceiptType convertIfValid(String receiptType){
		// No value stored in the reverse table is null, so this containsKey check and the plain
		// get in convert(String) give the same result for every input; the check states the
		// null-for-unknown case explicitly.
		if(!protocol2TimApi.containsKey(receiptType)){
			return null;
		}else{
			// Reached only for a recognised string, so the result here is never null.
			return protocol2TimApi.get(receiptType);
		}
	}
}
