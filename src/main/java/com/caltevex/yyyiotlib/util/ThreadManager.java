/*
 * Lazily builds one shared cached thread pool on first request. The synchronized getter keeps it
 * to a single instance, and its daemon threads, all named yyyiot-pool, do not keep the process
 * alive.
 */
package com.caltevex.yyyiotlib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK 的公共线程池。
 */
public class ThreadManager {

    private static ExecutorService threadPollProxy;

    public static synchronized ExecutorService getThreadPollProxy() {
        if (threadPollProxy == null) {
            threadPollProxy = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "yyyiot-pool");
                thread.setDaemon(true);
                return thread;
            });
        }
        return threadPollProxy;
    }
}
