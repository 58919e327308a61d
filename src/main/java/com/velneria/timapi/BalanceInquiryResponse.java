/*
 * Immutable result of a balance inquiry that carries only its receipt data.
 */
package com.velneria.timapi;

/** The result of a balance inquiry: its receipts. */
public class BalanceInquiryResponse {

    private final PrintData printData;

    public BalanceInquiryResponse(PrintData printData) {
        this.printData = printData;
    }

    public PrintData getPrintData() {
        return printData;
    }
}
