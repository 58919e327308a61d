/*
 * Immutable result of a terminal activation: the receipt data and the activation sequence counter,
 * set once by the constructor and exposed through getters, with a toString that names the class
 * and both values for logging.
 */
package com.velneria.timapi;

/** The result of an activation: its receipts and the activation sequence counter. */
public class ActivateResponse {

    private final PrintData printData;
    private final int actSeqCounter;

    public ActivateResponse(PrintData printData, int actSeqCounter) {
        this.printData = printData;
        this.actSeqCounter = actSeqCounter;
    }

    public PrintData getPrintData() {
        return printData;
    }

    public int getActSeqCounter() {
        return actSeqCounter;
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName() + "(" +
               "printData=" + printData + " " +
               "actSeqCounter=" + actSeqCounter + ")";
    }
}
