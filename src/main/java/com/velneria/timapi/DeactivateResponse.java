/*
 * Immutable result of a deactivation: its receipt data and counters, set once and shown by
 * toString for logging.
 */
package com.velneria.timapi;

/** The result of a deactivation: its receipts and the shift counters. */
public class DeactivateResponse {

    private final PrintData printData;
    private final Counters counters;

    public DeactivateResponse(PrintData printData, Counters counters) {
        this.printData = printData;
        this.counters = counters;
    }

    public PrintData getPrintData() {
        return printData;
    }

    public Counters getCounters() {
        return counters;
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName() + "(" +
               "printData=" + printData + " " +
               "counters=" + counters + ")";
    }
}
