/*
 * Maps colours with one fixed colour matrix, either as a Paint filter for drawing or in software
 * for a single RGB value through apply(). Both paths use the same BLUE_TO_YELLOW array.
 */
package com.caltevex.velrabex.utils;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Tints preview frames from blue to yellow; purely a color transform.
 */
public final class ProcessingTint {
    /** 4x5 RGBA color matrix mapping blue to yellow */
    static final float[] BLUE_TO_YELLOW = {
            0f, 0f, 0.745f, 0f, 0f,
            0f, 0f, 0.49f, 0f, 0f,
            0.03f, 0.03f, 0f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
    };

    private ProcessingTint() {}

    public static Paint layerPaint(boolean enabled) {
        // Returns null when disabled; each enabled call builds a new Paint.
        if (!enabled) return null;
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(BLUE_TO_YELLOW));
        return paint;
    }

    /**
     * Uses the first three matrix rows and ignores alpha, e.g. (0,0,255) gives (190,125,0) and
     * (255,255,0) gives (0,0,15).
     */
    static int[] apply(int r, int g, int b) {
        int[] out = new int[3];
        out[0] = clamp(BLUE_TO_YELLOW[0] * r + BLUE_TO_YELLOW[1] * g + BLUE_TO_YELLOW[2] * b + BLUE_TO_YELLOW[4]);
        out[1] = clamp(BLUE_TO_YELLOW[5] * r + BLUE_TO_YELLOW[6] * g + BLUE_TO_YELLOW[7] * b + BLUE_TO_YELLOW[9]);
        out[2] = clamp(BLUE_TO_YELLOW[10] * r + BLUE_TO_YELLOW[11] * g + BLUE_TO_YELLOW[12] * b + BLUE_TO_YELLOW[14]);
        return out;
    }

    private static int clamp(float v) {
        // Rounds to the nearest integer, then clamps to 0..255.
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
