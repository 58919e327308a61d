/*
 * Defines the single operation every receipt formatter provides, given the terminal and the
 * collected receipt items.
 */
package com.velneria.timapi.receipts;

import com.velneria.timapi.Receipt;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.Terminal;

import java.util.List;

/** Turns the receipt items of one receipt type into formatted receipts. */
public interface ReceiptFormatter {

    List<Receipt> formatReceipt(Terminal terminal, ReceiptItems items);
}
