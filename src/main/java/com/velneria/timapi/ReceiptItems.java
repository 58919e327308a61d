/*
 * Groups a list of ReceiptItem under one ReceiptType in final fields.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ReceiptType;

import java.util.List;

/** The receipt items of one receipt type. */
public class ReceiptItems {

    private final ReceiptType receiptType;
    private final List<ReceiptItem> receiptItem;

    public ReceiptItems(ReceiptType receiptType, List<ReceiptItem> receiptItem) {
        this.receiptType = receiptType;
        // The list is stored by reference, so items the caller adds or removes later are seen
        // through getReceiptItem.
        this.receiptItem = receiptItem;
    }

    public ReceiptType getReceiptType() {
        return receiptType;
    }

    public List<ReceiptItem> getReceiptItem() {
        return receiptItem;
    }
}
