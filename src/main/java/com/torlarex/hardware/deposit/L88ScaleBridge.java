/*
 * Weighs a deposit on the main-thread handler and reports one net weight to the event stream.
 * zero() requests a load-cell frame and, 600 ms later, adopts the current reading as the tare only
 * if a new frame arrived and the reading is not negative. startWeighing() resets the
 * WeightSettling state with the current frame count and tare, then polls every 70 ms. Each poll
 * requests a frame and offers the latest reading to the settler. The first settled reading, or
 * after 2500 ms the median of all loaded readings, minus the tare, stops weighing and is sent as
 * WeightStable.
 */
package com.torlarex.hardware.deposit;

import android.os.Handler;
import android.os.Looper;

import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.log.HwLog;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.util.function.Consumer;

/** Turns frame-confirmed display readings into one algorithmic measurement. */
final class L88ScaleBridge {

    /** Poll interval while weighing. */
    private static final long INTERVAL_MILLIS = 70L;
    /** How long to wait for the load cell to answer a tare request. */
    private static final long TARE_SETTLE_MILLIS = 600L;

    /** After this long without a settled reading, the median of all loaded readings is taken. */
    private static final long BEST_EFFORT_MILLIS = 2500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Consumer<Event> events;
    private final WeightSettling settling = new WeightSettling();
    /**
     * Checked at the start of each poll, so a poll already queued when weighing stops does nothing
     * and does not re-post itself.
     */
    private boolean weighing;
    private long startedAtMillis;
    /**
     * Starts at 0 and keeps its last value whenever a tare attempt gets no answer or a negative
     * reading.
     */
    private int tareGrams;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!weighing) return;
            sample();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    L88ScaleBridge(Consumer<Event> events) {
        this.events = events;
    }

    void zero() {
        L88SensorAdapter adapter = L88SensorAdapter.get();
        long before = adapter.weightFrameCount();
        adapter.requestWeight();
        handler.postDelayed(() -> {
            // An unchanged frame counter means no frame arrived since the request, so the current
            // reading may be stale.
            if (adapter.weightFrameCount() == before) {
                // No fresh frame arrived: the last tare stays valid.
                HwLog.get().w("[L88ScaleBridge.zero] the load cell did not answer, tare stays " + tareGrams + " g");
                return;
            }
            int raw = adapter.getCurrentWeightGrams();
            if (raw < 0) {
                HwLog.get().w("[L88ScaleBridge.zero] the load cell has not reported yet, tare unchanged");
                return;
            }
            tareGrams = raw;
            HwLog.get().i("[L88ScaleBridge.zero] tare " + tareGrams + " g");
        }, TARE_SETTLE_MILLIS);
    }

    void startWeighing() {
        weighing = true;
        startedAtMillis = System.currentTimeMillis();
        // Handing over the current frame count makes frames that arrived before the start count as
        // old, so they are never offered as fresh readings.
        settling.start(startedAtMillis, L88SensorAdapter.get().weightFrameCount(), tareGrams);
        // A second start must not run two polls side by side.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    void stopWeighing() {
        weighing = false;
        settling.stop();
        handler.removeCallbacks(poll);
    }

    private void sample() {
        L88SensorAdapter adapter = L88SensorAdapter.get();
        adapter.requestWeight();

        long now = System.currentTimeMillis();
        Integer grams = settling.offer(now, adapter.weightFrameCount(), adapter.getCurrentWeightGrams());
        String source;
        boolean partial;
        if (grams != null) {
            source = settling.agreed() ? "agreed" : "median of the settled window";
            partial = false;
        } else if (now - startedAtMillis >= BEST_EFFORT_MILLIS) {
            // Returns null while no reading above the empty band has arrived.
            grams = settling.bestEffort();
            // No loaded reading at all yet: keep polling.
            if (grams == null) return;
            source = "deadline 2500 ms, median of all";
            partial = true;
        } else {
            return;
        }
        // For example, a raw 352 g with a tare of 12 g gives a net 340 g.
        int net = grams - tareGrams;
        long waited = now - startedAtMillis;
        int fresh = settling.freshCount();
        // Stopping before the event is sent means that if the event handler calls startWeighing
        // again, that new start is not undone afterwards.
        stopWeighing();
        String detail = "[L88ScaleBridge.sample] " + net + " g after " + waited + " ms, "
                + source + " (raw " + grams + ", tare " + tareGrams + ", " + fresh + " loaded reading(s))";
        if (partial) {
            HwLog.get().w(detail);
        } else {
            HwLog.get().i(detail);
        }
        events.accept(new InputEvent.WeightStable(net));
    }

}
