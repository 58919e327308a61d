/*
 * The declaration order is the numbering that orientationToState uses, so reordering the constants
 * changes which state a number selects.
 */
package com.dalvanix.uvc.state;

/**
 * Rotation and mirroring applied to the on-screen preview: four rotations, each plain, mirrored
 * horizontally or flipped vertically.
 */
public enum DisplayTransformState {
    ROTATE_0,
    ROTATE_90,
    ROTATE_180,
    ROTATE_270,
    ROTATE_0_MIRROR,
    ROTATE_90_MIRROR,
    ROTATE_180_MIRROR,
    ROTATE_270_MIRROR,
    ROTATE_0_FLIP,
    ROTATE_90_FLIP,
    ROTATE_180_FLIP,
    ROTATE_270_FLIP;

    /**
     * Orientation number 0..11 to its state; numbers outside wrap around.
     */
    public static DisplayTransformState orientationToState(int orientation) {
        DisplayTransformState[] states = values();
        // floorMod keeps the index in range for negatives: -1 gives 11, ROTATE_270_FLIP, and 13
        // gives 1, ROTATE_90.
        return states[Math.floorMod(orientation, states.length)];
    }
}
