package com.torlarex.hardware.deposit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settles the deposit weight from fresh load-cell frames. A reading counts
 * only when its frame sequence is new and it lies more than
 * {@link #EMPTY_GRAMS} above the tare; empty readings break the run. Once
 * {@link #SETTLE_MILLIS} have passed, the weight is taken when three
 * consecutive readings agree within 3 g or two within 1 g, otherwise as the
 * median of the settled readings once there are three of them.
 */
final class WeightSettling {

    /**
     * Consecutive readings within THRESHOLD_GRAMS needed for agreement; the run counts the first
     * reading as 1.
     */
    static final int REQUIRED_READINGS = 3;
    /** Settled readings needed before their median is taken. */
    static final int WINDOW = REQUIRED_READINGS;
    /** Agreement band in grams between consecutive readings. */
    static final int THRESHOLD_GRAMS = 3;
    /**
     * The fast path: two consecutive loaded readings within one gram settle
     * the measurement.
     */
    static final int TIGHT_READINGS = 2;
    static final int TIGHT_THRESHOLD_GRAMS = 1;
    /** Up to this many grams above the tare, a reading carries no item weight. */
    static final int EMPTY_GRAMS = 2;
    /** Time from the start before a reading may be taken as the result. */
    static final long SETTLE_MILLIS = 500;

    private final List<Integer> loaded = new ArrayList<>();
    /** Loaded readings taken after the settle time. */
    private final List<Integer> settled = new ArrayList<>();
    private Integer previous;
    private int agreeing;
    /** Length of the current run within {@link #TIGHT_THRESHOLD_GRAMS}, for the fast path. */
    private int agreeingTightly;
    private long startedAtMillis;
    private long lastSequence;
    private boolean haveSequence;
    private boolean agreed;
    private int tareGrams;

    void start(long now, long sequence, int tare) {
        startedAtMillis = now;
        lastSequence = sequence;
        haveSequence = true;
        tareGrams = tare;
        breakRun();
        agreed = false;
        loaded.clear();
        settled.clear();
    }

    /** @return the settled raw reading, or null while not settled yet. */
    Integer offer(long now, long sequence, int displayCount) {
        // Before start, or after stop, every offer is ignored; the same frame sequence as last
        // time is a repeat, not a new reading.
        if (!haveSequence || sequence == lastSequence) {
            return null;
        }
        lastSequence = sequence;
        // Example: with a tare of 40 g, a reading of 42 g is empty and 43 g is loaded. A negative
        // count means no report yet.
        if (displayCount < 0 || displayCount - tareGrams <= EMPTY_GRAMS) {
            // An empty or unreported reading breaks the run.
            breakRun();
            return null;
        }
        loaded.add(displayCount);
        // Both run counters compare only with the preceding loaded reading, so a slow drift of 3 g
        // per step keeps agreeing.
        if (previous != null && Math.abs(displayCount - previous) <= THRESHOLD_GRAMS) {
            agreeing++;
        } else {
            agreeing = 1;
        }
        if (previous != null && Math.abs(displayCount - previous) <= TIGHT_THRESHOLD_GRAMS) {
            agreeingTightly++;
        } else {
            agreeingTightly = 1;
        }
        previous = displayCount;
        // Readings before 500 ms still build the runs and the loaded list, so a run can be settled
        // on the first reading after it.
        if (now - startedAtMillis < SETTLE_MILLIS) {
            return null;
        }
        settled.add(displayCount);
        if (agreeing >= REQUIRED_READINGS || agreeingTightly >= TIGHT_READINGS) {
            agreed = true;
            // Returns the latest reading of the agreeing run, not an average of it.
            return displayCount;
        }
        // No agreement: fall back to the median once enough settled readings exist.
        if (settled.size() >= WINDOW) {
            // Without agreement the median is taken at the third settled reading, e.g. 100, 106,
            // 112 gives 106.
            return median(settled);
        }
        return null;
    }

    boolean agreed() {
        return agreed;
    }

    /** Median of everything loaded this round — the last-resort settlement. */
    Integer bestEffort() {
        return loaded.isEmpty() ? null : median(loaded);
    }

    int freshCount() {
        return loaded.size();
    }

    void stop() {
        // Clearing haveSequence makes offer ignore everything until the next start.
        haveSequence = false;
        breakRun();
        loaded.clear();
        settled.clear();
    }

    private void breakRun() {
        previous = null;
        agreeing = 0;
        agreeingTightly = 0;
    }

    /** The middle reading; on an even count the upper of the two middle readings. */
    private static Integer median(List<Integer> values) {
        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        // Example: 10, 20, 30, 40 gives index 2, which is 30.
        return sorted.get(sorted.size() / 2);
    }
}
