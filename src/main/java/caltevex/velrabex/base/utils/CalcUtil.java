/*
 * Adds and divides doubles through BigDecimal so decimal values keep their decimal form; for
 * example, 0.1 + 0.2 gives 0.3.
 */
package caltevex.velrabex.base.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic for money and progress without binary rounding errors.
 */
public class CalcUtil {

    private static final int DEFAULT_SCALE = 10;

    public static double add(double v1, double v2) {
        // valueOf goes through the double's shortest text form, so 0.1 stays 0.1 rather than its
        // binary expansion.
        return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
    }

    public static double divide(double v1, double v2) {
        return divide(v1, v2, DEFAULT_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Rounds to scale digits: divide(1, 3) gives 0.3333333333, and a zero divisor throws
     * ArithmeticException.
     */
    public static double divide(double v1, double v2, int scale, RoundingMode mode) {
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, mode).doubleValue();
    }
}
