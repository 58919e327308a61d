package com.torlarex.runtime;

import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Measures the fill level of the waste bins and posts a {@link InputEvent.BinFillChanged}
 * when it changes.
 *
 * <p>A measurement runs periodically, after every deposit, when the lower door
 * closes, and every few seconds while a watched bin reads full. It is skipped
 * while a deposit is running.
 */
final class BinFillMonitor implements Consumer<Event> {

    /** Interval of the periodic check. */
    static final long IDLE_MINUTES = 10;

    /** How often a full bin is re-checked. */
    static final long FULL_POLL_SECONDS = 5;

    /** Wait between asking the rangefinders and reading their answer. */
    static final long ANSWER_MILLIS = 700;

    /** One waste bin. */
    static final class Bin {
        /** Height of its rangefinder above the tank floor. 0 = no rangefinder. */
        final int probeHeightCm;

        /** Filling height of the tank, same scale: {@link #percent} is measured against it. */
        final int boxHeightCm;

        /** From this level up the bin counts as full. */
        final int fullPercent;

        Bin(int probeHeightCm, int boxHeightCm, int fullPercent) {
            this.probeHeightCm = probeHeightCm;
            this.boxHeightCm = boxHeightCm;
            this.fullPercent = fullPercent;
        }
    }

    interface Rangefinders {
        void request();

        int leftMm();

        int rightMm();
    }

    private final Rangefinders sensors;
    private final Supplier<List<Bin>> bins;
    private final Consumer<Event> post;
    private final BooleanSupplier depositRunning;
    private final ScheduledExecutorService executor;
    private final Consumer<String> log;

    private ScheduledFuture<?> poll;
    private volatile boolean ignoreLeft;
    private volatile boolean ignoreRight;

    /** Last seen state of the lower door, to detect it closing. */
    private boolean lowerDoorClosed = true;

    /** Latest measurement. */
    private volatile InputEvent.BinFillChanged last;

    BinFillMonitor(Rangefinders sensors, Supplier<List<Bin>> bins,
                   Consumer<Event> post, BooleanSupplier depositRunning,
                   ScheduledExecutorService executor, Consumer<String> log) {
        this.sensors = sensors;
        this.bins = bins;
        this.post = post;
        this.depositRunning = depositRunning;
        this.executor = executor;
        this.log = log;
    }

    /** Restores the ignore flags, before the first measurement. */
    void restoreIgnores(boolean left, boolean right) {
        this.ignoreLeft = left;
        this.ignoreRight = right;
    }

    /** Schedule the periodic check. Runs on {@code executor}. */
    void start() {
        executor.scheduleWithFixedDelay(
                this::safeMeasure, 1, IDLE_MINUTES * 60, TimeUnit.SECONDS);
    }

    /** From the panel: keep this bin out of the full state. */
    void ignore(boolean left, boolean ignore) {
        if (left) {
            ignoreLeft = ignore;
        } else {
            ignoreRight = ignore;
        }
        log.accept("[BinFillMonitor.ignore] " + (left ? "left" : "right") + " bin "
                + (ignore ? "ignored" : "watched again"));
        // Re-evaluate now rather than waiting for the next check.
        measureSoon();
    }

    /** The fill state as last seen. */
    public InputEvent.BinFillChanged last() {
        return last;
    }

    @Override
    public void accept(Event event) {
        if (event instanceof OutputEvent.DepositEnded) {
            measureSoon();
        } else if (event instanceof InputEvent.DoorsChanged) {
            boolean closed = ((InputEvent.DoorsChanged) event).lowerClosed;
            // True only on an open-to-closed edge; the field starts as closed, so an initial
            // closed report triggers nothing.
            boolean justClosed = closed && !lowerDoorClosed;
            lowerDoorClosed = closed;
            // The lower door was just closed again: a bin may have been emptied.
            if (justClosed) {
                measureSoon();
            }
        }
    }

    /** Measure now rather than at the next scheduled check. */
    void measureSoon() {
        executor.execute(this::safeMeasure);
    }

    private void safeMeasure() {
        try {
            measure();
        } catch (Throwable t) {
            log.accept("[BinFillMonitor.safeMeasure] " + t);
        }
    }

    /**
     * Report a measurement, and keep polling while a bin is full. Waits for the
     * rangefinders to answer before reading the distances.
     */
    synchronized void measure() throws InterruptedException {
        List<Bin> all = bins.get();
        if (all == null || all.isEmpty()) {
            return; // no bins configured
        }

        // No measurement while a deposit is running.
        if (depositRunning.getAsBoolean()) {
            return;
        }

        // Ask, then give the answer time to arrive, then read.
        sensors.request();
        // Blocks the executor thread for the wait; the method is synchronized, so overlapping
        // triggers queue up rather than interleave.
        Thread.sleep(ANSWER_MILLIS);

        int left = percent(all.get(0), sensors.leftMm());
        // With a single bin the right side is -1 and can never count as full.
        int right = all.size() > 1 ? percent(all.get(1), sensors.rightMm()) : -1;

        // A -1 reading (no probe or no answer) never counts as full, whatever fullPercent is.
        boolean leftFull = !ignoreLeft && left >= 0 && left >= all.get(0).fullPercent;
        boolean rightFull = !ignoreRight && right >= 0 && all.size() > 1
                && right >= all.get(1).fullPercent;

        InputEvent.BinFillChanged state =
                new InputEvent.BinFillChanged(left, right, leftFull, rightFull);
        // Logged and posted only when something changed.
        if (last == null || last.leftFull != leftFull || last.rightFull != rightFull
                || last.leftPercent != left || last.rightPercent != right) {
            log.accept("[BinFillMonitor.measure] " + state);
            post.accept(state);
        }
        last = state;
        // Runs on every measurement, including unchanged ones, so the poll starts on the first
        // full reading and stops on the first non-full one.
        pollWhileFull(state.anyFull());
    }

    /** Re-measures every few seconds while a bin is full. */
    private void pollWhileFull(boolean anyFull) {
        // At most one poll task exists; the null check keeps repeated full readings from stacking
        // schedules.
        if (anyFull && poll == null) {
            poll = executor.scheduleWithFixedDelay(this::safeMeasure,
                    FULL_POLL_SECONDS, FULL_POLL_SECONDS, TimeUnit.SECONDS);
        } else if (!anyFull && poll != null) {
            poll.cancel(false);
            poll = null;
        }
    }

    /**
     * Fill level as a percentage of the tank, or {@code -1} when there is no
     * reading or the bin has no rangefinder.
     *
     * <p>The level is the probe's height minus the distance down to the waste.
     */
    static int percent(Bin bin, int distanceMm) {
        if (distanceMm <= 0 || bin.boxHeightCm <= 0 || bin.probeHeightCm <= 0) {
            return -1;
        }
        // Example: probe 120 cm, distance 400 mm, box 100 cm: 1200 − 400 = 800 mm of waste,
        // 800·100 / 1000 = 80 %.
        int emptyMm = bin.probeHeightCm * 10 - distanceMm;
        // A distance beyond the probe height clamps to 0 %; waste above the box height can give
        // more than 100 %.
        return Math.max(emptyMm * 100, 0) / (bin.boxHeightCm * 10);
    }
}
