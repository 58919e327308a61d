/*
 * The fields are public and mutable, and nothing checks that min does not exceed max.
 */
package com.dalvanix.uvc.mode;

/**
 * Range a camera reports for an integer control (CameraSupportParameters), both ends inclusive.
 */
public class IntRange {
    public int min;
    public int max;

    public IntRange(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
