/*
 * Wraps one daemon single-thread executor built when the class loads. executeSingle only queues
 * the task, so a slow task delays every later one, and a task that throws does not stop later
 * ones.
 */
package com.caltevex.yyyiotlib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 主控板接收帧的单线程：任务按提交顺序逐个执行。
 */
public class ThreadManagerRecyclingA {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ThreadManagerRecyclingA");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeSingle(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
