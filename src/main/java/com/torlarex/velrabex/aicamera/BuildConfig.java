package com.torlarex.velrabex.aicamera;

/** Build constants for the AI-camera library. */
public final class BuildConfig {
    public static final String AI_VERSION = "2026.7.15_1850";
    public static final boolean AI_PARALLEL_INFERENCE = true;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.torlarex.velrabex.aicamera";
}
