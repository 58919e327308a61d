/*
 * Forwards each of the four hardware calls to whichever port was set most recently, so callers
 * keep one reference while the port behind it is replaced at run time.
 */
package com.torlarex.runtime;

import com.torlarex.velrabex.algorithm.hardware.HardwarePort;

/** A HardwarePort that forwards to a port that can be replaced at run time. */
final class SwappableHardwarePort implements HardwarePort {

    /**
     * Volatile, so a port set by use on one thread is seen by the next call on any other; a call
     * already under way finishes on the port it read.
     */
    private volatile HardwarePort active;

    SwappableHardwarePort(HardwarePort initial) {
        active = initial;
    }

    void use(HardwarePort port) {
        active = port;
    }

    @Override
    public void read(String barcode) {
        active.read(barcode);
    }

    @Override
    public void setInspectionLight(boolean enabled) {
        active.setInspectionLight(enabled);
    }

    @Override
    public void setBarcodeScannersEnabled(boolean enabled) {
        active.setBarcodeScannersEnabled(enabled);
    }

    @Override
    public void setDetectionPaused(boolean paused) {
        active.setDetectionPaused(paused);
    }
}
