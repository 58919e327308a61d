/*
 * Mutable holder for the inputs of one transaction request. A caller builds it with the
 * no-argument constructor and setters, or clones another request with the copy constructor.
 * Optional scalar values start as null, while the merchant options, customer data, additional info
 * and loyalty coupon collections start empty. Getters and setters pass references in both
 * directions, so the request shares state with whoever holds its collections.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.CustomerDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The TransactionRequest describes a request for a transaction (e. g. sale or
 * authorisation).
 */
public class TransactionRequest {

	private Long userId = null;

	private Amount amount = null;

	private TransactionData transactionData = null;

	/**
	 * Collections start empty rather than null, so a fresh request can be filled through the
	 * getters without first calling a setter.
	 */
	private List<MerchantOption> merchantOptions = new ArrayList<>();

	private Map<CustomerDataType, String> customerData = new HashMap<>();

	private AccessibilityOptionList accessibilityOptionList = null;

	private Map<Long, String> additionalInfo = new HashMap<>();

	private Basket basket = null;

	private AmountDiscount amountDiscount = null;

	private Amount amountTip = null;

	private Amount amountOther = null;

	private Boolean retainCard = null;
	
	private List<LoyaltyCoupon> loyaltyCouponList = new ArrayList<>();

	public TransactionRequest() {
	}

	/**
	 * Copy constructor.
	 * 
	 * @param transactionRequest
	 *            The TransactionRequest.
	 */
	public TransactionRequest(TransactionRequest transactionRequest) {
		// Amounts, the discount, the user id and the retain-card flag are assigned by reference,
		// so the copy and the source share those objects.
		this.userId = transactionRequest.userId;
		this.amount = transactionRequest.amount;
		// Transaction data and the accessibility option list are passed to their own copy
		// constructors, with no null check here, unlike the basket below.
		this.transactionData = new TransactionData(transactionRequest.transactionData);
		this.merchantOptions = new ArrayList<>(transactionRequest.merchantOptions);
		this.customerData = new HashMap<>(transactionRequest.customerData);
		this.accessibilityOptionList = new AccessibilityOptionList(transactionRequest.accessibilityOptionList);
		this.amountDiscount = transactionRequest.amountDiscount;
		this.amountTip = transactionRequest.amountTip;
		// A null basket leaves the copy's basket at its null default instead of constructing a new
		// one.
		if(transactionRequest.basket != null)
		{
			this.basket = new Basket(transactionRequest.basket);
		}
		this.additionalInfo = new HashMap<>(transactionRequest.additionalInfo);
		this.amountOther = transactionRequest.amountOther;
		this.retainCard = transactionRequest.retainCard;
		// New lists and maps are made for each collection, so adding or removing entries in one
		// request does not affect the other; the elements themselves stay shared.
		this.loyaltyCouponList = new ArrayList<>(transactionRequest.loyaltyCouponList);
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Amount getAmount() {
		return amount;
	}

	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	public TransactionData getTransactionData() {
		return transactionData;
	}

	public void setTransactionData(TransactionData transactionData) {
		this.transactionData = transactionData;
	}

	/**
	 * Returns the live list, so changes made through it alter this request directly.
	 */
	public List<MerchantOption> getMerchantOptions() {
		return merchantOptions;
	}

	/**
	 * Stores the caller's list itself, including null, which replaces the empty default.
	 */
	public void setMerchantOptions(List<MerchantOption> merchantOptions) {
		this.merchantOptions = merchantOptions;
	}

	public Map<CustomerDataType, String> getCustomerData() {
		return customerData;
	}

	public void setCustomerData(Map<CustomerDataType, String> customerData) {
		this.customerData = customerData;
	}

	public AccessibilityOptionList getAccessibilityOptionList() {
		return accessibilityOptionList;
	}

	public void setAccessibilityOptionList(AccessibilityOptionList accessibilityOptionList) {
		this.accessibilityOptionList = accessibilityOptionList;
	}

	public Map<Long, String> getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(Map<Long, String> additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public Basket getBasket() {
		return basket;
	}

	public void setBasket(final Basket basket) {
		this.basket = basket;
	}

	public AmountDiscount getAmountDiscount() {
		return amountDiscount;
	}

	public void setAmountDiscount(final AmountDiscount amountDiscount) {
		this.amountDiscount = amountDiscount;
	}

	public Amount getAmountTip() {
		return amountTip;
	}

	public void setAmountTip(Amount amountTip) {
		this.amountTip = amountTip;
	}

	/**
	 * Alias of getAmountTip; both pairs of accessors read and write the single amountTip field.
	 */
	public Amount getTipAmount() {
		return amountTip;
	}

	public void setTipAmount(Amount amountTip) {
		this.amountTip = amountTip;
	}

	public Amount getAmountOther() {
		return amountOther;
	}

	public void setAmountOther(Amount amountOther) {
		this.amountOther = amountOther;
	}

	public Boolean getRetainCard() {
		return retainCard;
	}

	public void setRetainCard(Boolean retainCard) {
		this.retainCard = retainCard;
	}

	public List<LoyaltyCoupon> getLoyaltyCouponList() {
		return loyaltyCouponList;
	}

	public void setLoyaltyCouponList(List<LoyaltyCoupon> loyaltyCouponList) {
		this.loyaltyCouponList = loyaltyCouponList;
	}

	@Override
	public String toString() {
		// Each element is rendered through its own toString, and null fields print as "null".
		return getClass().getCanonicalName() + "(" + "userId=" + userId+ " " + "amount=" + amount+ " " + "transactionData=" + transactionData+ " " + "merchantOptions=" + merchantOptions+ " " + "customerData=" + customerData+ " " + "accessibilityOptionList=" + accessibilityOptionList+ " " + "additionalInfo=" + additionalInfo+ " " + "basket=" + basket+ " " + "amountDiscount=" + amountDiscount+ " " + "amountTip=" + amountTip+ " " + "amountOther=" + amountOther+ " " + "retainCard=" + retainCard+ " " + "loyaltyCouponList=" + loyaltyCouponList+ ")";
	}

}
