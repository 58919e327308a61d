/*
 * Carries the print data of a transaction-info answer in one final field, set once by the
 * constructor and never replaced.
 */
package com.velneria.timapi;

/** The result of a transaction-info request: the receipts of the transaction. */
public class TransactionInfoRequestResponse {

    private final PrintData printData;

    public TransactionInfoRequestResponse(PrintData printData) {
        this.printData = printData;
    }

    public PrintData getPrintData() {
        return printData;
    }

    @Override
    public String toString() {
        // Prints printData through its own toString, so the text is only as detailed as PrintData
        // makes it.
        return this.getClass().getCanonicalName() + "(" +
               "printData=" + printData + ")";
    }
}
