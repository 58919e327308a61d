/*
 * Holds everything known about the current item: expected limits and material, the readings
 * gathered as it moves, and the verdict. Boxed fields stay null until a reading or verdict exists,
 * so zero is never confused with missing; reset puts every field back to its initial value.
 */
package com.torlarex.velrabex.algorithm.deposit;

import com.torlarex.velrabex.events.Material;
import com.torlarex.velrabex.events.RejectReason;

public final class DepositContext {

    public String barcode;
    public boolean barcodeKnown;
    public String dmCode;
    public boolean dmLookup;
    public int minWeightGrams;
    public int maxWeightGrams;
    public Material expectedMaterial = Material.UNKNOWN;
    public int minLengthMm;
    public int maxLengthMm;
    public int minHeightMm;
    public int maxHeightMm;
    public double depositFee;

    public Integer weightGrams;
    public Integer measuredLengthMm;
    public Integer measuredHeightMm;
    public Material visionMaterial = Material.UNKNOWN;
    public Boolean visionSawContainer;
    public Integer metalFrequency;
    public int visionRightEdgePx;
    public String stopPosition;
    public Boolean stopPositionOk;

    public Boolean accepted;
    public RejectReason rejectReason;
    public String rejectDetail;

    /**
     * Package-private, so only code in the deposit package can clear it.
     */
    void reset() {
        barcode = null;
        barcodeKnown = false;
        dmCode = null;
        dmLookup = false;
        minWeightGrams = 0;
        maxWeightGrams = 0;
        expectedMaterial = Material.UNKNOWN;
        minLengthMm = 0;
        maxLengthMm = 0;
        minHeightMm = 0;
        maxHeightMm = 0;
        depositFee = 0.0;
        weightGrams = null;
        measuredLengthMm = null;
        measuredHeightMm = null;
        visionMaterial = Material.UNKNOWN;
        visionSawContainer = null;
        metalFrequency = null;
        visionRightEdgePx = 0;
        stopPosition = null;
        stopPositionOk = null;
        accepted = null;
        rejectReason = null;
        rejectDetail = null;
    }

    /**
     * Metal overrides vision: with threshold 50, a frequency of 50 gives ALUMINIUM even if vision
     * said PLASTIC; with no metal reading or a frequency of 49, the vision material is used, and
     * UNKNOWN falls back to PLASTIC.
     */
    public Material observedMaterial(DepositConfig config) {
        if (metalFrequency != null && metalFrequency >= config.metalThreshold) {
            return Material.ALUMINIUM;
        }
        return visionMaterial != Material.UNKNOWN ? visionMaterial : Material.PLASTIC;
    }
}
