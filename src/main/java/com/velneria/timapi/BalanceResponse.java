/*
 * Immutable result of an end-of-day balance: receipts, balance counters and a list of per-backend
 * errors, all fixed at construction.
 */
package com.velneria.timapi;

import java.util.List;

/** The result of an end-of-day balance: its receipts, the balance counters, and the errors of backends that could not take part. */
public class BalanceResponse {

    private final PrintData printData;
    private final Counters counters;
    /**
     * The list is stored as given, so an empty or null list both come back unchanged from
     * getExceptions.
     */
    private final List<TimException> exceptions;

    public BalanceResponse(PrintData printData, Counters counters, List<TimException> exceptions) {
        this.printData = printData;
        this.counters = counters;
        this.exceptions = exceptions;
    }

    public PrintData getPrintData() {
        return printData;
    }

    public Counters getCounters() {
        return counters;
    }

    public List<TimException> getExceptions() {
        return exceptions;
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName() + "(" +
               "printData=" + printData + " " +
               "counters=" + counters + " " +
               "exceptions=" + exceptions + ")";
    }
}
