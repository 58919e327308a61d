package com.torlarex.velrabex.algorithm.hardware;

/**
 * Hardware access for the algorithm. Methods return nothing; answers come
 * back as events.
 */
public interface HardwarePort {

    /** Asks the part with this id for its current state. */
    void read(String hardwareId);

    /** Does nothing by default. */
    default void setDetectionPaused(boolean paused) {
    }

    /** Does nothing by default. */
    default void setBarcodeScannersEnabled(boolean enabled) {
    }

    /** Does nothing by default. */
    default void setInspectionLight(boolean on) {
    }
}
