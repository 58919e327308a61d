package com.torlarex.rvmai;

/** Stand-in for librvmai's version (the RVM AI SDK, native, not served): names this stand-in. */
public final class SdkVersion {

    private SdkVersion() {
    }

    public static String getVersionName() {
        return "RVM_librvmai_standin";
    }

    public static String getFullVersion() {
        return getVersionName() + " (stand-in over the pixel detector, no NPU)";
    }
}
