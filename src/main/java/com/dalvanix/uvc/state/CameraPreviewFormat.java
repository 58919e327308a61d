/*
 * Each CameraSize carries one of these values, paired with its width and height.
 */
package com.dalvanix.uvc.state;

/**
 * Format the camera streams a preview size in.
 */
public enum CameraPreviewFormat {
    MJPEG,
    NV21
}
