package com.caltevex.velrabex.handler.logic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Tracks motor phase current to detect that accepted containers cause no
 * compaction work. Feed it phase-current samples and container-accepted
 * events; it evaluates each container once PEAK_WINDOW_MS after its
 * acceptance and reports once after NO_WORK_RUN_TO_REPORT accepted
 * containers in a row show no work.
 *
 * All time is passed in by the caller (no SystemClock).
 */
public class CompactorLoadMonitor {
    /** Baseline lookback before acceptance (idle load, median). */
    static final long BASELINE_WINDOW_MS = 10000;
    /** Window after acceptance to measure the peak. */
    static final long PEAK_WINDOW_MS = 12000;
    /** Peak - baseline at or above this counts as "work happened". */
    static final int WORK_THRESHOLD = 300;
    /** Consecutive accepted containers with no work before reporting. */
    static final int NO_WORK_RUN_TO_REPORT = 4;

    /**
     * Keeps 27 s of samples, enough to cover a full baseline and peak window plus margin for late
     * evaluation.
     */
    private static final long SAMPLE_RETENTION_MS = BASELINE_WINDOW_MS + PEAK_WINDOW_MS + 5000;

    private final Deque<Sample> samples = new ArrayDeque<>();
    private final List<PendingContainer> pending = new ArrayList<>();
    private int noWorkRun = 0;
    private boolean reported = false;

    /** record a phase-current sample */
    public void onPhaseCurrent(long atMs, int current) {
        samples.addLast(new Sample(atMs, current));
        // Trimming is relative to the newest sample's time, so samples must arrive in time order.
        while (!samples.isEmpty() && atMs - samples.peekFirst().atMs > SAMPLE_RETENTION_MS) {
            samples.removeFirst();
        }
    }

    /** record that a container was just accepted for processing */
    public void onContainerAccepted(long acceptedAtMs) {
        pending.add(new PendingContainer(acceptedAtMs));
    }

    /**
     * evaluate pending containers whose peak window has elapsed.
     * @return true when this call crosses the no-work threshold
     */
    public boolean evaluate(long nowMs) {
        boolean fire = false;
        int idx = 0;
        while (idx < pending.size()) {
            PendingContainer pc = pending.get(idx);
            // A container becomes due exactly PEAK_WINDOW_MS after acceptance.
            if (nowMs - pc.acceptedAtMs < PEAK_WINDOW_MS) {
                // peak window not elapsed yet, keep for a later call
                idx++;
                continue;
            }
            // Removing the entry without incrementing idx keeps the index on the next element.
            pending.remove(idx);
            Integer work = workFor(pc.acceptedAtMs);
            if (work == null) {
                // Containers without data are dropped without changing noWorkRun.
                continue; // no samples available to judge
            }
            if (work >= WORK_THRESHOLD) {
                noWorkRun = 0;
                reported = false;  // works again -> allow a future fault to report
            } else {
                noWorkRun++;
                // Fires once per no-work streak; only a container that shows work re-arms the
                // report.
                if (noWorkRun >= NO_WORK_RUN_TO_REPORT && !reported) {
                    reported = true;
                    fire = true;
                }
            }
        }
        return fire;
    }

    /** load delta around an acceptance, or null when samples are missing */
    Integer workFor(long acceptedAtMs) {
        List<Integer> baseline = new ArrayList<>();
        int peakMax = Integer.MIN_VALUE;
        for (Sample s : samples) {
            // A sample exactly at acceptance time counts toward the peak, not the baseline.
            if (s.atMs >= acceptedAtMs && s.atMs <= acceptedAtMs + PEAK_WINDOW_MS) {
                peakMax = Math.max(peakMax, s.current);
            } else if (s.atMs < acceptedAtMs && s.atMs >= acceptedAtMs - BASELINE_WINDOW_MS) {
                baseline.add(s.current);
            }
        }
        if (peakMax == Integer.MIN_VALUE || baseline.isEmpty()) {
            return null;
        }
        return peakMax - median(baseline);
    }

    private static int median(List<Integer> values) {
        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int n = sorted.size();
        int mid = n / 2;
        // An even count averages the two middle values using integer division, for example 100 and
        // 121 give 110.
        return n % 2 == 1 ? sorted.get(mid) : (sorted.get(mid - 1) + sorted.get(mid)) / 2;
    }

    public int noWorkRun() {
        return noWorkRun;
    }

    public void reset() {
        samples.clear();
        pending.clear();
        noWorkRun = 0;
        reported = false;
    }

    private static final class Sample {
        final long atMs;
        final int current;

        Sample(long atMs, int current) {
            this.atMs = atMs;
            this.current = current;
        }
    }

    private static final class PendingContainer {
        final long acceptedAtMs;

        PendingContainer(long acceptedAtMs) {
            this.acceptedAtMs = acceptedAtMs;
        }
    }
}
