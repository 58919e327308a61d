/*
 * Immutable value: width, height and format are fixed in the constructor and only read back, so
 * instances cannot change while they are passed around.
 */
package com.dalvanix.uvc.mode;

import com.dalvanix.uvc.state.CameraPreviewFormat;

/**
 * One preview size a camera supports, with the frame format it delivers at that size.
 */
public class CameraSize {
    private final int width;
    private final int height;
    private final CameraPreviewFormat format;

    public CameraSize(int width, int height, CameraPreviewFormat format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public CameraPreviewFormat getFormat() {
        return format;
    }
}
