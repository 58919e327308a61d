/*
 * Holds the print settings for one receipt recipient in final fields set once by a constructor:
 * format, width, flags and an optional suppression flag, all read back through getters.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.PrintFlag;
import com.velneria.timapi.constants.PrintFormat;
import com.velneria.timapi.constants.Recipient;

import java.util.EnumSet;

/** How the receipts of one recipient are printed. */
public class PrintOption {

    private final Recipient recipient;
    private final PrintFormat printFormat;
    private final int printWidth;
    private final EnumSet<PrintFlag> printFlags;
    /**
     * Boxed so it has three states: null (not given, as the four-argument constructor leaves it),
     * true or false.
     */
    private final Boolean receiptSuppressionFlag;

    /**
     * Calls the five-argument constructor with receiptSuppressionFlag left null.
     */
    public PrintOption(Recipient recipient, PrintFormat printFormat, int printWidth, EnumSet<PrintFlag> printFlags) {
        this(recipient, printFormat, printWidth, printFlags, null);
    }

    public PrintOption(Recipient recipient, PrintFormat printFormat, int printWidth, EnumSet<PrintFlag> printFlags, Boolean receiptSuppressionFlag) {
        this.recipient = recipient;
        this.printFormat = printFormat;
        this.printWidth = printWidth;
        // The set is kept by reference, not copied, so later changes the caller makes to that
        // EnumSet show through getPrintFlags.
        this.printFlags = printFlags;
        this.receiptSuppressionFlag = receiptSuppressionFlag;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    public PrintFormat getPrintFormat() {
        return printFormat;
    }

    public int getPrintWidth() {
        return printWidth;
    }

    public EnumSet<PrintFlag> getPrintFlags() {
        return printFlags;
    }

    public Boolean getReceiptSuppressionFlag() {
        return receiptSuppressionFlag;
    }
}
