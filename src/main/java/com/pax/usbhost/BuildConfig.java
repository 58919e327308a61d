package com.pax.usbhost;

public final class BuildConfig {
    public static final String PACKAGE_NAME = "com.pax.usbhost";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
