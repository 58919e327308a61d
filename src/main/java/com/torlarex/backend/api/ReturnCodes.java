package com.torlarex.backend.api;

/**
 * The number written for how an item was accepted or rejected.
 */
public final class ReturnCodes {

    private ReturnCodes() {
    }

    /**
     * The number for this outcome: 0 when the item was accepted, 9 for a {@code null} or
     * unknown reject reason.
     */
    public static int of(boolean survived, String rejectReason) {
        // Accepted items are always 0, whatever the reason says.
        if (survived) {
            return 0;
        }
        // Reasons sharing a number fall through: two shape reasons give 5 and three barcode
        // reasons give 1. Matching is case-sensitive.
        switch (rejectReason == null ? "" : rejectReason) {
            case "WEIGHT_MISMATCH":      return 6;
            case "NOT_A_CONTAINER":
            case "SIZE_MISMATCH":        return 5;
            case "FRAUD":                return 7;
            case "MATERIAL_MISMATCH":    return 4;
            case "BIN_FULL":             return 3;
            case "AMBIGUOUS_BARCODE":
            case "UNKNOWN_BARCODE":
            case "NO_BARCODE":           return 1;
            default:                     return 9;
        }
    }
}
