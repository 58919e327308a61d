/*
 * Holds a reconciliation's PrintData in one final field; unlike ReceiptRequestResponse it defines
 * no toString.
 */
package com.velneria.timapi;

/** The result of a reconciliation: its receipts. */
public class ReconciliationResponse {

    private final PrintData printData;

    public ReconciliationResponse(PrintData printData) {
        this.printData = printData;
    }

    public PrintData getPrintData() {
        return printData;
    }
}
