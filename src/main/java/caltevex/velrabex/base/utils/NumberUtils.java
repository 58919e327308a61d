/*
 * Rounds doubles to cents and parses whole numbers leniently.
 */
package caltevex.velrabex.base.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers of the RVM app.
 */
public class NumberUtils {

    /**
     * @return the value rounded half up to two decimals (cents)
     */
    public static double roundWithBigDecimal(double value) {
        // valueOf works from the double's shortest decimal text, so 2.675 rounds to 2.68 rather
        // than the 2.67 its binary value would give.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * @return the whole number in the text, 0 when there is none
     */
    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // Surrounding spaces are allowed: " 42 " gives 42, while "4.5" or a number beyond int
            // range gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
