/*
 * Holds the camera's optical parameters: its height, its centre column, and a five-row table that
 * maps pixel ranges to height correction factors. A single static instance lives in
 * CameraPerspektiveCorrection, which reads only the centre offset. getHeightCorrectionFactor scans
 * the table in order.
 */
package com.caltevex.velrabex.handler.logic.dimension;

/**
 * Optical system settings
 */
public class OpticalSystemSettings {

    /**
     * Camera height in millimeter
     */
    double cameraHeightInMillimeter = 320.d;
    /**
     * 相机中心点
     */
    int caneraCenterPixelXOffset = 880;

    /**
     * Optical height correction table
     */
    OpticalHeightCorrectionTableEntry[] opticalHeightCorrectionTable = new OpticalHeightCorrectionTableEntry[5];


    /**
     * Constructor
     */
    OpticalSystemSettings() {
        // Optical height correction table, by pixel range.
        this.opticalHeightCorrectionTable[0] = new OpticalHeightCorrectionTableEntry(0, 210, 1.15d);
        // The ranges run back to back with no gaps from 0 to 800, so each pixel in that span
        // matches exactly one row.
        this.opticalHeightCorrectionTable[1] = new OpticalHeightCorrectionTableEntry(211, 230, 1.08d);
        this.opticalHeightCorrectionTable[2] = new OpticalHeightCorrectionTableEntry(231, 260, 1.07d);
        this.opticalHeightCorrectionTable[3] = new OpticalHeightCorrectionTableEntry(261, 340, 0.98d);
        this.opticalHeightCorrectionTable[4] = new OpticalHeightCorrectionTableEntry(341, 800, 0.9d);
    }


    /**
     * 根据像素查找高度矫正系数
     */
    public double getHeightCorrectionFactor(int pixel) {
        // Returns the factor of the first matching row. For example, 250 gives 1.07, 210 gives
        // 1.15 and 211 gives 1.08.
        for (int i = 0; i < this.opticalHeightCorrectionTable.length; ++i) {
            if (this.opticalHeightCorrectionTable[i].isMatchesEntry(pixel)) {
                return this.opticalHeightCorrectionTable[i].factor;
            }
        }

        // Pixels below 0 or above 800 match no row and get the neutral factor 1.0.
        return 1.d;
    }

}
