package com.torlarex.velrabex.aicamera;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Host-wired runtime hooks for the ai-camera library: the executor that runs AI work and the
 * "camera connected" hook. Both have defaults so the library works unwired.
 */
public final class AiRuntime {

    /** Default pool for AI work; daemon threads. */
    private static volatile Executor POOL = Executors.newCachedThreadPool(r -> {
        // Daemon threads let the process exit without waiting on unfinished AI work.
        Thread t = new Thread(r, "ai-camera-worker");
        t.setDaemon(true);
        return t;
    });

    /** Default no-op for the camera-connected hook. */
    private static volatile Runnable ON_CAMERA_CONNECTED = () -> {};

    private AiRuntime() {}

    /** Use the host's executor for AI work. {@code null} is ignored. */
    public static void setPool(Executor pool) {
        if (pool != null) POOL = pool;
    }

    /** The effective executor for AI work. Never {@code null}. */
    public static Executor pool() {
        return POOL;
    }

    /** Sets the hook run when the camera connects. {@code null} is ignored. */
    public static void setOnCameraConnected(Runnable continuation) {
        if (continuation != null) ON_CAMERA_CONNECTED = continuation;
    }

    /** Runs the camera-connected hook; failures are logged, not thrown. */
    public static void cameraConnected() {
        // The hook is caught so a host failure cannot break the camera connection path that calls
        // it.
        try {
            ON_CAMERA_CONNECTED.run();
        } catch (Throwable t) {
            AiLog.get().e("[AiRuntime] camera-connected hook failed", t);
        }
    }
}
