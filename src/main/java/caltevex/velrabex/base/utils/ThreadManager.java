/*
 * Holds two shared executors: a lazily built pool sized from the processor count for independent
 * jobs, and one daemon thread that runs its jobs strictly in submission order.
 */
package caltevex.velrabex.base.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared background threads: a pool for short jobs and one single thread for jobs that must run
 * one after another.
 */
public class ThreadManager {

    private static ThreadPollProxy mThreadPollProxy;
    private static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ThreadManager-single");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized ThreadPollProxy getThreadPollProxy() {
        if (mThreadPollProxy == null) {
            int cpu = Runtime.getRuntime().availableProcessors();
            // Core and maximum size are both cpu * 2 + 1, e.g. 9 threads on 4 processors; idle
            // threads end after 30 000 ms.
            mThreadPollProxy = new ThreadPollProxy(cpu * 2 + 1, cpu * 2 + 1, 30_000);
        }
        return mThreadPollProxy;
    }

    public static void executeSingle(Runnable runnable) {
        singleExecutor.execute(runnable);
    }

    public static class ThreadPollProxy {
        private final ThreadPoolExecutor poolExecutor;

        ThreadPollProxy(int corePoolSize, int maximumPoolSize, long keepAliveTimeMs) {
            // The queue is unbounded, so jobs beyond the running threads wait rather than being
            // rejected, and the pool never grows past its core size.
            poolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTimeMs,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread thread = new Thread(r, "ThreadManager-pool");
                // Daemon threads do not keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            });
            poolExecutor.allowCoreThreadTimeOut(true);
        }

        public void execute(Runnable runnable) {
            poolExecutor.execute(runnable);
        }
    }
}
