/*
 * Feeds WeightMonitor a sequence of scale readings and checks two things. onWeightStable fires
 * once with the settled value, and it does not fire again after stopMonitoring.
 */
package caltevex.velrabex.base.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The stable-weight rule the deposit weighing rests on: settled readings give their average,
 * a jump starts the count again, nothing is told after stop.
 */
public class WeightMonitorTest {

    @Test
    public void settledReadingsGiveTheirAverageOnlyWhileMonitoring() {
        WeightMonitor monitor = new WeightMonitor();
        List<Integer> stable = new ArrayList<>();
        monitor.startMonitoring(new WeightMonitor.WeightStableListener() {
            @Override
            public void onWeightStable(int weight) {
                stable.add(weight);
            }

            // Updates for every reading are ignored; only stable values are recorded.
            @Override
            public void onWeightUpdate(int weight) {
            }
        });

        // The readings climb, hover near 100, then jump to about 250 and hover there. Only the
        // last run is reported, and its readings 250, 251, 250, 249, 250 average 250. The four
        // readings near 100 are not reported.
        for (int w : new int[]{0, 40, 80, 101, 100, 99, 100, 250, 251, 250, 249, 250}) {
            monitor.handleWeightResult(w);
        }
        assertEquals(1, stable.size());
        assertEquals(Integer.valueOf(250), stable.get(0));

        monitor.stopMonitoring();
        // Ten equal readings are more than the run that settled above. The list staying at one
        // entry shows that stopMonitoring, not unsteady weight, keeps the listener quiet.
        for (int i = 0; i < 10; i++) {
            monitor.handleWeightResult(300);
        }
        assertEquals(1, stable.size());
    }
}
