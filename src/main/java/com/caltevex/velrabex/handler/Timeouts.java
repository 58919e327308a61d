package com.caltevex.velrabex.handler;

/**
 * Timing and position values for the sorting flow.
 * Times are in milliseconds unless noted.
 */
public class Timeouts {

    /**
     * Time to wait after unlocking the door.
     */
    public static final int DOOR_OPEN_BUFFER_MS = 300;

    /**
     * Time for a bottle to be moved forward to EYE3.
     */
    public static final int FORWARD_TO_EYE3 = 5_000;

    /**
     * Time for a bottle to be moved forward to EYE4.
     */
    public static final int FORWARD_TO_EYE4 = 6_000;

    /**
     * Sensor position value of the main right exit.
     */
    public static final int MAIN_RIGHT_EXIT_POSITION = 1650;

    /**
     * Sensor position value of the left pass-through position.
     */
    public static final int PASS_LEFT_POSITION = 450;

    /**
     * How long to wait for a reference image.
     */
    public static final int WAIT_REFERENCE_IMAGE = 1_500;

    /**
     * Timeout for the EYE4 fraud check.
     */
    public static final int EYE4_FRAUD_TIMEOUT_MS = 1_500;

    /**
     * Delay before tracking starts.
     */
    public static final int START_TRACK_DELAY_MS = 200;
}
