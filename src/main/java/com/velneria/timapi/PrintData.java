/*
 * Immutable bundle of the formatted receipts, the receipt items and two suppression flags. The
 * flags are Boolean rather than boolean, so each has three states: true, false or null when it was
 * not given. The lists are stored and returned as given.
 */
package com.velneria.timapi;

import java.util.List;

/**
 * The receipts of a request, formatted by the terminal, and the receipt items; the two
 * suppression flags say whether the merchant or cardholder receipt is left out (null: not told).
 */
public class PrintData {

    private final List<Receipt> receipts;
    private final List<ReceiptItems> receiptItems;
    private final Boolean receiptMerchantSuppression;
    private final Boolean receiptCardholderSuppression;

    public PrintData(List<Receipt> receipts, List<ReceiptItems> receiptItems) {
        // The two-argument form leaves both suppression flags null, so callers must not unbox them
        // without a null check.
        this(receipts, receiptItems, null, null);
    }

    public PrintData(List<Receipt> receipts, List<ReceiptItems> receiptItems, Boolean receiptMerchantSuppression, Boolean receiptCardholderSuppression) {
        this.receipts = receipts;
        this.receiptItems = receiptItems;
        this.receiptMerchantSuppression = receiptMerchantSuppression;
        this.receiptCardholderSuppression = receiptCardholderSuppression;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public List<ReceiptItems> getReceiptItems() {
        return receiptItems;
    }

    /**
     * This can return null; unboxing it directly, as in if (getReceiptMerchantSuppression()),
     * throws a NullPointerException in that case.
     */
    public Boolean getReceiptMerchantSuppression() {
        return receiptMerchantSuppression;
    }

    public Boolean getReceiptCardholderSuppression() {
        return receiptCardholderSuppression;
    }
}
