/*
 * Computes the quarter points between two integers with integer division, which truncates: (0, 10)
 * gives 2, 5, 7.
 */
package caltevex.velrabex.base.utils;

/**
 * Small helpers of the RVM app.
 */
public class Utils {

    /**
     * @return the three values that split [from, to] into four equal steps, from the one
     *         nearest to from, e.g. (100, 200) gives 125, 150, 175
     */
    public static int[] getThreeDividedInts(int from, int to) {
        int[] values = new int[3];
        for (int i = 0; i < 3; i++) {
            values[i] = from + (to - from) * (i + 1) / 4;
        }
        return values;
    }
}
