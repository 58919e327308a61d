/*
 * Holds one row of the height correction table: an inclusive pixel range and the factor that
 * applies to values falling inside it.
 */
package com.caltevex.velrabex.handler.logic.dimension;

public class OpticalHeightCorrectionTableEntry {

    public final int fromPixel;
    public final int toPixel;
    public final double factor;

    OpticalHeightCorrectionTableEntry(int fromPixel, int toPixel, double factor) {
        this.fromPixel = fromPixel;
        this.toPixel = toPixel;
        this.factor = factor;
    }

    /**
     * Both bounds are inclusive, so a value equal to fromPixel or toPixel matches.
     */
    public boolean isMatchesEntry(int value) {
        return (value >= this.fromPixel) && (value <= this.toPixel);
    }

}
