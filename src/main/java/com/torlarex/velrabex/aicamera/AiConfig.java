package com.torlarex.velrabex.aicamera;

/**
 * Runtime toggles for the local AI path, set by the host during startup.
 */
public final class AiConfig {

    /**
     * Replaced through setModelAsset; null is ignored so this never becomes null.
     */
    private static volatile String modelAsset = "ztl_things_rec_rk3576_yolov8s_int8_2026.7.15_1850.rknn";
    private static volatile String aiVersion = BuildConfig.AI_VERSION;

    /** Whether the AI self-test runs. */
    private static volatile boolean selfTest = false;

    /** Inference worker threads, {@code 1..4}. */
    private static volatile int inferenceThreads = 2;

    /** Whether inferences run in parallel. */
    private static volatile boolean parallelInference = true;

    /** The camera preview format: {@code MJPEG} (default) or {@code NV21}. */
    private static volatile String previewFormat = "MJPEG";

    /** Whether this is a test build. */
    private static volatile boolean testBuild = BuildConfig.DEBUG;

    private AiConfig() {}

    /** Sets the preview format; {@code null} or empty values are ignored. */
    public static void setPreviewFormat(String format) {
        // Any non-empty string is stored; only "NV21" in any case changes isNv21Preview.
        if (format != null && !format.isEmpty()) previewFormat = format;
    }
    public static String getPreviewFormat() { return previewFormat; }
    /** Whether the preview format is NV21 (case-insensitive). */
    public static boolean isNv21Preview() { return "NV21".equalsIgnoreCase(previewFormat); }

    public static void setTestBuild(boolean enabled) { testBuild = enabled; }
    public static boolean isTestBuild() { return testBuild; }

    public static void setModelAsset(String asset) {
        // Null is ignored so readers always get a non-null asset name.
        if (asset != null) modelAsset = asset;
    }

    public static String getModelAsset() { return modelAsset; }

    public static void setAiVersion(String version) {
        if (version != null) aiVersion = version;
    }

    public static String getAiVersion() { return aiVersion; }

    public static void setSelfTest(boolean enabled) { selfTest = enabled; }

    public static boolean isSelfTest() { return selfTest; }

    /** Sets the inference worker threads; values outside {@code 1..4} are ignored. */
    public static void setInferenceThreads(int threads) {
        // Out-of-range values leave the previous count in place rather than clamping.
        if (threads >= 1 && threads <= 4) inferenceThreads = threads;
    }

    public static int getInferenceThreads() { return inferenceThreads; }

    public static void setParallelInference(boolean enabled) { parallelInference = enabled; }

    public static boolean isParallelInference() { return parallelInference; }
}
