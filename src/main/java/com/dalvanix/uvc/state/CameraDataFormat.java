/*
 * Has two values with the same names as CameraPreviewFormat, but is a separate type.
 */
package com.dalvanix.uvc.state;

/**
 * Format of the frame bytes handed to the preview listener.
 */
public enum CameraDataFormat {
    MJPEG,
    NV21
}
