package com.torlarex.domain;

/**
 * Durations and positions used by the mechanical-phase computations.
 */
public class Timeouts {

    /** Lead-in before tracking begins, in milliseconds. */
    public static final int START_TRACK_DELAY_MS = 200;

    /** How long the article waits before the reference image. */
    public static final int WAIT_REFERENCE_IMAGE = 1500;
    /** Forward travel time to eye 3. */
    public static final int FORWARD_TO_EYE3 = 5000;
    /** Forward travel time to eye 4. */
    public static final int FORWARD_TO_EYE4 = 6000;
    /** Buffer before the door opens, in milliseconds. */
    public static final int DOOR_OPEN_BUFFER_MS = 300;
    /** Timeout for the eye 4 fraud check, in milliseconds. */
    public static final int EYE4_FRAUD_TIMEOUT_MS = 1500;
    /** The pass-left position. */
    public static final int PASS_LEFT_POSITION = 450;
    /** The main-right exit position. */
    public static final int MAIN_RIGHT_EXIT_POSITION = 1650;
}
