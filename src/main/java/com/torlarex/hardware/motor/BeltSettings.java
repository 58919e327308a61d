package com.torlarex.hardware.motor;

/**
 * Conveyor-belt motor speed/position settings, held in a small static registry.
 * Each mutable field is volatile so values written by one thread are seen by
 * readers on other threads; getters re-read the current value on every call.
 *
 * <p>When the motor is not on the left, {@link #applyMotorPosition} swaps
 * forward and reverse commands. An absent position setting falls back to left.
 */
public final class BeltSettings {

    private static volatile boolean motorOnLeft = true;

    public static final int EYE1_TO_EYE2_MM = 82;
    public static final int EYE2_TO_EYE3_MM = 84;
    public static final int EYE3_TO_EYE4_MM = 82;
    public static final int EYE1_TO_EYE4_MM = 248;
    public static final int EYE_WIDTH_MM = 32;

    public static final int DEFAULT_STARTING_SPEED = 150;
    public static final int DEFAULT_SPEED_AFTER_STARTUP = 350;

    private static volatile int startingSpeed = DEFAULT_STARTING_SPEED;
    private static volatile int speedAfterStartup = DEFAULT_SPEED_AFTER_STARTUP;

    private BeltSettings() {
    }

    /** Sets the motor position. A null or blank value, or {@code "left"}
     *  (case-insensitive, trimmed), means the motor is on the left; any other
     *  value means it is on the right and enables the remap done by
     *  {@link #applyMotorPosition}. */
    public static void setMotorPosition(final String position) {
        // Trimming before both checks means whitespace-only is treated as blank and " LEFT "
        // counts as left.
        motorOnLeft = position == null || position.trim().isEmpty()
                || "left".equalsIgnoreCase(position.trim());
    }

    /** True when the motor is on the left, so commands pass through unchanged. */
    public static boolean isMotorOnLeft() {
        return motorOnLeft;
    }

    /** Sets the speed settings. Non-positive values are ignored and the
     *  current value is kept. */
    public static void setSpeeds(final int startingSpeed, final int speedAfterStartup) {
        // Each speed is checked on its own, so a bad value for one still lets the other update.
        if (startingSpeed > 0) {
            BeltSettings.startingSpeed = startingSpeed;
        }
        if (speedAfterStartup > 0) {
            BeltSettings.speedAfterStartup = speedAfterStartup;
        }
    }

    public static int startingSpeed() {
        return startingSpeed;
    }

    public static int speedAfterStartup() {
        return speedAfterStartup;
    }

    /**
     * 5‑point speed array, evenly spaced between startingSpeed and
     * speedAfterStartup. Computed from mutable startingSpeed/speedAfterStartup — re-read per call.
     *
     * @return array where index 0 = speedAfterStartup, indices 1..3 = the internal
     *         points from speedAfterStartup toward startingSpeed, index 4 = startingSpeed
     */
    public static float[] speedProfile() {
        // Reads each volatile speed once here and again below, so a concurrent setSpeeds can leave
        // the endpoints and internal points from different settings.
        int[] vInternal = threeDividedInts(startingSpeed, speedAfterStartup);
        float[] result = new float[5];
        // With defaults the profile is 350, 300, 250, 200, 150; if startingSpeed exceeds
        // speedAfterStartup, it runs low to high instead, with the internal points taken in
        // matching order.
        final boolean highToLow = speedAfterStartup >= startingSpeed;
        result[0] = speedAfterStartup;
        result[1] = vInternal[highToLow ? 2 : 0];
        result[2] = vInternal[1];
        result[3] = vInternal[highToLow ? 0 : 2];
        result[4] = startingSpeed;
        return result;
    }

    /** Reversed profile: index 0 = startingSpeed, index 4 = speedAfterStartup. */
    public static float[] speedProfileSlowToFast() {
        float[] asc = speedProfile();
        float[] result = new float[asc.length];
        for (int i = 0; i < asc.length; i++) {
            result[i] = asc[asc.length - 1 - i];
        }
        return result;
    }

    /**
     * Splits the range from v1 to v2 into four equal segments along a straight
     * line and returns the three internal points (25%, 50%, 75%), rounded to the
     * nearest whole number. The order is ALWAYS ascending (low to high) so the
     * output array can be used directly regardless of which value is passed first.
     *
     * @param v1 first speed value in the range
     * @param v2 second speed value in the range
     * @return int array with the 3 rounded internal points, ordered low to high
     */
    static int[] threeDividedInts(final int v1, final int v2) {
        final int vLow;
        final int vHigh;
        // Equal inputs fall to the else branch; the step is then 0 and all three points equal that
        // value.
        if (v1 < v2) {
            vLow = v1;
            vHigh = v2;
        } else {
            vLow = v2;
            vHigh = v1;
        }
        // Division by 4.0 keeps the quarter step fractional; with 150 and 350 the step is 50.0,
        // giving 200, 250, 300.
        final double step = (vHigh - vLow) / 4.0;
        final int[] toReturn = new int[3];
        // Math.round rounds halves up: 150 and 151 give a step of 0.25, so the points are 150,
        // 151, 151.
        toReturn[0] = (int) Math.round(vLow + step);
        toReturn[1] = (int) Math.round(vLow + 2 * step);
        toReturn[2] = (int) Math.round(vLow + 3 * step);
        return toReturn;
    }

    /**
     * Forward command for a stage. Values below 1 become 1, values above 5 become 5.
     *
     * @param classCode stage from 1 to 5
     * @return forward command 1 to 5
     */
    public static int forward(final int classCode) {
        return clampStage(classCode);
    }

    /**
     * Reverse command for a stage: the clamped stage digit repeated twice.
     * Values below 1 become 1, values above 5 become 5.
     *
     * @param classCode stage from 1 to 5
     * @return reverse command 11 to 55
     */
    public static int reverse(final int classCode) {
        final int label = clampStage(classCode);
        // Repeating the digit gives 11..55; with a clamped stage of 1..5, reverse codes never
        // clash with forward codes.
        return label * 10 + label;
    }

    /**
     * Mirrors commands only for motors not on the left: forward and reverse
     * swap (1↔11, 2↔22, 3↔33, 4↔44, 5↔55); all other commands pass through unchanged.
     */
    public static int applyMotorPosition(final int command) {
        // Left-side motors need no remap; only right-side motors swap forward and reverse codes.
        if (motorOnLeft) {
            return command;
        }
        switch (command) {
            case 1:  return 11;
            case 2:  return 22;
            case 3:  return 33;
            case 4:  return 44;
            case 5:  return 55;
            case 11: return 1;
            case 22: return 2;
            case 33: return 3;
            case 44: return 4;
            case 55: return 5;
            // Codes outside the forward and reverse sets, including out-of-range values, are
            // returned unchanged even when the motor is on the right.
            default: return command;
        }
    }

    /** Clamps a stage to the valid 1..5 range. */
    private static int clampStage(final int classCode) {
        // Clamping instead of rejecting means any int yields a valid stage, e.g. 0 gives 1 and 9
        // gives 5.
        if (classCode < 1) {
            return 1;
        }
        if (classCode > 5) {
            return 5;
        }
        return classCode;
    }
}
