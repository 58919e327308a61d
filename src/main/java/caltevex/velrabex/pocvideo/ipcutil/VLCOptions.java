/*
 * Returns a new list of LibVLC command-line options on every call, so callers may append to it.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.content.Context;

import java.util.ArrayList;

/**
 * Base LibVLC options of the camera players; VLCInstance adds the caching and RTSP options.
 */
public class VLCOptions {

    public static ArrayList<String> getLibOptions(Context context) {
        ArrayList<String> options = new ArrayList<>();
        options.add("--no-drop-late-frames");
        options.add("--no-skip-frames");
        // Options that take a value are given as two entries, the flag and then its argument, as
        // with 1 here.
        options.add("--avcodec-skiploopfilter");
        options.add("1");
        options.add("--audio-time-stretch");
        options.add("-vv");
        return options;
    }
}
