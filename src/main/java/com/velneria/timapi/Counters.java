package com.velneria.timapi;

import com.velneria.timapi.constants.CounterType;

import java.util.Collections;
import java.util.List;

/**
 * Value object containing the result of a Counters request.
 */
public class Counters {

    /**
     * The counter type the Counters are for.
     */
    final private CounterType counterType;

    /**
     * Sequence counter.
     */
    final private int seqCounter;

    /**
     * List of Counter with the details for the CounterType.
     */
    final private List<Counter> counters;

    /**
     * Optional receipt data.
     */
    final private PrintData printData;

    /**
     * Instantiates a new Counters.
     *
     * @param counterType the counter type
     * @param seqCounter  the seq counter
     * @param counters    the counters
     */
    public Counters(CounterType counterType, int seqCounter, List<Counter> counters) {
        // This constructor always leaves printData null.
        this.counterType = counterType;
        this.seqCounter = seqCounter;
        // The list is wrapped, not copied, so changes the caller makes later remain visible. A
        // null list throws NullPointerException.
        this.counters = Collections.unmodifiableList(counters);
        this.printData = null;
    }

    /**
     * Instantiates a new Counters.
     *
     * @param counterType the counter type
     * @param seqCounter  the seq counter
     * @param counters    the counters
     * @param printData   the print data
     */
    public Counters(CounterType counterType, int seqCounter, List<Counter> counters, PrintData printData) {
        // Same as the other constructor, but it keeps the given receipt data, which may be null.
        this.counterType = counterType;
        this.seqCounter = seqCounter;
        this.counters = Collections.unmodifiableList(counters);
        this.printData = printData;
    }

    public CounterType getCounterType() {
        return counterType;
    }

    public int getSeqCounter() {
        return seqCounter;
    }

    public List<Counter> getCounters() {
        return counters;
    }

    public PrintData getPrintData() {
        return printData;
    }

    @Override
    public String toString() {
        // printData is not part of this text.
        return getClass().getCanonicalName() + "(counterType=" + counterType + " seqCounter=" + seqCounter
                + " counters=" + counters
                + ")";
    }

}
