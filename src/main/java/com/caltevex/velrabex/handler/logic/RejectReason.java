package com.caltevex.velrabex.handler.logic;

import com.caltevex.velrabex.ClientConstant;

/**
 * Reject reason vocabulary used when recording rejected containers.
 */
public enum RejectReason {

    // ── Industry standard / device errors ──────────────────────────────────
    BARCODE_NOT_READ,
    BARCODE_UNKNOWN,
    DM_CODE_INVALID,
    WEIGHT_OUT_OF_RANGE,
    MATERIAL_MISMATCH,
    SIZE_OUT_OF_RANGE,

    // ── AI / foreign object ────────────────────────────────────────────────
    AI_NO_CONTAINER,
    AI_RESULT_TIMEOUT,

    // ── Fraud / anti-tricking ──────────────────────────────────────────────
    FRAUD_MOVEMENT,          // object moved/removed before barcode read
    FRAUD_ENTRY,             // object entered incorrect path / recycling area
    FRAUD_DIRECTION,         // object deposited with incorrect orientation
    FRAUD_EYE_SEQUENCE,      // photo-eye 1 tripped out of sequence
    FRAUD_EYE_LIGHT,         // light obstructed after photo-eye 1

    // ── Hand / multi-object / entry path ───────────────────────────────────
    HAND_DETECTED,           // hand detected
    MULTIPLE_CONTAINERS,     // more than one container entered

    // ── Path timeouts / transport faults ───────────────────────────────────
    PHOTO_EYE_2_TIMEOUT,
    PHOTO_EYE_3_TIMEOUT,
    PHOTO_EYE_4_TIMEOUT,
    PHOTO_EYE_4_TIMEOUT_NO_AI,
    PHOTO_EYE_4_NOT_CLEARING,

    // ── Machine state ──────────────────────────────────────────────────────
    DOOR_BLOCKED,            // door obstructed
    DOOR_OPEN,               // door open
    BIN_FULL,                // recycling unit full

    /**
     * UNKNOWN is the fallback for every parse and mapping failure, so it must keep this exact name
     * and must not be removed.
     */
    UNKNOWN;

    /** Longest reason string produced by {@link #forPosting()}. */
    public static final int MAX_LENGTH = 50;

    /**
     * Maps a WorkFlow value onto a RejectReason; null or unmapped flows give UNKNOWN.
     */
    public static RejectReason defaultFor(ClientConstant.WorkFlow flow) {
        // A null flow is answered here because a switch on a null enum reference throws
        // NullPointerException.
        if (flow == null) {
            return UNKNOWN;
        }
        switch (flow) {
            case REJECT_WEIGHT:           return WEIGHT_OUT_OF_RANGE;
            case MATERIAL_FRAUD:          return MATERIAL_MISMATCH;
            case REJECT_NON_OBJECT:       return AI_NO_CONTAINER;
            case REJECT_ENTRY_FRAUD:      return FRAUD_ENTRY;
            case REJECT_FRAUD:            return FRAUD_MOVEMENT;
            case REJECT_QRCODE:           return BARCODE_UNKNOWN;
            case REJECT_INVALID_QRCODE:   return DM_CODE_INVALID;
            case REJECT_TOO_MANY_OBJECTS: return MULTIPLE_CONTAINERS;
            case REJECT_HAND_FOUND:       return HAND_DETECTED;
            // REJECT_OTHER is reported as an unread barcode rather than as UNKNOWN.
            case REJECT_OTHER:            return BARCODE_NOT_READ;
            case DOOR_BLOCKED:            return DOOR_BLOCKED;
            case DOOR_OPEN:               return DOOR_OPEN;
            case FULL:                    return BIN_FULL;
            // Any WorkFlow value not listed above, including ones added later, yields UNKNOWN
            // rather than failing.
            default:                      return UNKNOWN;
        }
    }

    /**
     * Returns this reason's name clamped to {@link #MAX_LENGTH} characters.
     */
    public String forPosting() {
        String s = name();
        // No current constant name reaches 50 characters, so this only trims names added later; a
        // clipped name will no longer parse back through fromName.
        return s.length() > MAX_LENGTH ? s.substring(0, MAX_LENGTH) : s;
    }

    /**
     * Parses a reason string into a RejectReason. Any unrecognised,
     * null, or blank input collapses to UNKNOWN — never throws.
     */
    public static RejectReason fromName(String name) {
        // Blank input is checked first because valueOf("") would otherwise throw.
        if (name == null || name.trim().isEmpty()) {
            return UNKNOWN;
        }
        try {
            // The match is exact and case-sensitive after trimming, so "bin_full" gives UNKNOWN,
            // not BIN_FULL.
            return RejectReason.valueOf(name.trim());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
