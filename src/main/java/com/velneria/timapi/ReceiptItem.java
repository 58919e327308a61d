/*
 * Stores one receipt item's type, recipient and text, fixed at construction and only read through
 * getters; none of them is checked, so each may be null.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ReceiptItemType;
import com.velneria.timapi.constants.Recipient;

/** One receipt field (its type, the recipient and the value) for receipts the ECR formats itself. */
public class ReceiptItem {

    private final ReceiptItemType receiptItemType;
    private final Recipient recipient;
    private final String value;

    public ReceiptItem(ReceiptItemType receiptItemType, Recipient recipient, String value) {
        this.receiptItemType = receiptItemType;
        this.recipient = recipient;
        this.value = value;
    }

    public ReceiptItemType getReceiptItemType() {
        return receiptItemType;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    public String getValue() {
        return value;
    }
}
