package com.velneria.timapi;

import com.velneria.timapi.constants.Cvm;
import com.velneria.timapi.constants.MerchantAction;
import com.velneria.timapi.constants.TransactionType;

import java.util.HashMap;
import java.util.Map;

/**
 * Response to a transaction.
 * <p>
 * Contains summary data of the performed transaction like transaction type,
 * amount, transaction reference.
 */
public class TransactionResponse {

	private final TransactionType transactionType;

	private final Amount amount;

	private final Amount amountOther;

	private final Amount amountDue;

	private final AmountDcc amountDcc;

	private final Amount amountSaldo;

	private final TransactionInformation transactionInformation;

	private final String dccDisclaimer;

	private final CardData cardData;

	private final PrintData printData;

	private final Amount amountTip;

	private final Amount amountLoyaltyCashback;
	
	private final Amount amountSurcharge;

	private final Map<Long, String> additionalInfo;

	private final Basket basket;

	/**
	 * Amounts, transaction information, card data and print data are kept by reference; only
	 * additionalInfo and basket are copied.
	 */
	public TransactionResponse(TransactionType transactionType, Amount amount,
			Amount amountOther, Amount amountDue, AmountDcc amountDcc,
			Amount amountSaldo, TransactionInformation transactionInformation,
			String dccDisclaimer, CardData cardData, PrintData printData,
			Amount amountTip, Map<Long, String> additionalInfo, Basket basket,
			Amount amountLoyaltyCashback, Amount amountSurcharge) {
		this.transactionType = transactionType;
		this.amount = amount;
		this.amountOther = amountOther;
		this.amountDue = amountDue;
		this.amountDcc = amountDcc;
		this.amountSaldo = amountSaldo;
		this.transactionInformation = transactionInformation;
		this.dccDisclaimer = dccDisclaimer;
		this.cardData = cardData;
		this.printData = printData;
		this.amountTip = amountTip;
		this.amountLoyaltyCashback = amountLoyaltyCashback;
		this.amountSurcharge = amountSurcharge;

		// A null map becomes an empty one, so additionalInfo is never null and getAdditionalInfo
		// never returns null.
		if (additionalInfo != null) {
			this.additionalInfo = new HashMap<>(additionalInfo);
		} else {
			this.additionalInfo = new HashMap<>();
		}
		if (basket != null) {
			this.basket = new Basket(basket);
		} else {
			this.basket = null;
		}
	}

	/**
	 * Gets the transaction type
	 */
	public TransactionType getTransactionType() {
		return transactionType;
	}

	/**
	 * Gets the amount that is charged to the cardholder.
	 */
	public Amount getAmount() {
		return amount;
	}

	/**
	 * Gets the other amount.
	 */
	public Amount getAmountOther() {
		return amountOther;
	}

	/**
	 * Gets the amount that is still due; greater than zero on a partial
	 * approval.
	 */
	public Amount getAmountDue() {
		return amountDue;
	}

	public AmountDcc getAmountDcc() {
		return amountDcc;
	}

	/**
	 * Gets the account saldo.
	 */
	public Amount getAmountSaldo() {
		return amountSaldo;
	}

	public TransactionInformation getTransactionInformation() {
		return transactionInformation;
	}

	/**
	 * Gets the DCC disclaimer.
	 */
	public String getDccDisclaimer() {
		return dccDisclaimer;
	}

	public CardData getCardData() {
		return cardData;
	}

	/**
	 * Gets the print data of the transaction.
	 */
	public PrintData getPrintData() {
		return printData;
	}

	/**
	 * Gets the tip entered for the transaction.
	 */
	public Amount getAmountTip() {
		return amountTip;
	}

	/**
	 * Gets the tip entered for the transaction.
	 */
	public Amount getTipAmount() {
		return amountTip;
	}

	/**
	 * Get Additional Information from transaction
	 * 
	 * @return copy of the map with additional information from transaction
	 */
	public Map<Long, String> getAdditionalInfo() {
		// Returns a fresh copy on each call, so edits to the result never reach this response.
		return new HashMap<>(additionalInfo);
	}

	/**
	 * Gets the basket used for this transaction or null if no basket available.
	 */
	public Basket getBasket() {
		// Returns the stored copy itself, so changes made through it are seen by every later
		// caller.
		return basket;
	}

	/**
	 * Gets the loyalty cashback amount for this transaction.
	 */
	public Amount getLoyaltyCashbackAmount() {
		return amountLoyaltyCashback;
	}

	/**
	 * Gets the surcharge amount for this transaction.
	 */
	public Amount getAmountSurcharge() {
		return amountSurcharge;
	}

	/**
	 * Returns whether DCC was used for this transaction.
	 */
	public boolean wasDcc() {
		// The DCC amount must be strictly positive; a present DCC amount of zero counts as no DCC.
		return amountDcc != null && amountDcc.getAmount() > 0;
	}

	/**
	 * Returns whether a tip was given for the transaction.
	 */
	public boolean wasTip() {
		// Same rule as wasDcc: a tip amount of zero counts as no tip.
		return amountTip != null && amountTip.getAmount() > 0;
	}

	/**
	 * Returns the action that is necessary on this response.
	 * 
	 * @return Constant denoting the action.
	 */
	public Action needsAction() {
		// Without transaction information, no action can be derived.
		if (transactionInformation == null) {
			return Action.NONE;
		}

		// The cardholder check runs first. If cvm is SIGNATURE or PIN_SIGNATURE and the merchant
		// action is also SIGNATURE, only CARDHOLDER_SIGNATURE is returned.
		Cvm cvm = transactionInformation.getCvm();
		if (cvm != null) {
			switch (cvm) {
			case PIN_SIGNATURE:
			case SIGNATURE:
				return Action.CARDHOLDER_SIGNATURE;
			default:
				break;
			}
		}

		MerchantAction merchantAction = transactionInformation
				.getMerchantAction();
		if (merchantAction != null) {
			switch (merchantAction) {
			case SIGNATURE:
				return Action.MERCHANT_SIGNATURE;
			default:
				break;
			}
		}

		return Action.NONE;
	}

	/**
	 * Returns whether the transaction was partially approved.
	 */
	public boolean wasPartialApproval() {
		// A null or zero amountDue means full approval. For example, an amountDue of 5 means the
		// approved amount fell short of the request by 5.
		return amountDue != null && amountDue.getAmount() > 0;
	}

	/**
	 * Gets the country code of the card, or null if no card data is set.
	 */
	public Integer cardCountryCode() {
		return cardData != null ? cardData.getCardCountryCode() : null;
	}

	/**
	 * Gets the country code of the terminal, or null if no card data is set.
	 */
	public Integer terminalCountryCode() {
		return cardData != null ? cardData.getTerminalCountryCode() : null;
	}

	/**
	 * Whether this transaction was ran in the same country as the card was
	 * issued. Return false if the country codes are not set.
	 */
	public boolean isDomestic() {
		// The codes are boxed Integers, so they are compared with equals; == would compare
		// identities outside the small cached range. For example, card 756 and terminal 756 give
		// true, and either code null gives false.
		return     cardData != null
				&& cardData.getCardCountryCode() != null
				&& cardData.getTerminalCountryCode() != null
				&& cardData.getCardCountryCode().equals(
						cardData.getTerminalCountryCode());
	}

	@Override
	public String toString() {
		return getClass().getCanonicalName() + "("
				+ "transactionType=" + transactionType
				+ " " + "amount=" + amount
				+ " " + "amountOther=" + amountOther
				+ " " + "amountDue=" + amountDue
				+ " " + "amountDcc=" + amountDcc
				+ " " + "amountSaldo=" + amountSaldo
				+ " " + "transactionInformation=" + transactionInformation
				+ " " + "dccDisclaimer=" + dccDisclaimer
				+ " " + "cardData=" + cardData
				+ " " + "printData=" + printData
				+ " " + "amountTip=" + amountTip
				+ " " + "additionalInfo=" + additionalInfo
				+ " " + "basket=" + basket
				+ " " + "amountLoyaltyCashback=" + amountLoyaltyCashback
				+ " " + "amountSurcharge=" + amountSurcharge
				+ ")";
	}

	/**
	 * These constants indicate an action that could be needed on the response.
	 */
	public enum Action {

		/**
		 * No action.
		 */
		NONE,

		/**
		 * Cardholder signature required.
		 */
		CARDHOLDER_SIGNATURE,

		/**
		 * Merchant signature required.
		 */
		MERCHANT_SIGNATURE
	}
}
