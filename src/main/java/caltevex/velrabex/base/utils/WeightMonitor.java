/*
 * Smooths scale readings: handleWeightResult keeps a ring of the last readings and a run length,
 * restarting the run whenever a reading jumps more than the tolerance from the one before. Once
 * the run fills the window and the whole window spans at most the tolerance, the rounded average
 * is reported and the run starts over. Listeners are called after the lock is released, so they
 * may call start or stop.
 */
package caltevex.velrabex.base.utils;

/**
 * Tells when the scale's readings have settled: {@link #STABLE_READINGS} readings in a row
 * within {@link #TOLERANCE_GRAMS} of each other give their average as the stable weight.
 */
public class WeightMonitor {

    static final int STABLE_READINGS = 5;
    static final int TOLERANCE_GRAMS = 2;

    public interface WeightStableListener {
        void onWeightStable(int weight);

        /**
         * Every reading, stable or not.
         */
        void onWeightUpdate(int weight);
    }

    private WeightStableListener listener;
    private final int[] window = new int[STABLE_READINGS];
    private int count;

    public synchronized void startMonitoring(WeightStableListener listener) {
        this.listener = listener;
        count = 0;
    }

    public synchronized void stopMonitoring() {
        listener = null;
        count = 0;
    }

    /**
     * One reading of the scale, in grams.
     */
    public void handleWeightResult(int weight) {
        WeightStableListener current;
        WeightStableListener stable = null;
        int average = 0;
        synchronized (this) {
            if (listener == null) {
                return;
            }
            current = listener;
            // Readings that creep 1 g at a time keep the run going: 100, 101, 102, 103, 104, 104,
            // 104 is reported only at the seventh reading, as round(517 / 5) = 103.
            if (count > 0 && Math.abs(weight - window[(count - 1) % STABLE_READINGS]) > TOLERANCE_GRAMS) {
                count = 0;
            }
            window[count % STABLE_READINGS] = weight;
            count++;
            if (count >= STABLE_READINGS) {
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                long sum = 0;
                for (int w : window) {
                    min = Math.min(min, w);
                    max = Math.max(max, w);
                    sum += w;
                }
                if (max - min <= TOLERANCE_GRAMS) {
                    average = (int) Math.round((double) sum / STABLE_READINGS);
                    stable = listener;
                    count = 0;
                }
            }
        }
        current.onWeightUpdate(weight);
        if (stable != null) {
            stable.onWeightStable(average);
        }
    }
}
