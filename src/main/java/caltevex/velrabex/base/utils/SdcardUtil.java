/*
 * Gives the usable bytes on the volume of the recording directory, falling back to the SD card
 * directory while the recording directory does not exist yet.
 */
package caltevex.velrabex.base.utils;

import java.io.File;

import caltevex.velrabex.base.common.Constants;

/**
 * Space left for recordings.
 */
public class SdcardUtil {

    /**
     * @return bytes free where the recordings go ({@link Constants#RECORDING_DIR})
     */
    public static long getFreeSpace() {
        File dir = new File(Constants.RECORDING_DIR);
        if (!dir.exists()) {
            dir = new File(Constants.SDCARD_DIR);
        }
        return dir.getUsableSpace();
    }
}
