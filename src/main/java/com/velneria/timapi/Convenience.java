package com.velneria.timapi;

import com.velneria.timapi.constants.Cvm;
import com.velneria.timapi.receipts.ReceiptFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class for clients.
 */
public class Convenience {

  /**
   * Check if a CVM method requires a signature.
   *
   * <p>{@link Cvm#SIGNATURE},
   * {@link Cvm#PIN_SIGNATURE}</p>
   *
   * @param c The CVM method.
   * @return True if a signature is required.
   */
  public static boolean needsSignature(Cvm c) {
    // Switching on a null Cvm throws NullPointerException; every value except the two listed
    // returns false.
    switch (c) {
      case PIN_SIGNATURE:
      case SIGNATURE:
        return true;
      default:
        return false;
    }
  }

  /**
   * Processes a print data and adds formatted receipts using the terminal's receipt formatter.
   *
   * @param terminal The terminal.
   * @param printData The print data to process.
   * @return The printData including the formatted receipt lines.
   */
  public static PrintData processPrintReceipts(Terminal terminal, PrintData printData) {
    // A null print data returns null and leaves the terminal unused.
    if (null == printData) {
      return null;
    }
    // Empty receipt items or no formatter return the same object unchanged, not a copy.
    if (printData.getReceiptItems().isEmpty()) {
      return printData;
    }

    ReceiptFormatter receiptFormatter = terminal.getReceiptFormatter();
    if (null == receiptFormatter) {
      return printData;
    }

    List<Receipt> newReceipts = new ArrayList<>();
    for (ReceiptItems item : printData.getReceiptItems()) {
      // One receipt item may yield several receipts; they are kept in item order.
      newReceipts.addAll(receiptFormatter.formatReceipt(terminal, item));
    }

    Boolean rms = printData.getReceiptMerchantSuppression();
    Boolean rcs = printData.getReceiptCardholderSuppression();
    // The suppression flags are carried over only if at least one is set; otherwise the shorter
    // constructor is used.
    if (rms != null || rcs != null) {
      return new PrintData(newReceipts, printData.getReceiptItems(), rms, rcs);
    } else {
      return new PrintData(newReceipts, printData.getReceiptItems());
    }
  }
}
