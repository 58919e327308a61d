/*
 * Checks whether a requested preview width, height and format exactly match one of a camera's
 * supported sizes.
 */
package com.dalvanix.uvc.utils;

import com.dalvanix.uvc.mode.CameraSize;
import com.dalvanix.uvc.state.CameraPreviewFormat;

public class CameraUtils {


    public static boolean isUsePreviewSize(CameraSize[] cameraSizes, int width, int height, CameraPreviewFormat format) {
        // A null size list counts as no supported sizes, so it returns false.
        if (cameraSizes == null) {
            return false;
        }
        for (CameraSize cs : cameraSizes) {
            if (cs.getWidth() == width && cs.getHeight() == height && cs.getFormat() == format) {
                return true;
            }
        }
        return false;
    }

}
