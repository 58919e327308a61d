/*
 * Wraps the PrintData of a receipt request in a final field; toString nests the PrintData's own
 * toString, giving ClassName(printData=...).
 */
package com.velneria.timapi;

/** The result of a receipt request: the receipts asked for. */
public class ReceiptRequestResponse {

    private final PrintData printData;

    public ReceiptRequestResponse(PrintData printData) {
        this.printData = printData;
    }

    public PrintData getPrintData() {
        return printData;
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName() + "(" +
               "printData=" + printData + ")";
    }
}
